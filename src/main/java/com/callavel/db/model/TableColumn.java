/*
 * Serializable description of one column: position, name, SQL type code and type name, size,
 * decimal digits, remarks, default value and constraint flags. Every field is read and written
 * through plain accessors, with no validation and no cross-checks between fields.
 */
package com.callavel.db.model;

import java.io.Serializable;

public class TableColumn implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to 0; nothing here keeps it unique or ordered across a table's columns.
	 */
	private int seq;
	private String columnName;
	/**
	 * java.sql.Types中的类型
	 */
	private short dataType;
	private String typeName;
	private int columnSize;
	private int decimalDigits;
	private String remarks;
	/**
	 * Kept as a string whatever the column's type, and null until set.
	 */
	private String defaultValue;
	/**
	 * notNull and primaryKey are separate flags, so a primary-key column is not forced to notNull
	 * here.
	 */
	private boolean notNull;
	private boolean primaryKey;
	/**
	 * Independent of uniqueConstraintName; either may be set without the other.
	 */
	private boolean uniqueKey;
	private String uniqueConstraintName;

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public short getDataType() {
		return dataType;
	}

	public void setDataType(short dataType) {
		this.dataType = dataType;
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

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public boolean isUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(boolean uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	public String getUniqueConstraintName() {
		return uniqueConstraintName;
	}

	public void setUniqueConstraintName(String uniqueConstraintName) {
		this.uniqueConstraintName = uniqueConstraintName;
	}
}
