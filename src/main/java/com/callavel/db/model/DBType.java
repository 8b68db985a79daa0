package com.callavel.db.model;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * 数据库类型：由JDBC URL或数据库类型名得出AbstractDBService.getService所用的类型编号
 */
public class DBType {
	public static final int OTHER = -1;
	public static final int ORACLE = 1;
	public static final int MYSQL = 2;
	public static final int SYBASE = 5;
	public static final int POSTGRESQL = 9;
	public static final int DB2 = 10;
	public static final int SQLSERVER = 11;

	public static int getType(String urlOrName) {
		String s = urlOrName == null ? "" : urlOrName.toLowerCase();
		if (s.contains("oracle")) {
			return ORACLE;
		} else if (s.contains("mysql") || s.contains("mariadb")) {
			return MYSQL;
		} else if (s.contains("sybase")) {
			return SYBASE;
		} else if (s.contains("postgresql")) {
			return POSTGRESQL;
		} else if (s.contains("db2")) {
			return DB2;
		} else if (s.contains("sqlserver") || s.contains("sql server")) {
			return SQLSERVER;
		}
		return OTHER;
	}

	public static int getType(DatabaseMetaData meta) throws SQLException {
		return getType(meta.getURL());
	}
}
