/*
 * Builds PostgreSQL DDL statements as plain strings and runs them through SQLInvoker, replacing
 * the generic behaviour inherited from DefaultDBService. modifyColumn compares an old and a new
 * TableColumn and adds one statement for each attribute that differs, then runs them together as a
 * batch. createTable lets the parent create the table and then adds COMMENT ON statements for the
 * table and column remarks. The schema argument never appears in the generated SQL, because
 * getSQLTableName here returns only the table name. Remark text is passed through escapeLiteral
 * before it is wrapped in single quotes.
 */
package com.callavel.db.service;

import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.util.SQLInvoker;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * PostgreSQL数据库服务类
 */
public class PostgreSQLDBService extends DefaultDBService {

	/**
	 * 获取合法可见的列字段大小的类型名正则
	 */
	@Override
	public String getVisibleColumnSizePattern() {
		// Four alternatives separated by |: names ending in CHAR, names starting with VARCHAR2,
		// DECIMAL and NUMBER. For example, VARCHAR fits the first one.
		return ".*CHAR|^VARCHAR2.*|^DECIMAL|^NUMBER";
	}

	@Override
	public void dropColumn(Connection conn, String schema, String tableName, String columnName, boolean cascadeConstraints)
			throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ");
		sb.append(tableName);
		sb.append(" DROP COLUMN ");
		sb.append(columnName);
		// In PostgreSQL, CASCADE also drops objects that depend on the column, such as views or
		// constraints.
		if (cascadeConstraints)
			sb.append(" CASCADE ");

