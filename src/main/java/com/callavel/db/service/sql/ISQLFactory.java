package com.callavel.db.service.sql;

import com.callavel.db.model.TableColumn;

/**
 * 生成数据库SQL语句的接口
 * @see AbstractSQLFactory
 */
public interface ISQLFactory {
	/**
	 * 生成删除表字段的脚本
	 */
	String[] createDropColumnDDL(String schema, String tableName, String columnName, boolean forceDrop);
	
	/**
	 * 生成增加表字段的脚本
	 */
	String[] createAddColumnDDL(String schema, String tableName, TableColumn column);
}
