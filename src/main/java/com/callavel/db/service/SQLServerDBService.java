/*
 * SQL Server variant of the default database service: it builds T-SQL text by string concatenation
 * and runs it through SQLInvoker, and it stores and reads column remarks as MS_Description
 * extended properties. Metadata lookups always use the "dbo" schema, whatever schema the caller
 * passes. createTable and addColumn run the inherited DDL first and only then attach descriptions,
 * because the property must name a column that already exists.
 */
package com.callavel.db.service;

import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.util.SQLInvoker;
import com.callavel.db.util.StatementUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQLServer 数据库相关操作 </br>
 */
public class SQLServerDBService extends DefaultDBService {

	/**
	 * Regular expression of type names whose size and decimal digits are shown and compared: names
	 * ending in CHAR (such as NVARCHAR), names starting with VARCHAR, and DECIMAL.
	 */
	@Override
	public String getVisibleColumnSizePattern() {
		return ".*CHAR|^VARCHAR.*|^DECIMAL";
	}

	public void createTableFromTable(Connection con,
			String fromSqlTableName, String newSqlTableName, boolean copyData, boolean copyExtStructure) throws Exception {
		StringBuffer sql = new StringBuffer();
		// SELECT * INTO STOCK_COPY FROM STOCK
		sql.append("SELECT * INTO ");
		sql.append(newSqlTableName);
		sql.append(" FROM ");
		sql.append(fromSqlTableName);
		// WHERE 1=0 matches no rows, so SELECT INTO creates the new table with the source columns
		// but leaves it empty.
		if (!copyData) {
			sql.append(" WHERE 1=0");
		}
		SQLInvoker.execute(con, sql.toString());
	}

