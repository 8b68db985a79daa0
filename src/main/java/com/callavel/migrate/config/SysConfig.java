/*
 * Lazily built, process-wide settings: the home directory from CALLAVEL_HOME and database settings
 * read from dbconfig.json, where non-empty DB_* environment variables or system properties
 * override the file's values. getDsProperties turns these into connection Properties.
 */
package com.callavel.migrate.config;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.nutz.json.Json;
import org.nutz.lang.Lang;

public class SysConfig {
	protected static Logger logger = Logger.getLogger(SysConfig.class);

	private String home = ConfigUtils.getProperty("CALLAVEL_HOME");

	private DBConfig dbConfig;

	public SysConfig() {
		logger.info("CALLAVEL_HOME=" + home);
		initDBCfg();
	}

	/**
	 * The relative name resolves against the working directory, not home; a missing file is logged
	 * and rethrown, so construction fails.
	 */
	private void initDBCfg() {
		File f = new File("dbconfig.json");
		if (f.exists()) {
			dbConfig = Json.fromJsonFile(DBConfig.class, f);
			String v = ConfigUtils.getProperty("DB_DRIVER_CLASS_NAME");
			if (v != null && !"".equals(v)) {
				dbConfig.setDriverClassName(v);
			}
			v = ConfigUtils.getProperty("DB_USERNAME");
			if (v != null && !"".equals(v)) {
				dbConfig.setUsername(v);
			}
			v = ConfigUtils.getProperty("DB_PASSWORD");
			if (v != null && !"".equals(v)) {
				dbConfig.setPassword(v);
			}
			v = ConfigUtils.getProperty("DB_URL");
			if (v != null && !"".equals(v)) {
				dbConfig.setUrl(v);
			}
			v = ConfigUtils.getProperty("DB_SCHEMA");
			if (v != null && !"".equals(v)) {
				dbConfig.setSchema(v);
			}
		} else {
			String s = "缺少数据库配置文件:dbconfig.json";
			logger.error(s);
			throw Lang.makeThrow(s);
		}
	}

	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}

	public DBConfig getDbConfig() {
		return dbConfig;
	}

	public void setDbConfig(DBConfig dbConfig) {
		this.dbConfig = dbConfig;
	}

	/**
	 * Properties rejects null values, so any unset DBConfig field makes this throw
	 * NullPointerException; the URL is stored under both jdbcUrl and url.
	 */
	public Properties getDsProperties() {
		Properties props = new Properties();
		props.put("jdbcUrl", dbConfig.getUrl());
		props.put("driverClassName", dbConfig.getDriverClassName());
		props.put("username", dbConfig.getUsername());
		props.put("password", dbConfig.getPassword());
		props.put("url", dbConfig.getUrl());
		return props;
	}

	private static SysConfig cfg = null;

	/**
	 * If the constructor throws, cfg stays null and the next call tries again.
	 */
	public synchronized static SysConfig getConfig() {
		if (cfg == null) {
			cfg = new SysConfig();
		}
		return cfg;
	}
}
