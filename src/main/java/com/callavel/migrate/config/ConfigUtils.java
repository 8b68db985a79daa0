/*
 * Locates the deployment JSON under the configured home and reads settings, checking environment
 * variables first.
 */
package com.callavel.migrate.config;

import java.io.File;

import org.nutz.json.Json;

public class ConfigUtils {
	public final static String DEPLOY_CFG_FILE_NAME = "model/deploy/config/init.json";

	public static DeployConfig getDeployConfig(){
		return Json.fromJsonFile(DeployConfig.class, new File(SysConfig.getConfig().getHome() + File.separator + DEPLOY_CFG_FILE_NAME));
	}
	
	/**
	 * Returns null when neither an environment variable nor a system property is set.
	 */
	public static String getProperty(String name) {
		String v = System.getenv(name);
		if (v == null) {
			v = System.getProperty(name);
		}
		return v;
	}
}
