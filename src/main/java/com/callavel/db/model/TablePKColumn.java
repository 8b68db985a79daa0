package com.callavel.db.model;

public class TablePKColumn {
	private int sep;
	private String columnName;
	/**
	 * 主键名
	 */
	private String name;

	public int getSep() {
		return sep;
	}

	public void setSep(int sep) {
		this.sep = sep;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
