package com.callavel.migrate;

import com.callavel.migrate.config.DBConfig;
import com.callavel.migrate.config.SysConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Points the deploy at a fresh copy of the shipped CALLAVEL_HOME and gives the tests a connection to the configured database.
 */
class DeployTestSupport {
	static Path copyShippedHome() throws IOException {
		Path from = Paths.get("callavel-home");
		Path to = Files.createTempDirectory("callavel-home");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		SysConfig.getConfig().setHome(to.toString());
		return to;
	}

	static Connection connect() throws SQLException {
		DBConfig db = SysConfig.getConfig().getDbConfig();
		return DriverManager.getConnection(db.getUrl(), db.getUsername(), db.getPassword());
	}

	/** drops the shipped models' tables with their _BACK_n copies */
	static void dropModelTables(Connection conn) throws SQLException {
		List<String> tables = new ArrayList<>();
		try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				if (name.toLowerCase().matches("__(product|category)__.*")) {
					tables.add(name);
				}
			}
		}
		try (Statement st = conn.createStatement()) {
			for (String t : tables) {
				st.execute("DROP TABLE " + t);
			}
		}
	}
}
