/*
 * Carries one column's row for the table editor's display, filled by BeanUtil from a comparison
 * result or from a bare definition. Name, type and the key, not-null and unique flags are all kept
 * as strings, so a value can read as old->new, and status holds the TableStatus code of the row.
 */
package com.callavel.db.createphysicaltable.model;

/**
 * 编辑表时显示的字段，改动的值显示为a->b
 */
public class ColumnDisp {
	private String columnName;
	private String type;
	private String isPrimaryKey;
	private String notNull;
	private String unique;
	/**
	 * 见TableStatus
	 */
	private int status;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIsPrimaryKey() {
		return isPrimaryKey;
	}

	public void setIsPrimaryKey(String isPrimaryKey) {
		this.isPrimaryKey = isPrimaryKey;
	}

	public String getNotNull() {
		return notNull;
	}

	public void setNotNull(String notNull) {
		this.notNull = notNull;
	}

	public String getUnique() {
		return unique;
	}

	public void setUnique(String unique) {
		this.unique = unique;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
