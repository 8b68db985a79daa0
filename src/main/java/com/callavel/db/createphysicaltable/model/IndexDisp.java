/*
 * Extends the create-time index with one int status, which stays 0 until setStatus is called.
 */
package com.callavel.db.createphysicaltable.model;

/**
 * 编辑表时显示的索引及其状态
 */
public class IndexDisp extends CreateIndexInfoBean {
	private static final long serialVersionUID = 1L;
	/**
	 * 见TableStatus
	 */
	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
