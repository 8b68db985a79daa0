/*
 * Mutable holder for a database connection's settings: driver class, URL, username, password,
 * schema and a count of connection attempts. It has plain accessors only, with no checks.
 * testTimes defaults to 0, and the string fields stay null until they are set.
 */
package com.callavel.migrate.config;

/**
 * 数据库配置，读自dbconfig.json
 */
public class DBConfig {
	private String driverClassName;
	private String url;
	private String username;
	private String password;
	private String schema;
	/**
	 * 连接数据库服务的尝试次数
	 */
	private int testTimes;

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public int getTestTimes() {
		return testTimes;
	}

	public void setTestTimes(int testTimes) {
		this.testTimes = testTimes;
	}
}
