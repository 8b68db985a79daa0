/*
 * Display model of a table: its name, a status code, and lists of ColumnDisp and IndexDisp rows.
 * Both lists begin empty so addColumn and addIndex can be called at once; setColumns or setIndexes
 * swaps in the caller's list, and later adds go into that list.
 */
package com.callavel.db.createphysicaltable.model;

import java.util.ArrayList;
import java.util.List;

public class TableDisp {
	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<ColumnDisp> getColumns() {
		return columns;
	}

	public void setColumns(List<ColumnDisp> columns) {
		this.columns = columns;
	}

	public void addColumn(ColumnDisp columnDisp) {
		columns.add(columnDisp);
	}
	public List<IndexDisp> getIndexes() {
		return indexes;
	}

	public void setIndexes(List<IndexDisp> indexes) {
		this.indexes = indexes;
	}

	public void addIndex(IndexDisp indexDisp) {
		indexes.add(indexDisp);
	}

	private String tableName;
	private List<ColumnDisp> columns=new ArrayList<>();
	private List<IndexDisp> indexes=new ArrayList<>();
}
