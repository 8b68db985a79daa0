/*
 * Closes a Statement quietly, returning true only when it was non-null and close threw nothing.
 */
package com.callavel.db.util;

import java.sql.Statement;

public class StatementUtil {
	public final static boolean close(Statement stmt) {
		if (stmt == null)
			return false;
		try {
			stmt.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
