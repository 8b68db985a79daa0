/*
 * Int codes for an edited table or column: 0 unchanged, 1 updated, 2 added, 3 deleted.
 */
package com.callavel.db.createphysicaltable.model;

public class TableStatus {
	/**
	 * 在编辑表时用来标识表的状态的常量，分别是：没有变化（null）、字段改动（update）、新增字段（add）、删除字段（del）
	 *
	 */
	public static final int STATUS_NULL=0;
	public static final int STATUS_UPDATE=1;
	public static final int STATUS_ADD=2;
	public static final int STATUS_DEL=3;
}
