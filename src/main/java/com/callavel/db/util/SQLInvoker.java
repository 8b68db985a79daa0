/*
 * Static helpers that run SQL on a caller-supplied JDBC Connection, or only append it to the
 * shared sqlCollections list while donnotExecute is set. Each executing call opens one Statement,
 * closes it through StatementUtil in finally, and wraps any failure in SQLExecuteException; the
 * connection stays open for the caller.
 */
package com.callavel.db.util;

import com.callavel.db.model.exception.SQLExecuteException;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SQLInvoker {
	/**
	 * When true, every method records instead of executing and returns 0, null or false.
	 */
	public static boolean donnotExecute;

	public static List<String> sqlCollections = new ArrayList<String>();

	public static int executeUpdate(Connection con, String sql) throws Exception {
		if (donnotExecute) {
			sqlCollections.add(sql);
			return 0;
		}
		Statement stmt = null;
		try {
			System.out.println("SQLInvoker.executeUpdate:" + sql);
			stmt = con.createStatement();
			return stmt.executeUpdate(sql);
		} catch (Exception e) {
			throw new SQLExecuteException(e, sql);
		} finally {
			StatementUtil.close(stmt);
		}
	}

	public static int[] executeBath(Connection con, String[] sqls) throws Exception {
		if (donnotExecute) {
			Collections.addAll(sqlCollections, sqls);
			return null;
		}
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			for (String sql : sqls) {
				// Null and blank entries are skipped only when executing, so the returned counts
				// can be shorter than the input: three SQLs with one blank give two counts.
				if (sql != null && !sql.trim().equals("")) {
					stmt.addBatch(sql);
				}
			}
			return stmt.executeBatch();
		} catch (Exception e) {
			// The message is fixed, so the exception does not name the failing statements.
			throw new SQLExecuteException(e, "批处理SQL异常");
		} finally {
			StatementUtil.close(stmt);
		}
	}

	public static int[] executeBath(Connection con, List<String> sqls) throws Exception {
		if (donnotExecute) {
			sqlCollections.addAll(sqls);
			return null;
		}
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			for (String sql : sqls) {
				if (sql != null && !sql.trim().equals("")) {
					stmt.addBatch(sql);
				}
			}
			return stmt.executeBatch();
		} catch (Exception e) {
			throw new SQLExecuteException(e, "批处理SQL异常");
		} finally {
			StatementUtil.close(stmt);
		}
	}

	public static boolean execute(Connection conn, String sql) throws Exception {
		if (donnotExecute) {
			sqlCollections.add(sql);
			return false;
		}
		boolean b = false;
		Statement stmt = null;
		try {
			System.out.println("SQLInvoker.execute:" + sql);
			stmt = conn.createStatement();
			stmt.execute(sql);
			// True means only that no exception occurred; the result-set flag from execute is
			// ignored.
			b = true;
		} catch (Exception e) {
			throw new SQLExecuteException(e, sql);
		} finally {
			StatementUtil.close(stmt);
		}

		return b;
	}
}
