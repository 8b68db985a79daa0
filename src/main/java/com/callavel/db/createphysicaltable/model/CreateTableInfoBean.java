/*
 * Carries a table definition to create or alter: old and new table name, schema, remarks, a raw
 * columns JSON string, and the column and index lists. Columns and indexes start as empty mutable
 * lists, so addColumn and addIndex work straight after either constructor. The setters replace
 * those lists outright, and the getters hand back the live lists, so callers that change them
 * change this bean.
 */
package com.callavel.db.createphysicaltable.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CreateTableInfoBean implements Serializable{
	private static final long serialVersionUID = 1L;
	private String oldTablename;
	private String newTableName;
	private String schema;
	private String remarks;
	/**
	 * Kept as a separate string beside the columns list; nothing here parses it or keeps it in
	 * step with the list.
	 */
	private String columnsJSON;
	/**
	 * 字段信息明细
	 */
	private List<CreateColumnInfoBean> columns =new ArrayList<>();
	/**
	 * 索引信息
	 */
	private List<CreateIndexInfoBean> indexes=new ArrayList<>();
	public String getColumnsJSON() {
		return columnsJSON;
	}

	public void setColumnsJSON(String columnsJSON) {
		this.columnsJSON = columnsJSON;
	}

	public CreateTableInfoBean()
	{
		super();
	}
	/**
	 * The arguments come new name first, then old name, the reverse of the field order.
	 */
	public CreateTableInfoBean(String newTableName,String oldTablename,String schema)
	{
		this.newTableName=newTableName;
		this.oldTablename=oldTablename;
		this.schema=schema;
	}
	public void addColumn(CreateColumnInfoBean colInfoBean)
	{
		columns.add(colInfoBean);
	}
	public String getOldTablename() {
		return oldTablename;
	}

	public void setOldTablename(String oldTablename) {
		this.oldTablename = oldTablename;
	}
	public String getNewTableName() {
		return newTableName;
	}

	public void setNewTableName(String newTableName) {
		this.newTableName = newTableName;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public List<CreateColumnInfoBean> getColumns() {
		return columns;
	}

	public void setColumns(List<CreateColumnInfoBean> columns) {
		this.columns = columns;
	}
	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public List<CreateIndexInfoBean> getIndexes() {
		return indexes;
	}

	public void setIndexes(List<CreateIndexInfoBean> indexes) {
		this.indexes = indexes;
	}
	public void addIndex(CreateIndexInfoBean index)
	{
		indexes.add(index);
	}
}
