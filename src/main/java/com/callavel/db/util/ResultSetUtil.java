/*
 * Closes a ResultSet quietly, returning true only when it was non-null and close threw nothing.
 */
package com.callavel.db.util;

import java.sql.ResultSet;

public class ResultSetUtil {
	public final static boolean close(ResultSet rs) {
		if (rs == null)
			return false;
		try {
			rs.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
