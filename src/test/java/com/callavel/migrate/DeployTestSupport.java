/*
 * Helpers for the deploy tests, called in this order: copyShippedHome copies callavel-home into a
 * new temporary directory and makes it the SysConfig home, connect opens a connection from
 * SysConfig's database settings, and dropModelTables removes tables left by earlier deploys.
 */
package com.callavel.migrate;

import com.callavel.db.model.Table;
import com.callavel.db.service.AbstractDBService;
import com.callavel.db.service.IDBService;
import com.callavel.db.util.ConnectionUtil;
import com.callavel.migrate.config.DBConfig;
import com.callavel.migrate.config.SysConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.stream.Stream;

/**
 * Points the deploy at a fresh copy of the shipped CALLAVEL_HOME and gives the tests a connection to the configured database.
 */
class DeployTestSupport {
	static Path copyShippedHome() throws IOException {
		Path from = Paths.get("callavel-home");
		Path to = Files.createTempDirectory("callavel-home");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists a directory before its contents, so each folder is created before
			// files are copied into it; the root itself maps onto the already created temporary
			// directory.
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		SysConfig.getConfig().setHome(to.toString());
		return to;
	}

	static Connection connect() throws Exception {
		DBConfig db = SysConfig.getConfig().getDbConfig();
		return ConnectionUtil.getConnectionByJndi(db.getDriverClassName(), db.getUrl(), db.getUsername(), db.getPassword());
	}

	/** drops the shipped models' tables with their _BACK_n copies */
	static void dropModelTables(Connection conn) throws Exception {
		String schema = SysConfig.getConfig().getDbConfig().getSchema();
		IDBService service = AbstractDBService.getService(conn);
		for (Table table : service.getTables(conn, schema, new String[] { "TABLE" })) {
			// The name is lower-cased first, so upper-case backups such as __PRODUCT___BACK_1
			// match as well.
			if (table.getTableName().toLowerCase().matches("__(product|category)__.*")) {
				service.dropTable(conn, schema, table.getTableName());
			}
		}
	}
}
