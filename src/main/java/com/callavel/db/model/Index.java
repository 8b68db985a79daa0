/*
 * A serializable index description, as the controller's getIndexes returns it in a map keyed by
 * the upper-cased index name; for the single-column index in the tests, fields is just "note".
 */
package com.callavel.db.model;

import java.io.Serializable;

public class Index implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	/**
	 * NORMAL或UNIQUE
	 */
	private String type;
	/**
	 * 以逗号分隔的字段名
	 */
	private String fields;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}
}
