/*
 * Pairs a column as it exists in the database (TableColumn) with its edited definition
 * (CreateColumnInfoBean), plus an int status. BeanUtil reads all three to build a display row, and
 * which of the two columns is null decides whether that row shows a change, an addition or a
 * deletion.
 */
package com.callavel.db.createphysicaltable.model;

import com.callavel.db.model.TableColumn;

import java.io.Serializable;

public class ColumnChangedInfo implements Serializable{
	public ColumnChangedInfo(){}
	public ColumnChangedInfo(TableColumn oldColumn,CreateColumnInfoBean newColumn)
	{
		this.oldColumn=oldColumn;
		this.newColumn=newColumn;
	}
	private static final long serialVersionUID = 1L;
	private TableColumn oldColumn;
	private CreateColumnInfoBean newColumn;
	private int status;

	public CreateColumnInfoBean getNewColumn() {
		return newColumn;
	}

	public void setNewColumn(CreateColumnInfoBean newColumn) {
		this.newColumn = newColumn;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	public TableColumn getOldColumn() {
		return oldColumn;
	}
	public void setOldColumn(TableColumn oldColumn) {
		this.oldColumn = oldColumn;
	}

}
