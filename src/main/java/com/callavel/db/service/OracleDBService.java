/*
 * Adapts the generic database service to Oracle. It reads column comments and primary-key columns
 * from the ALL_* dictionary views, and it builds ALTER TABLE, CREATE TABLE AS SELECT and COMMENT
 * ON statements that it passes to SQLInvoker, either one at a time or as a batch. The column and
 * primary-key queries match the owner against the connection's login user rather than the schema
 * argument. Text placed inside quoted literals goes through escapeLiteral, while table, column and
 * index names are appended exactly as given.
 */
package com.callavel.db.service;

import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.db.util.ResultSetUtil;
import com.callavel.db.util.SQLInvoker;
import com.callavel.db.util.StatementUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Oracle数据库服务类
 */
public class OracleDBService extends DefaultDBService {

	/**
	 * 获取合法可见的列字段大小的类型名正则
	 */
	@Override
	public String getVisibleColumnSizePattern() {
		// Type names that show a size: anything ending in CHAR, anything starting with VARCHAR2,
		// or DECIMAL or NUMBER; for example VARCHAR2 matches, while DATE does not.
		return ".*CHAR|^VARCHAR2.*|^DECIMAL|^NUMBER";
	}

	/**
	 * Loads the base column list with the table name uppercased, then runs a dictionary query
	 * whose COMMENTS values overwrite the remarks of the matching columns; the same list is
	 * returned in the order the base call gave it.
	 */
	@Override
	public List<TableColumn> getColumns(Connection conn, String schemaPattern, String tableName, boolean convertUnicode)
			throws Exception {
		List<TableColumn> columns = super.getColumns(conn, schemaPattern, tableName.toUpperCase(), convertUnicode);
		// Keyed by exact column name, so a later duplicate name replaces an earlier one in the
		// map.
		Map<String, TableColumn> colSet = new HashMap<String, TableColumn>();
		for (TableColumn tableColumn : columns)
			colSet.put(tableColumn.getColumnName(), tableColumn);

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT");
		sb.append("        COL.COLUMN_NAME");
		sb.append("        ,COM.COMMENTS");
		sb.append("    FROM");
		sb.append("        ALL_TAB_COLUMNS COL");
		sb.append("        ,ALL_COL_COMMENTS COM");
		sb.append("    WHERE");
		sb.append("        COL.OWNER = COM.OWNER");
		sb.append("        AND COL.TABLE_NAME = COM.TABLE_NAME");
		sb.append("        AND COL.COLUMN_NAME = COM.COLUMN_NAME");
		// The owner is the connection's user name, so tables in another schema get no comments
		// even when schemaPattern names that schema.
		sb.append("        AND Upper(COL.OWNER) = Upper('" + escapeLiteral(conn.getMetaData().getUserName()) + "')");
		sb.append("        AND Upper(COL.TABLE_NAME) = Upper('" + escapeLiteral(tableName) + "')");
		sb.append("    ORDER BY");
		sb.append("        COL.COLUMN_ID");
		ResultSet rs = null;
		Statement st = null;
		try {
			st = conn.createStatement();
			rs = st.executeQuery(sb.toString());
			while (rs.next()) {
				// The lookup is case-sensitive; a dictionary row with no matching column in the
				// base list is skipped, and that column keeps the remarks it already had.
				TableColumn column = colSet.get(rs.getString("COLUMN_NAME"));
				if (column != null)
					column.setRemarks(rs.getString("COMMENTS"));
			}
			return columns;
		} catch (Exception e) {
			throw e;
		} finally {
			ResultSetUtil.close(rs);
			StatementUtil.close(st);
		}
	}

