/*
 * Exception for a failed data-copy SQL statement, carrying the cause and SQL text through its
 * SQLExecuteException base.
 */
package com.callavel.db.createphysicaltable.exception;

import com.callavel.db.model.exception.SQLExecuteException;

public class CopyDataException extends SQLExecuteException{

	private static final long serialVersionUID = 1L;

	public CopyDataException(Throwable cause, String sql) {
		super(cause, sql);
	}

	public CopyDataException(SQLExecuteException e) {
		super(e);
	}
}
