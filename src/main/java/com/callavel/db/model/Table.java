/*
 * Mutable holder of one table's schema, name, remarks, a column list and a primary-key column
 * list. Both lists start as empty ArrayLists and the getters return the live lists, so adding
 * through a getter changes the table. The setters replace a list wholesale and accept null, after
 * which the getter returns null.
 */
package com.callavel.db.model;

import java.util.ArrayList;
import java.util.List;

public class Table {
	private String schema;
	private String tableName;
	private String remarks;
	private List<TableColumn> columns = new ArrayList<>();
	private List<TablePKColumn> pkColumns = new ArrayList<>();

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public List<TableColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<TableColumn> columns) {
		this.columns = columns;
	}

	public List<TablePKColumn> getPkColumns() {
		return pkColumns;
	}

	public void setPkColumns(List<TablePKColumn> pkColumns) {
		this.pkColumns = pkColumns;
	}
}
