/*
 * Opens a PostgreSQL connection with the driver from the class path, first asserting that no
 * DBDriver folder exists in the working directory.
 */
package com.callavel.db.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

class ConnectionUtilTest {
	@Test
	void connectsWithTheClassPathsDriverWhenNoDriverFolderIsThere() throws Exception {
		assertFalse(new File("DBDriver").exists());
		try (Connection conn = ConnectionUtil.getConnection("postgres", "", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", "postgresql")) {
			assertFalse(conn.isClosed());
		}
	}
}