		SQLInvoker.execute(conn, sb.toString());
	}

	@Override
	public void addColumn(Connection conn, TableColumn column, String schema, String tableName) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ");
		sb.append(tableName);
		sb.append(" ADD ");
		sb.append(column.getColumnName());
		sb.append(" ");
		sb.append(column.getTypeName());
		// The size text is appended right after the type name with no separator, so it must carry
		// its own formatting.
		sb.append(getColumnSizeDisp(column));
		// A default is added only when it is non-null and non-empty, and it is inserted verbatim,
		// so a string default must already include its quotes.
		if ((column.getDefaultValue() != null) && !"".equals(column.getDefaultValue())) {
			sb.append(" DEFAULT ");
			sb.append(column.getDefaultValue());
		}
		// On a table that already has rows, PostgreSQL rejects a new NOT NULL column unless a
		// default fills it.
		if (column.isNotNull())
			sb.append(" NOT NULL");

		SQLInvoker.execute(conn, sb.toString());
	}

	@Override
	public void modifyColumn(Connection conn, String schema, String tableName, TableColumn from, TableColumn to)
			throws Exception {
		// If nothing differs, this list stays empty and is still passed to executeBath.
		List<String> sqlList = new ArrayList<String>();
		// 列类型或精度 号发生变化
		if ((!from.getTypeName().equals(to.getTypeName()) || !getColumnSizeDisp(from).equals(
				getColumnSizeDisp(to)))) {
			//// //看 下特殊情况
			// number字段类型，define中是integer,db中是number(22)且小数位为0
			if (!((from.getTypeName().equals("NUMBER") && (from.getColumnSize() == 22)
					&& (to.getDecimalDigits() == 0) && to.getTypeName().equals("INTEGER")))) {// 特殊情况,构不成修改列字段类型
				// The type change is skipped for one case: a NUMBER of size 22 becoming an INTEGER
				// with 0 decimal digits. The default, nullability and remark checks below still
				// run.
				StringBuffer sb = new StringBuffer();
				sb.append("ALTER TABLE ");
				sb.append(tableName);
				sb.append(" ALTER COLUMN ");
				sb.append(to.getColumnName());
				sb.append(" TYPE ");
				sb.append(to.getTypeName());
				sb.append(getColumnSizeDisp(to));
				sqlList.add(sb.toString());
			}
		}
		// Objects.equals accepts null on either side, so a change from null to "" counts as a
		// change.
		if (!Objects.equals(from.getDefaultValue(), to.getDefaultValue())) {
			// 默认值发生变化
			StringBuffer sbDefault = new StringBuffer();
			sbDefault.append("ALTER TABLE ");
			sbDefault.append(tableName);
			sbDefault.append(" ALTER COLUMN ");
			sbDefault.append(to.getColumnName());
			sbDefault.append(" SET DEFAULT ");
			// An empty new default becomes SET DEFAULT NULL. A null new default appends the text
			// null, which PostgreSQL reads the same as NULL.
			if ("".equals(to.getDefaultValue()))
				sbDefault.append("NULL");
			else
				sbDefault.append(to.getDefaultValue());
			sqlList.add(sbDefault.toString());
		}

		if (from.isNotNull() != to.isNotNull()) {// 非空属性发生变化
			StringBuffer sbNotNull = new StringBuffer();
			sbNotNull.append("ALTER TABLE ");
			sbNotNull.append(tableName);
			sbNotNull.append(" ALTER COLUMN ");
			sbNotNull.append(to.getColumnName());
			// SET NOT NULL fails if existing rows already hold nulls in this column.
			if (to.isNotNull())
				sbNotNull.append(" SET NOT NULL");
			else
				sbNotNull.append(" DROP NOT NULL");
			sqlList.add(sbNotNull.toString());
		}
		if (from.isUniqueKey() != to.isUniqueKey()) {// 惟一属性发生变化
			StringBuffer sbf = new StringBuffer();
			// Dropping uses the constraint name recorded on from. Adding builds a new name, so
			// table orders and column code give UQ_orders_code.
			if (!to.isUniqueKey()) {
				sbf.append(" ALTER TABLE ");
				sbf.append(getSQLTableName(schema, tableName));
				sbf.append(" DROP CONSTRAINT ");
				sbf.append(from.getUniqueConstraintName());
			} else {
				sbf.append(" ALTER TABLE ");
				sbf.append(getSQLTableName(schema, tableName));
				sbf.append(" ADD CONSTRAINT ");
				sbf.append("UQ_").append(tableName).append("_").append(to.getColumnName());
				sbf.append(" UNIQUE(").append(to.getColumnName()).append(")");
			}
			sqlList.add(sbf.toString());
		}

		// If the new remarks are null, escapeLiteral returns null and the comment is set to the
		// text 'null'.
		if (!Objects.equals(from.getRemarks(), to.getRemarks())) {// 注释发生变化
			StringBuffer sbf = new StringBuffer();
			sbf.append("COMMENT ON COLUMN ");
			sbf.append(tableName).append(".").append(to.getColumnName());
			sbf.append(" IS ");
			sbf.append("'").append(escapeLiteral(to.getRemarks())).append("'");
			sqlList.add(sbf.toString());
		}

		// The statements run in the order they were built: type, default, nullability, uniqueness,
		// comment.
		SQLInvoker.executeBath(conn, sqlList);
	}

	@Override
	public void createTableFromTable(Connection conn, String fromSqlTableName, String newSqlTableName,
			boolean copyData, boolean copyExtStructure) throws Exception {
		StringBuffer sbf = new StringBuffer();
		sbf.append("CREATE TABLE ");
		sbf.append(newSqlTableName);
		sbf.append(" AS SELECT * FROM ");
		sbf.append(fromSqlTableName);
		// 1=2 is never true, so only the column structure is copied and no rows are.
		if (!copyData)
			sbf.append("  WHERE 1=2");

		SQLInvoker.execute(conn, sbf.toString());
	}

	@Override
	public void renameTable(Connection conn, String schema, String oldTableName, String newTableName)
			throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ");
		sb.append(oldTableName);
		sb.append(" RENAME TO ");
		sb.append(newTableName);
		SQLInvoker.execute(conn, sb.toString());
	}

	@Override
	public void createTable(Connection conn, Table table) throws Exception {
		// The parent must create the table first, because COMMENT ON needs the table to exist.
		super.createTable(conn, table);
		// 创建注释
		List<String> sqls = new ArrayList<String>();
		String tableName = getSQLTableName(table.getSchema(), table.getTableName());
		String tableRemarks = table.getRemarks();
		if ((tableRemarks != null) && !tableRemarks.equals("")) {
			StringBuffer sbf = new StringBuffer();
			sbf.append("COMMENT ON TABLE ");
			sbf.append(tableName);
			sbf.append(" IS ");
			sbf.append("'").append(escapeLiteral(tableRemarks)).append("'");
			sqls.add(sbf.toString());
		}
		List<TableColumn> columns = table.getColumns();
		for (TableColumn tableColumn : columns) {
			String remarks = tableColumn.getRemarks();
			if ((remarks != null) && !remarks.equals("")) {
				StringBuffer sbf = new StringBuffer();
				sbf.append("COMMENT ON COLUMN ");
				sbf.append(tableName).append(".").append(tableColumn.getColumnName());
				sbf.append(" IS ");
				sbf.append("'").append(escapeLiteral(remarks)).append("'");
				sqls.add(sbf.toString());
			}
		}
		// A batch is sent only when at least one remark is non-empty.
		if (sqls.size() > 0) {
			SQLInvoker.executeBath(conn, sqls);
		}
	}

	/**
	 * Returns 0 when reading the metadata throws SQLException.
	 */
	private static int getDatabaseMajorVersion(Connection con) {
		int version = 0;
		try {
			version = con.getMetaData().getDatabaseMajorVersion();
		} catch (SQLException e) {
		}
		return version;
	}

	@Override
	public void setTableRemarks(Connection conn, String schema, String tableName, String tableRemarks)
			throws Exception {
		StringBuffer sbf = new StringBuffer();
		sbf.append("COMMENT ON TABLE ");
		sbf.append(tableName);
		sbf.append(" IS ");
		// A null tableRemarks produces 'null', and an empty string produces '', which sets an
		// empty comment.
		sbf.append("'").append(escapeLiteral(tableRemarks)).append("'");
		SQLInvoker.execute(conn, sbf.toString());
	}

	@Override
	public void dropIndex(Connection conn, String schema, String tableName, String indexName) throws Exception {
		// The statement names only the index, so PostgreSQL resolves it through the search path.
		SQLInvoker.execute(conn, "DROP INDEX " + indexName);

	}

	public boolean hasRemarks() {
		return true;
	}

	@Override
	public String getSQLTableName(String schema, String tableName) {
		// The schema is ignored, so every caller here gets the bare table name.
		return tableName;
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeLiteral(String value) {
		// Doubles each single quote, so it's becomes it''s. Null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
}
