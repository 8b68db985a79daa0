/*
 * Holds a primary key before and after an edit: the old key as TablePKColumn objects, the new key
 * as plain column names, and an int status for the change.
 */
package com.callavel.db.createphysicaltable.model;

import com.callavel.db.model.TablePKColumn;

import java.util.List;

public class PKColumnChangedInfo {
	private List<TablePKColumn> oldPk;
	public List<TablePKColumn> getOldPk() {
		return oldPk;
	}
	public void setOldPk(List<TablePKColumn> oldPk) {
		this.oldPk = oldPk;
	}
	public List<String> getNewPK() {
		return newPK;
	}
	public void setNewPK(List<String> newPK) {
		this.newPK = newPK;
	}
	private List<String> newPK; 
	private int status;
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
