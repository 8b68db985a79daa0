/*
 * Maps a JDBC URL or a database name to a numeric type by case-insensitive substring tests.
 */
package com.callavel.db.model;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * 数据库类型：由JDBC URL或数据库类型名得出AbstractDBService.getService所用的类型编号
 */
public class DBType {
	/**
	 * 1 Oracle、2 MySQL(MariaDB)、5 Sybase、9 PostgreSQL、10 DB2、11 SQL Server，其他数据库为-1
	 */
	public static int getType(String urlOrName) {
		// Null becomes an empty string, which matches no test and so yields -1.
		String s = urlOrName == null ? "" : urlOrName.toLowerCase();
		// Tests run in this order and the first match wins, so a string containing both "oracle"
		// and "db2" returns 1.
		if (s.contains("oracle")) {
			return 1;
		} else if (s.contains("mysql") || s.contains("mariadb")) {
			return 2;
		} else if (s.contains("sybase")) {
			return 5;
		} else if (s.contains("postgresql")) {
			return 9;
		} else if (s.contains("db2")) {
			return 10;
		} else if (s.contains("sqlserver") || s.contains("sql server")) {
			return 11;
		}
		return -1;
	}

	/**
	 * Reads only the connection URL; a null URL falls through to -1.
	 */
	public static int getType(DatabaseMetaData meta) throws SQLException {
		return getType(meta.getURL());
	}
}
