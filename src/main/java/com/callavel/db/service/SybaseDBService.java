/*
 * Sybase variant of the default database service that pins metadata lookups to "dbo" and changes
 * columns with ALTER TABLE ... MODIFY. Before existTable and modifyColumn it calls preProcess,
 * which once per JVM switches to master, enables the 'select into/bulkcopy/pllsort' option for the
 * database named at the end of the JDBC URL, and switches back. The static isInit flag is shared
 * by every instance and connection, so the option is set only on the first successful run.
 */
package com.callavel.db.service;

import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.util.SQLInvoker;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sybase 数据库相关操作 </br>
 */
public class SybaseDBService extends DefaultDBService {
	
	@Override
	public String getVisibleColumnSizePattern() {
		return ".*CHAR|^NCHAR|^NVARCHAR|^NUMERIC|^DECIMAL";
	}

	@Override
	public boolean existTable(Connection con, String schemaPattern, String tableName) {
		preProcess(con);
		return super.existTable(con, schemaPattern, tableName);
	}

	@Override
	public List<Table> getTables(Connection conn, String schema, String[] types) throws Exception {
		return super.getTables(conn, "dbo", types);
	}
	
	@Override
	public List<TableColumn>  getColumns(Connection con, String schemaPattern, String tableName, boolean convertUnicode) throws Exception{
		return super.getColumns(con, "dbo", tableName, convertUnicode);
	}

    public Map<String, Index> getIndexes(Connection conn, String schema,String tableName) throws Exception {
		return super.getIndexes(conn, "dbo", tableName);
	}

    @Override
    public String getCreateTableNullString(boolean isNotNull, boolean isPK){
        // Nullable primary keys get no clause; e.g. (false, true) gives "", (false, false) gives "
        // NULL", and (true, either) gives " NOT NULL".
        if (isNotNull)
            return " NOT NULL";
        else if (!isPK)
            return " NULL";

        return "";
    }

	public void modifyColumn(Connection conn, String schema, String tableName, TableColumn from, TableColumn to) throws Exception {
		preProcess(conn);
		List<String> sqlList = new ArrayList<String>();
		// && binds tighter than ||, so size or digit differences count only for types matching the
		// visible-size pattern; there is no rename step here.
		if (!from.getTypeName().toUpperCase().equals( to.getTypeName().toUpperCase())
				|| isVisibleColumnSize(to.getTypeName()) && (from.getColumnSize() != to.getColumnSize() || from.getDecimalDigits() != to.getDecimalDigits())
				|| (from.isNotNull() != to.isNotNull())) {
			StringBuffer sbf = new StringBuffer();
            sbf.append("ALTER TABLE ");
            sbf.append(getSQLTableName(schema, tableName));
            sbf.append(" MODIFY ");
            sbf.append(to.getColumnName());
			sbf.append(" ").append(to.getTypeName());
			sbf.append(getColumnSizeDisp(to));
			// Unlike the SQL Server version, NULL or NOT NULL is appended only when nullability
			// itself changed.
			if (from.isNotNull() != to.isNotNull())
				sbf.append(" ").append(to.isNotNull()?"NOT NULL":"NULL");
			sqlList.add(sbf.toString());
		}
		if (from.isUniqueKey() != to.isUniqueKey()) {
			StringBuffer sbf = new StringBuffer();
			if (!to.isUniqueKey()) {
				//删除唯一键
				sbf.append(" ALTER TABLE ");
				sbf.append(getSQLTableName(schema, tableName));
				sbf.append(" DROP CONSTRAINT ");
				sbf.append(from.getUniqueConstraintName());
			} else {
                sbf.append(" ALTER TABLE ");
                sbf.append(getSQLTableName(schema, tableName));
                sbf.append(" ADD CONSTRAINT ");
                // New unique constraints are named UQ_<table>_<column>, e.g. UQ_ORDERS_CODE.
                sbf.append("UQ_").append(tableName).append("_").append(to.getColumnName());
                sbf.append(" UNIQUE(").append(to.getColumnName()).append(")");
			}
			sqlList.add(sbf.toString());
		}
		
		SQLInvoker.executeBath(conn, sqlList);
	}
	
	/**删除表的一列*/
	public void dropColumn(Connection conn, String schema, String tableName, String columnName, boolean cascadeConstraints) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE ");
		sb.append(getSQLTableName(schema, tableName));
		sb.append(" DROP ");
		sb.append(columnName);
		SQLInvoker.execute(conn, sb.toString());
	}

	@Override
	public void dropIndex(Connection conn, String schema, String tableName, String indexName) throws Exception {
		SQLInvoker.execute(conn, new StringBuilder().append("DROP INDEX ").append(tableName)
				.append(".").append(indexName).toString());
	}

	public static boolean isInit;
	private void preProcess(Connection con) {
		// isInit is set only after sp_dboption returns without exception, so a failed attempt is
		// printed and retried on the next call.
		if (!isInit) {
			try{
				String url = con.getMetaData().getURL();
				// The database name is the text after the last '/', e.g. a URL ending in "/sales"
				// gives "sales".
				String dbName = url.substring(url.lastIndexOf("/") + 1);
				SQLInvoker.execute(con, "use master");
				try {
					boolean ok = SQLInvoker.execute(con, new StringBuilder().append("sp_dboption   '").append(dbName).append("','select into/bulkcopy/pllsort',true").toString());
					System.out.println(ok);
					isInit = true;
				} finally {
					// Runs in finally so the connection returns to the original database even when
					// sp_dboption throws.
					SQLInvoker.execute(con, new StringBuilder().append("use ").append(dbName).toString());
				}
			} catch (Exception e) {
		
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void createTableFromTable(Connection con, String fromSqlTableName,
			String newSqlTableName, boolean copyData, boolean copyExtStructure) throws Exception {
		StringBuffer sql = new StringBuffer();
		//SELECT * INTO STOCK_COPY FROM STOCK
		sql.append("SELECT * INTO ");
		sql.append(newSqlTableName);
		sql.append(" FROM ");
		sql.append(fromSqlTableName);
		// WHERE 1=0 copies the column layout with no rows.
		if (!copyData) {
			sql.append(" WHERE 1=0");
		}
		SQLInvoker.execute(con, sql.toString());

		// TODO 复制扩展结构，未实现
	}

	public void renameTable(Connection conn, String schema,
			String oldTableName, String newTableName) throws Exception {
		// Passes both names bare and unquoted to sp_rename, so neither the schema nor any quoting
		// is added.
		SQLInvoker.execute(conn, new StringBuilder().append("sp_rename ").append(oldTableName)
				.append(",").append(newTableName).toString());
	}
}
