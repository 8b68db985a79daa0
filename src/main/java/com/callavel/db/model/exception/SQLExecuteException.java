/*
 * Checked exception that keeps the failing SQL text beside its cause and reuses the cause's
 * message.
 */
package com.callavel.db.model.exception;

/**
 * 执行SQL出错，带出错的SQL
 */
public class SQLExecuteException extends Exception {
	private static final long serialVersionUID = 1L;
	private String sql;

	public SQLExecuteException(Throwable cause, String sql) {
		// cause must be non-null, because its message is read first.
		super(cause.getMessage(), cause);
		this.sql = sql;
	}

	public SQLExecuteException(SQLExecuteException e) {
		this(e.getCause(), e.getSql());
	}

	public String getSql() {
		return sql;
	}
}
