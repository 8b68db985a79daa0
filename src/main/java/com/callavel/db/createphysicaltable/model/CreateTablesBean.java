/*
 * Serializable type with no fields of its own, so an instance carries no data.
 */
package com.callavel.db.createphysicaltable.model;

import java.io.Serializable;

/**
 * 批量建表的请求，getColumnChangedInfos只把它当作参数类型
 */
public class CreateTablesBean implements Serializable{
	private static final long serialVersionUID = 1L;
}