	/**
	 * 重命名表
	 * @param conn
	 * @param schema
	 * @param oldTableName
	 * @param newTableName
	 * @throws Exception
	 */
	public void renameTable(Connection conn, String schema, String oldTableName, String newTableName)
			throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("EXEC sp_rename '");
		// The old name is schema-qualified so sp_rename can find it, but the new name stays bare
		// because sp_rename takes only the new object name.
		sb.append(getSQLTableName(schema, oldTableName));
		sb.append("', '");
		sb.append(newTableName);
		sb.append("'");
		SQLInvoker.execute(conn, sb.toString());
	}

	@Override
	public void modifyColumn(Connection conn, String schema, String tableName, TableColumn from, TableColumn to) throws Exception {
		List<String> sqlList = new ArrayList<String>();
		// 更新sql使用大写，转为大写进行比较
		if (!from.getColumnName().toUpperCase().trim().equals( to.getColumnName().toUpperCase().trim())) {
			StringBuffer sbf = new StringBuffer();
			sbf.append("exec sp_rename ");
			sbf.append("'");
			sbf.append(getSQLTableName(schema, tableName));
			sbf.append(".").append(from.getColumnName());
			sbf.append("', ");
			// The third sp_rename argument 'COLUMN' makes "table.column" be read as a column
			// rather than a table.
			sbf.append("'").append(to.getColumnName()).append("',");
			sbf.append("'COLUMN'");
			sqlList.add(sbf.toString());
		}
		// Because && binds tighter than ||, a size or digit change counts only for types matching
		// the visible-size pattern; INT from 4 to 8 with the same type and nullability builds no
		// ALTER.
		if (!from.getTypeName().toUpperCase().equals( to.getTypeName().toUpperCase())
				|| isVisibleColumnSize(to.getTypeName()) && (from.getColumnSize() != to.getColumnSize() || from.getDecimalDigits() != to.getDecimalDigits())
				|| (from.isNotNull() != to.isNotNull())) {
			StringBuffer sbf = new StringBuffer();
			sbf.append("ALTER TABLE ");
			sbf.append(getSQLTableName(schema, tableName));
			sbf.append(" ALTER COLUMN ");
			// This uses the new column name, so it relies on the rename statement earlier in
			// sqlList running first in the same batch.
			sbf.append(to.getColumnName());
			sbf.append(" ").append(to.getTypeName());
			sbf.append(getColumnSizeDisp(to));
			// ALTER COLUMN resets what it does not name, so NOT NULL is stated each time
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
				// Dropping uses the existing constraint name carried by the old column
				// description, which may have any name.
				sbf.append(from.getUniqueConstraintName());
			} else {
				sbf.append(" ALTER TABLE ");
				sbf.append(getSQLTableName(schema, tableName));
				sbf.append(" ADD CONSTRAINT ");
				// Added constraints are named from the bare table and column, e.g. table ORDERS
				// column CODE gives UQ_ORDERS_CODE.
				sbf.append("UQ_").append(tableName).append("_").append(to.getColumnName());
				sbf.append(" UNIQUE(").append(to.getColumnName()).append(")");
			}
			sqlList.add(sbf.toString());
		}
		// Runs rename, alter and unique-key statements in the order they were added; the list may
		// be empty when nothing changed.
		SQLInvoker.executeBath(conn, sqlList);
	}

    public void addColumn(Connection conn, TableColumn column, String schema, String tableName) throws Exception {
        super.addColumn(conn,column, schema, tableName);
        // Single quotes in the remark are doubled to stay inside the T-SQL literal, e.g. it's
        // becomes it''s; the level-0 name is always dbo, not the schema argument.
        if (column.getRemarks() != null && !"".equals(column.getRemarks())) {
            SQLInvoker.execute(conn, new StringBuilder()
                    .append("EXECUTE sp_addextendedproperty N'MS_Description', '")
                    .append(column.getRemarks().replace("'", "''")).append("', N'user', N'dbo', N'table', N'")
                    .append(tableName).append("', N'column', N'")
                    .append(column.getColumnName()).append("'").toString());
        }
    }

	public List<Table> getTables(Connection conn, String schema, String[] types) throws Exception {
		return super.getTables(conn, "dbo", types);
	}

    public List<TableColumn> getColumns(Connection con, String schemaPattern,String tableName, boolean convertUnicode) throws Exception {
        List<TableColumn> columns = super.getColumns(con, "dbo", tableName, convertUnicode);
		// Picks the catalog that holds descriptions: sysproperties if that table exists under dbo,
		// otherwise sys.extended_properties.
		if (existTable(con, "dbo", "sysproperties")){
            try {
                PreparedStatement ps = con.prepareStatement("Select  p.[value] AS Description FROM sysproperties p INNER JOIN sysobjects o ON o.id = p.id INNER JOIN  syscolumns c ON p.id = c.id AND p.smallid = c.colid Where (p.name = 'MS_Description') AND (c.name = ?) AND (o.name = ?)  orDER BY o.name  ");
                // The table name (parameter 2) is bound once and only the column name (parameter
                // 1) is rebound per column, reusing one prepared statement.
                ps.setString(2, tableName);

                for (TableColumn tableColumn : columns){
                	ps.setString(1,tableColumn.getColumnName());
                    ResultSet rs =ps.executeQuery();
                    // Only the first matching description is taken; columns with no row keep the
                    // remarks set by the inherited lookup.
                    if (rs.next()){
                        String remarks = rs.getString(1);
                        tableColumn.setRemarks(remarks);
                        rs.close();
                    }
                }
                StatementUtil.close(ps);
                return columns;
            }catch (Exception e){
                // On any error the trace is printed and the method falls through to return the
                // columns, with whatever remarks were set before the failure.
                e.printStackTrace();
            }
        }else if (existTable(con, "sys", "extended_properties")){
            try {
                PreparedStatement ps = con.prepareStatement("Select  p.[value] AS Description FROM sys.extended_properties p INNER JOIN sysobjects o ON o.id = p.major_id INNER JOIN  syscolumns c ON p.major_id = c.id AND p.minor_id = c.colid Where (p.name = 'MS_Description') AND (c.name = ?) AND (o.name = ?)  orDER BY o.name ");
                ps.setString(2, tableName);
                for (TableColumn tableColumn : columns){
                    ps.setString(1,tableColumn.getColumnName());
					ResultSet rs =ps.executeQuery();
                    if (rs.next()) {
                    	String remarks = rs.getString(1);
                        tableColumn.setRemarks(remarks);
                        rs.close();
                    }
                }
                StatementUtil.close(ps);
                return columns;
            }catch (Exception e){
            	e.printStackTrace();
            }
	 	}
		return columns;
	}
	
    public Map<String, Index> getIndexes(Connection conn, String schema,String tableName) throws Exception {
		return super.getIndexes(conn, "dbo", tableName);
	}
    
 	public void dropIndex(Connection conn, String schema, String tableName, String indexName) throws Exception {
        // Uses the table.index form of DROP INDEX; the schema argument is not part of the
        // statement.
        SQLInvoker.execute(conn, new StringBuilder().append("DROP INDEX ").append(tableName)
				.append(".").append(indexName).toString());
    }

    public void createTable(Connection conn, Table table) throws Exception {
        super.createTable(conn, table);
        List<String> sqls = new ArrayList<String>();
        List<TableColumn> columns = table.getColumns();
        for (TableColumn tableColumn : columns){
            String remarks = tableColumn.getRemarks();
            if (remarks != null && !"".equals(remarks)){
                sqls.add(new StringBuilder()
                        .append("EXECUTE sp_addextendedproperty N'MS_Description', '")
                        .append(remarks.replace("'", "''")).append("', N'user', N'dbo', N'table', N'")
                        .append(table.getTableName()).append("', N'column', N'")
                        .append(tableColumn.getColumnName()).append("'").toString());
            }
        }
        // The batch runs only when at least one column has a non-empty remark.
        if (sqls.size()>0)
        	SQLInvoker.executeBath(conn,sqls);
	}
	
	public void setTableRemarks(Connection conn, String schema,String tableName, String tableRemarks) throws Exception {
		super.setTableRemarks(conn, schema, tableName, tableRemarks);
	}	
	
	public String getTableRemarks(Connection conn, String schemaPattern,String tableName) throws Exception {
		return super.getTableRemarks(conn, schemaPattern, tableName);
	}
	
	public boolean hasRemarks() {
		// Reports false, so callers treat this service as not supporting remarks through this
		// flag.
		return false;
	}

}
