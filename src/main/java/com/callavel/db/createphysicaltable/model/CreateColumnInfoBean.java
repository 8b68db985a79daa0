/*
 * Serializable holder for one column's settings in a create-table request: two names, a type name
 * with size and decimal digits, key and constraint flags, and remarks. Getters and setters pass
 * values in and out with no checks, so nothing here ties one field to another.
 */
package com.callavel.db.createphysicaltable.model;

import java.io.Serializable;

public class CreateColumnInfoBean implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Kept apart from newColumnName; neither setter reads or changes the other, so each stays null
	 * until it is set.
	 */
	private String oldColumnName;
	private String newColumnName;
	private String typeName;
	private int columnSize;
	/**
	 * Defaults to 0 like columnSize; the setter takes any int, negatives included, without
	 * comparing it to the size.
	 */
	private int decimalDigits;
	private boolean primaryKey;
	private boolean notNull;
	private boolean unique;
	/**
	 * Set independently of the unique flag, so it may be null while unique is true, or filled
	 * while unique is false.
	 */
	private String uniqueConstraintName;
	private String remarks;

	public String getOldColumnName() {
		return oldColumnName;
	}

	public void setOldColumnName(String oldColumnName) {
		this.oldColumnName = oldColumnName;
	}

	public String getNewColumnName() {
		return newColumnName;
	}

	public void setNewColumnName(String newColumnName) {
		this.newColumnName = newColumnName;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public void setDecimalDigits(int decimalDigits) {
		this.decimalDigits = decimalDigits;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public String getUniqueConstraintName() {
		return uniqueConstraintName;
	}

	public void setUniqueConstraintName(String uniqueConstraintName) {
		this.uniqueConstraintName = uniqueConstraintName;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
}
