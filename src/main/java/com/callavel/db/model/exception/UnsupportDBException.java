/*
 * Exception thrown when a database type is not supported.
 */
package com.callavel.db.model.exception;

public class UnsupportDBException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public UnsupportDBException() {
		super("Nonsupport the Database");
	}
}
