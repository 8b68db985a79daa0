/*
 * Picks and caches a database-specific IDBService by the numeric type code that DBType derives
 * from a driver name or connection URL. It also supplies a shared helper for schema-qualified
 * table names. Each service is created on first request and reused after that.
 */
package com.callavel.db.service;

import com.callavel.db.model.DBType;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDBService implements IDBService {
	
	/**
	 * Holds one service instance per type code, shared by all callers through this static map.
	 */
	private static Map<Integer, IDBService> serviceMap = new HashMap<Integer, IDBService>();
	
	public static IDBService getService(final String driverName) {
		int dbtype = DBType.getType(driverName);
		if (!serviceMap.containsKey(dbtype)) {
			if (dbtype == 2) {
				serviceMap.put(dbtype, new MySQLServiceDBService());
			} else if (dbtype == 10) {
				serviceMap.put(dbtype, new DB2DBService());
			} else if (dbtype == 5) {
				serviceMap.put(dbtype, new SybaseDBService());
			} else if (dbtype == 9) {
				serviceMap.put(dbtype, new PostgreSQLDBService());
			} else if (dbtype == 1) {
				serviceMap.put(dbtype, new OracleDBService());
			} else if (dbtype == 11) {
				serviceMap.put(dbtype, new SQLServerDBService());
			} else {
				// unknown database types share one default service
				dbtype = -1;
				serviceMap.put(dbtype, new DefaultDBService());
			}
		}
		IDBService result = serviceMap.get(dbtype);
		return result;
	}

	public static IDBService getService(Connection conn) throws Exception {
		// Passes the connection's metadata URL as the driver name, so the type is read from the
		// URL.
		return getService(conn.getMetaData().getURL());
	}
	
	public String getSQLTableName(String schema, String tableName) {
		// A blank or whitespace-only schema returns the bare name; schema "sales" with table
		// "orders" gives "sales.orders".
		if (schema == null || schema.trim().equals("")) {
			return tableName;
		} else {
			return schema + "." + tableName;
		}
	}
}
