package com.callavel.migrate.config;

/**
 * 部署配置，读自model/deploy/config/init.json
 */
public class DeployConfig {
}