	/**
	 * Outer joins (+) keep constraint rows even when no index rows match. Only primary-key
	 * constraints are kept, and each row becomes a TablePKColumn; with no ORDER BY, the list
	 * follows the order the database returns.
	 */
	@Override
	public List<TablePKColumn> getPKColumns(Connection conn, String schemaPattern, String tableName) throws Exception {
		List<TablePKColumn> list = new ArrayList<TablePKColumn>();
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT");
		sb.append("        CON.CONSTRAINT_NAME CONSTRAINT_NAME");
		sb.append("        ,COL.COLUMN_POSITION AS ORDINAL_POSITION");
		sb.append("        ,COL.COLUMN_NAME");
		sb.append("        ,IND.UNIQUENESS");
		sb.append("        ,IND.INDEX_TYPE");
		sb.append("        ,CON.SEARCH_CONDITION");
		sb.append("        ,CON.TABLE_NAME");
		sb.append("        ,DECODE(CON.CONSTRAINT_TYPE, 'P','PRIMARY KEY', 'R','FOREIGN KEY', 'C','CHECK', 'U', 'UNIQUE', 'UNKNOWN') CONSTRAINT_TYPE");
		sb.append("    FROM");
		sb.append("        ALL_INDEXES IND");
		sb.append("        ,ALL_CONSTRAINTS CON");
		sb.append("        ,ALL_IND_COLUMNS COL");
		sb.append("    WHERE");
		sb.append("        Upper(CON.OWNER) = Upper('" + escapeLiteral(conn.getMetaData().getUserName()) + "')");
		sb.append("        AND Upper(CON.TABLE_NAME) = Upper('" + escapeLiteral(tableName) + "')");
		sb.append("        AND CON.OWNER = COL.INDEX_OWNER(+)");
		sb.append("        AND CON.CONSTRAINT_NAME = COL.INDEX_NAME(+)");
		sb.append("        AND CON.OWNER = COL.TABLE_OWNER(+)");
		sb.append("        AND CON.OWNER = IND.TABLE_OWNER(+)");
		sb.append("        AND CON.TABLE_NAME = IND.TABLE_NAME(+)");
		sb.append("        AND CON.CONSTRAINT_NAME = IND.INDEX_NAME(+)");
		// Compares the raw code 'P' from ALL_CONSTRAINTS, because a WHERE clause cannot see the
		// DECODE alias in the select list.
		sb.append("        and CONSTRAINT_TYPE='P'");
		ResultSet rs = null;
		Statement st = null;
		try {
			st = conn.createStatement();
			rs = st.executeQuery(sb.toString());
			while (rs.next()) {
				TablePKColumn column = new TablePKColumn();
				column.setColumnName(rs.getString("COLUMN_NAME"));
				// The key entry's name is set to its column name.
				column.setName(column.getColumnName());
				list.add(column);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			StatementUtil.close(st);
			ResultSetUtil.close(rs);
		}
	}

	/**
	 * Builds an unqualified statement and ignores schema, for example ALTER TABLE T DROP COLUMN C
	 * CASCADE CONSTRAINTS when cascadeConstraints is true.
	 */
	@Override
	public void dropColumn(Connection conn, String schema, String tableName, String columnName, boolean cascadeConstraints)
			throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ");
		sb.append(tableName);
		sb.append(" DROP COLUMN ");
		sb.append(columnName);
		if (cascadeConstraints)
			sb.append(" CASCADE CONSTRAINTS ");

		SQLInvoker.execute(conn, sb.toString());
	}

	/**
	 * Produces, for example, ALTER TABLE T ADD (NAME VARCHAR2 + size text + DEFAULT 'x' NOT NULL).
	 * The default value is inserted verbatim, so a string default must already carry its quotes.
	 */
	@Override
	public void addColumn(Connection conn, TableColumn column, String schema, String tableName) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ");
		sb.append(tableName);
		sb.append(" ADD (");
		sb.append(column.getColumnName());
		sb.append(" ");
		sb.append(column.getTypeName());
		sb.append(getColumnSizeDisp(column));
		if ((column.getDefaultValue() != null) && !"".equals(column.getDefaultValue())) {
			sb.append(" DEFAULT ");
			sb.append(column.getDefaultValue());
		}
		if (column.isNotNull())
			sb.append(" NOT NULL");
		sb.append(")");

