/*
 * Adapts the generic service to MySQL syntax: only VARCHAR and DECIMAL get a size suffix, and
 * column remarks are written as COMMENT clauses. Table copy, rename, column change and index drop
 * use MySQL statements here instead of throwing UnsupportDBException. createTable and addColumn
 * repeat the parent's statement building with the COMMENT added, and escapeComment doubles the
 * quotes in each remark before it is embedded. A column change can produce two statements, which
 * are sent together through SQLInvoker.executeBath.
 */
package com.callavel.db.service;

import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.db.util.SQLInvoker;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MySQLServiceDBService extends DefaultDBService {
    /**
     * Matched in full against the upper-cased type name, so only VARCHAR and DECIMAL get sizes,
     * while CHAR, INT and DATETIME never do; a CHAR of size 10 is written as plain CHAR.
     */
    public String getVisibleColumnSizePattern() {
        return "VARCHAR|DECIMAL";
    }

    /**
     * Uses CREATE TABLE ... SELECT with both names taken verbatim, so callers pass names that are
     * already qualified. Without copyData, WHERE 0 is always false, and the new table gets the
     * source's columns but no rows.
     */
    public void createTableFromTable(Connection con, String fromSqlTableName, String newSqlTableName, boolean copyData, boolean copyExtStructure) throws Exception {
        StringBuffer sbf = new StringBuffer();
        sbf.append("CREATE TABLE ");
        sbf.append(newSqlTableName);
        sbf.append(" SELECT * FROM ");
        sbf.append(fromSqlTableName);
        if (!copyData) {
            sbf.append(" WHERE 0");
        }

        SQLInvoker.execute(con, sbf.toString());
    }

    /**
     * The schema argument is not applied; both names go into RENAME TABLE as given.
     */
    public void renameTable(Connection conn, String schema, String oldTableName, String newTableName) throws Exception {
        SQLInvoker.execute(conn, new StringBuilder("RENAME TABLE ").append(oldTableName).append(" TO ").append(newTableName).toString());
    }

    /**
     * Because && binds tighter than ||, a MODIFY is generated when the type name differs ignoring
     * case, when a sized type changes size or digits, when nullability changes, or when the
     * remarks differ; from.getRemarks() must be non-null. VARCHAR(50) to VARCHAR(100) triggers it,
     * but a size change on INT alone does not. A change of the unique flag adds a second
     * statement, and both are sent in one batch with the MODIFY first.
     */
    public void modifyColumn(Connection conn, String schema, String tableName, TableColumn from, TableColumn to) throws Exception {
        List<String> sqlList = new ArrayList<>();
        if (!from.getTypeName().toUpperCase().equals(to.getTypeName().toUpperCase())
                || this.isVisibleColumnSize(to.getTypeName())
                && (from.getColumnSize() != to.getColumnSize() || from.getDecimalDigits() != to.getDecimalDigits())
                || from.isNotNull() != to.isNotNull() || !from.getRemarks().equals(to.getRemarks())) {
            StringBuffer sbf = new StringBuffer();
            sbf.append("ALTER TABLE ");
            sbf.append(this.getSQLTableName(schema, tableName));
            sbf.append(" MODIFY ");
            sbf.append(to.getColumnName());
            sbf.append(" ").append(to.getTypeName());
            sbf.append(this.getColumnSizeDisp(to));
            // MODIFY resets what it does not name, so NOT NULL is stated each time
            sbf.append(" ").append(to.isNotNull() ? "NOT NULL" : "NULL");

            // COMMENT is written every time, so an empty remark sets the column's comment to
            // empty.
            sbf.append(" COMMENT '" + escapeComment(to.getRemarks()) + "'");
            sqlList.add(sbf.toString());
        }

        // Removing uniqueness drops the index named by from.getUniqueConstraintName, on the
        // unqualified table name. Adding it puts a new UNIQUE constraint on from's column name.
        if (from.isUniqueKey() != to.isUniqueKey()) {
            StringBuffer sbf = new StringBuffer();
            if (!to.isUniqueKey()) {
                sbf.append(" DROP INDEX ");
                sbf.append(from.getUniqueConstraintName());
                sbf.append(" ON ");
                sbf.append(tableName);
            } else {
                sbf.append(" ALTER TABLE ");
                sbf.append(this.getSQLTableName(schema, tableName));
                sbf.append(" ADD UNIQUE (");
                sbf.append(from.getColumnName());
                sbf.append(")");
            }

            sqlList.add(sbf.toString());
        }

        // The list is empty when nothing differs, and it is still passed to executeBath.
        SQLInvoker.executeBath(conn, sqlList);
    }

    public void createIndex(Connection conn, String schema, String tableName, String indexName, String indexType, String fields) throws Exception {
        super.createIndex(conn, schema, tableName, indexName, indexType, fields);
    }

    public void dropIndex(Connection conn, String schema, String tableName, String indexName) throws Exception {
        SQLInvoker.execute(conn, new StringBuilder("DROP INDEX ").append(indexName).append(" ON ").append(tableName).toString());
    }

    /**
     * Passes an empty schema instead of the argument. getPKColumns treats it as blank and searches
     * primary keys with % unless the database is type 11, while getIndexInfo receives the empty
     * string itself.
     */
    public Map<String, Index> getIndexes(Connection conn, String schema, String tableName) throws Exception {
        return super.getIndexes(conn, "", tableName);
    }

    /**
     * Same statement as the parent's createTable, plus a COMMENT holding the trimmed,
     * quote-escaped remarks after each column's null clause when they are not blank; the remark
     * it's gives COMMENT 'it''s'.
     */
    public void createTable(Connection conn, Table table) throws Exception {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE ");
        sql.append(this.getSQLTableName(table.getSchema(), table.getTableName()));
        sql.append('(');
        List<TableColumn> columns = table.getColumns();
        List<TablePKColumn> tablePkColumns = table.getPkColumns();
        Set<String> pks = new HashSet<>();
        for (TablePKColumn c : tablePkColumns) {
            pks.add(c.getColumnName());
        }
        for (int i = 0; i < columns.size(); ++i) {
            if (i > 0) {
                sql.append(',');
            }

            TableColumn col = columns.get(i);
            sql.append(col.getColumnName()).append(' ');
            sql.append(col.getTypeName());
            if (this.isVisibleColumnSize(col.getTypeName()) && col.getColumnSize() != 0) {
                sql.append("(");
                sql.append(col.getColumnSize());
                if (col.getDecimalDigits() != 0) {
                    sql.append(",").append(col.getDecimalDigits());
                }

                sql.append(")");
            }

            String defaultValue = col.getDefaultValue();
            if (defaultValue != null && !defaultValue.trim().equals("")) {
                sql.append(" DEFAULT ").append(this.convertDefaultValueDispToDB(defaultValue, col.getTypeName()));
            }

            if (col.isUniqueKey()) {
                sql.append(" UNIQUE");
            }

            sql.append(this.getCreateTableNullString(col.isNotNull(), pks.contains(col.getColumnName())));
            if (col.getRemarks() != null && !col.getRemarks().trim().equals("")) {
                sql.append(" COMMENT '" + escapeComment(col.getRemarks().trim()) + "'");
            }
        }

        if (tablePkColumns.size() > 0) {
            sql.append(", PRIMARY KEY(");

            for (int i = 0; i < tablePkColumns.size(); ++i) {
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

    /**
     * Same as the parent's addColumn, with a COMMENT clause appended for non-blank remarks,
     * trimmed and escaped the same way.
     */
    public void addColumn(Connection conn, TableColumn column, String schema, String tableName) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("ALTER TABLE ");
        sb.append(this.getSQLTableName(schema, tableName));
        sb.append(" ADD  ");
        sb.append(column.getColumnName());
        sb.append(" ");
        sb.append(column.getTypeName());
        sb.append(this.getColumnSizeDisp(column));
        if (column.isNotNull()) {
            sb.append(" NOT NULL");
        } else {
            sb.append(" NULL");
        }

        sb.append(" ");
        if (column.getRemarks() != null && !column.getRemarks().trim().equals("")) {
            sb.append(" COMMENT '" + escapeComment(column.getRemarks().trim()) + "'");
        }

        SQLInvoker.execute(conn, sb.toString());
    }

    // doubles single quotes so a remark stays inside its SQL string literal
    private static String escapeComment(String remarks) {
        return remarks == null ? null : remarks.replace("'", "''");
    }

    /**
     * Tells callers that column remarks are written here. Table-level remarks are still not
     * supported: getTableRemarks returns an empty string and setTableRemarks does nothing.
     */
    public boolean hasRemarks() {
        return true;
    }

    public String getTableRemarks(Connection conn, String schemaPattern, String tableName) throws Exception {
        return "";
    }

    public void setTableRemarks(Connection conn, String schema, String tableName, String tableRemarks) throws Exception {
    }
}
