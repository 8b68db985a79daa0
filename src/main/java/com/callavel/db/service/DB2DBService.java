/*
 * Holds DB2-specific versions of table and column maintenance for the shared database service,
 * building DDL text and handing it to SQLInvoker for execution. Create, rename and alter methods
 * assemble SQL strings from Table and TableColumn models. Metadata lookups upper-case schema and
 * table names before delegating to the base class. existTable queries sysibm.systables directly
 * with bound parameters. Multi-statement changes are collected in a list and run together through
 * executeBath in the order they were added.
 */
package com.callavel.db.service;

import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.db.util.ResultSetUtil;
import com.callavel.db.util.SQLInvoker;
import com.callavel.db.util.StatementUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DB2DBService extends DefaultDBService {
	/**
	 * Each alternative is anchored with ^, so any type name starting with CHARACTER, VARCHAR or
	 * DECIMAL matches, e.g. VARCHAR but not LONG VARCHAR.
	 */
	public String getVisibleColumnSizePattern() {
		return "^CHARACTER|^VARCHAR|^DECIMAL";
	}

	@Override
	public void createTableFromTable(Connection con, String fromSqlTableName, String newSqlTableName,
			boolean copyData, boolean copyExtStructure) throws Exception {
		// The CREATE must come first in the list because the optional INSERT needs the new table
		// to exist.
		List<String> sqls = new ArrayList<String>();
		StringBuffer sql = new StringBuffer();
		// 创建表
		sql.append("CREATE TABLE ");
		sql.append(newSqlTableName);
		sql.append(" LIKE ");
		sql.append(fromSqlTableName);
		sqls.add(sql.toString());

		// 复制数据
		if (copyData) {
			sql = new StringBuffer();
			sql.append("INSERT INTO ");
			sql.append(newSqlTableName);
			sql.append(" SELECT * FROM ");
			sql.append(fromSqlTableName);
			sqls.add(sql.toString());
		}
		
		SQLInvoker.executeBath(con, sqls);
	}

	public void createTable(Connection conn, Table table) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ");
		sql.append(getSQLTableName(table.getSchema(), table.getTableName()));
		sql.append('(');
		List<TableColumn> columns = table.getColumns();
		List<TablePKColumn> tablePkColumns = table.getPkColumns();
		// Primary key names go into a set so each column can be checked quickly and forced to NOT
		// NULL.
		Set<String> pks = new HashSet<String>();
		for(TablePKColumn c : tablePkColumns) {
			pks.add(c.getColumnName());
		}
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sql.append(',');
			}
			TableColumn col = columns.get(i);
			sql.append(col.getColumnName()).append(' ');
			sql.append(col.getTypeName());
			// A size of 0 omits the parentheses; e.g. DECIMAL with size 10 and 2 digits gives
			// DECIMAL(10,2), VARCHAR 50 with 0 digits gives VARCHAR(50).
			if (isVisibleColumnSize(col.getTypeName()) && col.getColumnSize() != 0) {
				sql.append("(");
				sql.append(col.getColumnSize());
				if(col.getDecimalDigits() != 0) {
					sql.append(",").append(col.getDecimalDigits());
				}
				sql.append(")");
			}

			String defaultValue = col.getDefaultValue();
			// A blank or whitespace-only default is treated as no default.
			if (defaultValue != null && !defaultValue.trim().equals("")) {
				sql.append(" DEFAULT ").append(convertDefaultValueDispToDB(defaultValue, col.getTypeName()));
			}
			
			if (col.isUniqueKey()) {
				sql.append(" UNIQUE");
			}
			
			// NOT NULL is emitted for primary key columns even when the column itself is not
			// marked not-null.
			sql.append(getCreateTableNullString(col.isNotNull(), pks.contains(col.getColumnName())));
		}
		if (tablePkColumns.size() > 0) {
			// The constraint name is built from the upper-cased table name, e.g. table orders
			// gives PK_ORDERS; the schema is not part of it.
			sql.append(new StringBuilder(", CONSTRAINT PK_").append(table.getTableName().toUpperCase()).append(
							" PRIMARY KEY(").toString());
			for (int i = 0; i < tablePkColumns.size(); i++) {
				if (i > 0) {
					sql.append(",");
				}
				sql.append(tablePkColumns.get(i).getColumnName());
			}
			sql.append(")");
		}
		sql.append(')');
		SQLInvoker.execute(conn, sql.toString());
	}

	// 通过列是否设置NOTNULL或是否为主键来确定是否为创建表时的NULL串
	public String getCreateTableNullString(boolean isNotNull, boolean isPK) {
		// Returns the leading-space fragment appended after each column definition in createTable.
		if (isNotNull || isPK)
			return " NOT NULL";
		else
			return "";
	}

	public List<TableColumn> getColumns(Connection con, String schemaPattern, String tableName, boolean convertUnicode) throws Exception {
		// Callers must pass non-null names, since both are upper-cased before the base lookup
		// runs; the same precondition holds for getPKColumns and getIndexes.
		schemaPattern = schemaPattern.toUpperCase();
		tableName = tableName.toUpperCase();
		return super.getColumns(con, schemaPattern, tableName, convertUnicode);
	}

	public List<TablePKColumn> getPKColumns(Connection con, String schemaPattern, String tableName) throws Exception {
		schemaPattern = schemaPattern.toUpperCase();
		tableName = tableName.toUpperCase();
		return super.getPKColumns(con, schemaPattern, tableName);
	}

	public Map<String, Index> getIndexes(Connection conn, String schema, String tableName) throws Exception {
		schema = schema.toUpperCase();
		tableName = tableName.toUpperCase();
		return super.getIndexes(conn, schema, tableName);
	}

	@Override
	public void modifyColumn(Connection conn, String schema, String tableName, TableColumn from, TableColumn to)
			throws Exception {
		List<String> sqlList = new ArrayList<String>();
		
		// && binds tighter than ||, so this fires when the type name differs (case-insensitively),
		// when a sized type changes size or digits, or when only nullability changes; in that last
		// case SET DATA TYPE is still issued before the null change.
		if (!from.getTypeName().toUpperCase().equals(to.getTypeName().toUpperCase()) || isVisibleColumnSize(to.getTypeName()) 
				&& (from.getColumnSize() != to.getColumnSize() || from.getDecimalDigits() != to.getDecimalDigits()) || from.isNotNull() != to.isNotNull()) {
			//修改字段属性，数据类型、长度、精度以及NOTNULL属性。
			StringBuffer sbf = new StringBuffer();
			sbf.append("ALTER TABLE ");
			sbf.append(getSQLTableName(schema, tableName));
			sbf.append(" ALTER COLUMN ");
			sbf.append(to.getColumnName());
			sbf.append(" SET DATA TYPE ").append(to.getTypeName());
			sbf.append(getColumnSizeDisp(to));
			sqlList.add(sbf.toString());
			// Nullability is changed by a separate statement added after the type change, so both
			// run in that order within the batch.
			if (from.isNotNull() != to.isNotNull()) {
				sqlList.add("ALTER TABLE " + getSQLTableName(schema, tableName) + " ALTER COLUMN " + to.getColumnName() + (to.isNotNull() ? " SET NOT NULL" : " DROP NOT NULL"));
			}
		} 

		//修改字段UNIQUE属性
		if (from.isUniqueKey() != to.isUniqueKey()) {
			StringBuffer sbf = new StringBuffer();
			// Dropping uses the constraint name stored on the old column, while adding builds a
			// new name from the table name as passed, e.g. orders and EMAIL give UQ_orders_EMAIL.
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
		
		SQLInvoker.executeBath(conn, sqlList);
	}

	@Override
	public void renameTable(Connection conn, String schema, String oldTableName, String newTableName) throws Exception {
		// Only the old name is schema-qualified; the new name is appended as given.
		SQLInvoker.execute(conn, new StringBuilder("RENAME TABLE ").append(getSQLTableName(schema, oldTableName)).append(" to ").append(newTableName).toString());
	}

	@Override
	public void addColumn(Connection conn, TableColumn column, String schema, String tableName) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ");
		sb.append(getSQLTableName(schema, tableName));
		// ALTER TABLE 语句, Oracle中加上COLUMN关键字，DB2中不要加上COLUMN关键字
		sb.append(" ADD  ");
		sb.append(column.getColumnName()).append(" ");
		sb.append(column.getTypeName());
		sb.append(getColumnSizeDisp(column));
		if (column.isNotNull())
			sb.append(" NOT NULL");
		sb.append(" ");
		SQLInvoker.execute(conn, sb.toString());
	}

	public boolean existTable(Connection con, String schemaPattern, String tableName) {
		// A null or blank schema drops the creator filter, so a table of that name in any schema
		// counts.
		boolean hasSchema = schemaPattern != null && !schemaPattern.trim().equals("");
		String sql = new StringBuilder("select count(*) as A ")
				.append(" from sysibm.systables where TID <> 0 ")
				.append("and name = ?").append(hasSchema ? " and creator = ?" : "").toString();

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = con.prepareStatement(sql);
			// Names are upper-cased to match how the catalogue stores unquoted identifiers,
			// mirroring the metadata methods above.
			st.setString(1, tableName.toUpperCase());
			if (hasSchema)
				st.setString(2, schemaPattern.toUpperCase());
			rs = st.executeQuery();
			if (rs.next()) {
				int count = rs.getInt("A");
				if(count != 0) {
					return true;
				}
			}
			return false;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			ResultSetUtil.close(rs);
			StatementUtil.close(st);
		}

		return false;
	}

	@Override
	public void dropIndex(Connection conn, String schema, String tableName, String indexName) throws Exception {
		SQLInvoker.execute(conn, new StringBuilder("DROP INDEX ").append(indexName).toString());
	}
	
	public List<Table> getTables(Connection conn, String schema, String[] types) throws Exception {
		// Only the schema is upper-cased here; a null schema throws before the base call.
		return super.getTables(conn, schema.toUpperCase(), types);
	}
}
