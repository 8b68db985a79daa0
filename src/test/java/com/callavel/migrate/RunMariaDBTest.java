/*
 * Points SysConfig at a MySQL-protocol server through DB_* system properties, starts from a fresh
 * home and no model tables, runs one deploy and checks the first product row and the two category
 * rows.
 */
package com.callavel.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deploys the shipped models with Run into MariaDB, set by the DB_* overrides as the README shows (its own JVM).
 */
class RunMariaDBTest {
	@BeforeAll
	static void pointAtMariaDB() throws Exception {
		// Set before copyShippedHome and connect, which both go through SysConfig.
		System.setProperty("DB_DRIVER_CLASS_NAME", "com.mysql.cj.jdbc.Driver");
		System.setProperty("DB_URL", "jdbc:mysql://127.0.0.1:3306/test");
		System.setProperty("DB_USERNAME", "root");
		System.setProperty("DB_SCHEMA", "test");
		DeployTestSupport.copyShippedHome();
		try (Connection conn = DeployTestSupport.connect()) {
			DeployTestSupport.dropModelTables(conn);
		}
	}

	@Test
	void deployCreatesTablesAndLoadsRows() throws Exception {
		new Run().execute();
		try (Connection conn = DeployTestSupport.connect(); Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery("select * from __product__ order by id");
			assertTrue(rs.next());
			assertEquals("螺丝", rs.getString("name"));
			assertEquals(1200, rs.getInt("stock"));
			assertEquals(9000000001L, rs.getLong("serial"));
			// Expects whole seconds for the first product's timestamp, where the PostgreSQL run
			// expects .5 for the same row.
			assertEquals("2024-03-05 08:30:15.0", rs.getTimestamp("created").toString());
			assertEquals("2024-03-01", rs.getDate("release_date").toString());
			assertEquals("09:00:00", rs.getTime("open_time").toString());
			rs = st.executeQuery("select count(*) from __category__");
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}
}