		SQLInvoker.execute(conn, sb.toString());
	}

	/**
	 * Emits one statement for each changed aspect (type or size, default, nullability, uniqueness,
	 * comment) and runs them all in one batch. from.getDefaultValue() and from.getRemarks() are
	 * dereferenced, so they must not be null.
	 */
	@Override
	public void modifyColumn(Connection conn, String schema, String tableName, TableColumn from, TableColumn to) throws Exception {
		List<String> sqlList = new ArrayList<String>();
		// 列类型或精度 号发生变化
		if ((!from.getTypeName().equals(to.getTypeName()) || !getColumnSizeDisp(from).equals(getColumnSizeDisp(to)))) {
			//// //看 下特殊情况
			// number字段类型，define中是integer,db中是number(22)且小数位为0
			if (!((from.getTypeName().equals("NUMBER") && (from.getColumnSize() == 22) && (to.getDecimalDigits() == 0) && to.getTypeName()
					.equals("INTEGER")))) {// 特殊情况,构不成修改列字段类型
				// Skipped when the database reports NUMBER with size 22 and the target is INTEGER
				// with 0 decimal digits; that pair counts as the same type, so no MODIFY is
				// issued.
				StringBuffer sb = new StringBuffer();
				sb.append("ALTER TABLE ");
				sb.append(tableName);
				sb.append(" MODIFY (");
				sb.append(to.getColumnName());
				sb.append(" ");
				sb.append(to.getTypeName());
				sb.append(getColumnSizeDisp(to));
				sb.append(")");
				sqlList.add(sb.toString());
			}
		}
		// An empty target default becomes DEFAULT NULL, which clears the existing default instead
		// of writing an empty expression.
		if (!from.getDefaultValue().equals(to.getDefaultValue())) {
			// 默认值发生变化
			StringBuffer sbDefault = new StringBuffer();
			sbDefault.append("ALTER TABLE ");
			sbDefault.append(tableName);
			sbDefault.append(" MODIFY (");
			sbDefault.append(to.getColumnName());
			sbDefault.append(" ");
			sbDefault.append(" DEFAULT ");
			if ("".equals(to.getDefaultValue()))
				sbDefault.append("NULL");
			else
				sbDefault.append(to.getDefaultValue());
			sbDefault.append(")");
			sqlList.add(sbDefault.toString());
		}

		// Adds a statement only when nullability flips; the target flag decides between NOT NULL
		// and NULL.
		if (from.isNotNull() != to.isNotNull()) {// 非空属性发生变化
			StringBuffer sbNotNull = new StringBuffer();
			sbNotNull.append("ALTER TABLE ");
			sbNotNull.append(tableName);
			sbNotNull.append(" MODIFY (");
			sbNotNull.append(to.getColumnName());
			sbNotNull.append(" ");
			if (to.isNotNull())
				sbNotNull.append(" NOT NULL");
			else
				sbNotNull.append(" NULL");
			sbNotNull.append(")");
			sqlList.add(sbNotNull.toString());
		}
		// Dropping uses the constraint name stored on from. Adding creates a name such as
		// UQ_USERS_EMAIL for table USERS and column EMAIL. Both use the schema-qualified table
		// name, unlike the other statements here.
		if (from.isUniqueKey() != to.isUniqueKey()) {// 惟一属性发生变化
			StringBuffer sbf = new StringBuffer();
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

		// The new comment is escaped and quoted, so a remark of it's becomes 'it''s'.
		if (!from.getRemarks().equals(to.getRemarks())) {// 注释发生变化
			StringBuffer sbf = new StringBuffer();
			sbf.append("COMMENT ON COLUMN ");
			sbf.append(tableName).append(".").append(to.getColumnName());
			sbf.append(" IS ");
			sbf.append("'").append(escapeLiteral(to.getRemarks())).append("'");
			sqlList.add(sbf.toString());
		}

		SQLInvoker.executeBath(conn, sqlList);
	}

	/**
	 * Creates the copy with CREATE TABLE AS SELECT; WHERE 1=2 matches no row, so without copyData
	 * only the column structure is copied. Only copyData changes the statement.
	 */
	@Override
	public void createTableFromTable(Connection conn, String fromSqlTableName, String newSqlTableName, boolean copyData, boolean copyExtStructure)
			throws Exception {
		StringBuffer sbf = new StringBuffer();
		sbf.append("CREATE TABLE ");
		sbf.append(newSqlTableName);
		sbf.append(" AS SELECT * FROM ");
		sbf.append(fromSqlTableName);
		if (!copyData)
			sbf.append("  WHERE 1=2");
		
		SQLInvoker.execute(conn, sbf.toString());
	}

	@Override
	public void renameTable(Connection conn, String schema, String oldTableName, String newTableName) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ");
		sb.append(oldTableName);
		sb.append(" RENAME TO ");
		sb.append(newTableName);
		SQLInvoker.execute(conn, sb.toString());
	}

	/**
	 * The parent call creates the table first, because COMMENT ON needs the table to exist. The
	 * table and non-empty column remarks are then applied in one batch, which is skipped when
	 * there are none.
	 */
	@Override
	public void createTable(Connection conn, Table table) throws Exception {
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

	/**
	 * Unlike getColumns, this matches the owner against the uppercased schemaPattern. Only the
	 * first row is read, and an empty string is returned when there is no row or the comment is
	 * null.
	 */
	@Override
	public String getTableRemarks(Connection conn, String schemaPattern, String tableName) throws Exception {
		StringBuffer sbf = new StringBuffer();
		sbf.append("select  COMMENTS   from   all_tab_comments   where   table_name= upper('");
		sbf.append(escapeLiteral(tableName));
		sbf.append("') and owner=upper('");
		sbf.append(escapeLiteral(schemaPattern));
		sbf.append("')");
		ResultSet rs = null;
		Statement st = null;
		try {
			st = conn.createStatement();
			rs = st.executeQuery(sbf.toString());
			if (!rs.next())
				return "";
			String comments = rs.getString("COMMENTS");
			if (comments == null)
				comments = "";
			return comments;
		} catch (Exception e) {
			throw e;
		} finally {
			ResultSetUtil.close(rs);
			StatementUtil.close(st);
		}
	}

	/**
	 * Uses the table name unqualified, as given, and escapes the remark text before quoting it.
	 */
	@Override
	public void setTableRemarks(Connection conn, String schema, String tableName, String tableRemarks) throws Exception {
		StringBuffer sbf = new StringBuffer();
		sbf.append("COMMENT ON TABLE ");
		sbf.append(tableName);
		sbf.append(" IS ");
		sbf.append("'").append(escapeLiteral(tableRemarks)).append("'");
		SQLInvoker.execute(conn, sbf.toString());
	}

	/**
	 * Drops the index by name alone; schema and tableName are not part of the statement.
	 */
	@Override
	public void dropIndex(Connection conn, String schema, String tableName, String indexName) throws Exception {
		SQLInvoker.execute(conn, "DROP INDEX " + indexName);

	}

	/**
	 * Always returns true.
	 */
	public boolean hasRemarks() {
		return true;
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeLiteral(String value) {
		// Doubles each single quote so the value fits in a quoted literal, for example O'Brien
		// becomes O''Brien; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
}
