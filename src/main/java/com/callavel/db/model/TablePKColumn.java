/*
 * An entry of Table.getPkColumns(), one per key column; the tests set only columnName and leave
 * seq and the key name unset.
 */
package com.callavel.db.model;

public class TablePKColumn {
	private int seq;
	private String columnName;
	/**
	 * 主键名
	 */
	private String name;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
