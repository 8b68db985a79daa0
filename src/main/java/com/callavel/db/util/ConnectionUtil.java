/*
 * Obtains JDBC connections in one of three ways: from a driver class instantiated by name, from a
 * DataSource found through JNDI, or from a driver loaded out of jar files in a local DBDriver
 * directory. It also closes connections quietly.
 */
package com.callavel.db.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class ConnectionUtil {
	/**
	 * Built on the first getConnection call and reused afterwards, so jars added to DBDriver later
	 * are not seen.
	 */
	private static ClassLoader classLoader;

	/**
	 * Reports failure instead of throwing: a null connection or an exception from close gives
	 * false.
	 */
	public final static boolean close(Connection conn) {
		if (conn == null)
			return false;
		try {
			conn.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * The jndi value is passed straight to Driver.connect as the connection URL, and empty user or
	 * password strings are left out of the properties.
	 */
	public static Connection getConnectionByJndi(String driverClassName, String jndi, String user, String password) throws Exception {
		Driver driver = (Driver) Class.forName(driverClassName).newInstance();
		Properties info = new Properties();
		if (user != null && !"".equals(user)) {
			info.setProperty("user", user);
		}
		if (password != null && !"".equals(password)) {
			info.setProperty("password", password);
		}
		Connection ret = driver.connect(jndi, info);

		return ret;
	}

	public static Connection getConnectionByDsName(String dsName) throws Exception {
		return ((DataSource) new InitialContext().lookup(dsName)).getConnection();
	}

	public static Connection getConnection(String user, String password, String url, String className, String dsType) throws Exception {
		if (classLoader == null) {
			// The path is relative to the working directory; if the directory is missing, the
			// loader has no jars and only delegates to the system loader.
			File[] driverJarFiles = new File("DBDriver").listFiles();
			if (driverJarFiles == null)
				driverJarFiles = new File[0];
			URL[] urls = new URL[driverJarFiles.length];
			for (int i = 0; i < urls.length; i++)
				urls[i] = driverJarFiles[i].toURL();
			classLoader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
		}

		Driver driver = (Driver) classLoader.loadClass(className).newInstance();
		Properties info = new Properties();
		// Unlike the jndi variant, empty strings are still set here; only null values are skipped.
		if (user != null)
			info.setProperty("user", user);
		if (password != null)
			info.setProperty("password", password);
		Connection conn = driver.connect(url, info);
		return conn;
	}
}
