/*
 * Generic JDBC implementation of table maintenance: it reads columns, primary keys, tables and
 * indexes through DatabaseMetaData, and builds plain CREATE, ALTER, DROP, INSERT ... SELECT and
 * DELETE statements as strings that run through SQLInvoker. Every generated statement qualifies
 * its table through getSQLTableName, inherited from AbstractDBService. getColumns and getIndexes
 * each call getPKColumns first, to mark or exclude key columns. Operations with no portable form
 * throw UnsupportDBException. getVisibleColumnSizePattern throws too, so addColumn, and
 * createTable with any column, work only once a subclass supplies that pattern. The size pattern
 * and the quote pattern are the dialect hooks that subclasses override to shape the generated SQL.
 */
package com.callavel.db.service;

import com.callavel.db.model.DBType;
import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.db.model.exception.UnsupportDBException;
import com.callavel.db.util.ResultSetUtil;
import com.callavel.db.util.SQLInvoker;
import com.callavel.db.util.StatementUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultDBService extends AbstractDBService {
    /**
     * Regex that an upper-cased type name must fully match for a size suffix such as (50) or
     * (10,2) to be written. Throwing here makes isVisibleColumnSize throw, and through it
     * createTable and addColumn, unless a subclass overrides this.
     */
    public String getVisibleColumnSizePattern() {
        throw new UnsupportDBException();
    }

    /**
     * Types whose DEFAULT values get wrapped in single quotes. String.matches needs the whole
     * upper-cased name to fit one alternative: VARCHAR and NCHAR fit .*CHAR and VARCHAR2 fits
     * ^VARCHAR.*, while TIMESTAMP fits none because ^TIME and ^DATE match only those exact names.
     */
    public String getDefaultValueQuotationMarksPattern() {
        return ".*CHAR|^VARCHAR.*|^DATE|^TIME|";
    }

    /**
     * Builds the column list from DatabaseMetaData.getColumns, reading the standard result
     * positions (4 name, 5 SQL type, 6 type name, 7 size, 9 decimal digits, 11 nullability).
     * Primary keys are fetched first and compared ignoring case to set the key flag. A blank
     * schema becomes the pattern %, so same-named tables in several schemas all contribute rows.
     */
    public List<TableColumn> getColumns(Connection con, String schemaPattern, String tableName, boolean convertUnicode) throws Exception {
        int COLUMN_NAME = 4;
        int DATA_TYPE = 5;
        int TYPE_NAME = 6;
        int COLUMN_SIZE = 7;
        int DECIMAL_DIGITS = 9;
        int NULLABLE = 11;
        int REMARKS = 12;
        int IS_NULLABLE = 18;
        List<TableColumn> list = new ArrayList<>();
        ResultSet rs = null;
        Statement st = null;
        try {
            List<TablePKColumn> pks = this.getPKColumns(con, schemaPattern, tableName);
            Set<String> pkSet = new HashSet<>();
            for (TablePKColumn tablePKColumn : pks) {
                pkSet.add(tablePKColumn.getColumnName().toUpperCase());
            }
            DatabaseMetaData objMet = con.getMetaData();
            if (schemaPattern != null && !schemaPattern.trim().equals("")) {
                rs = objMet.getColumns(null, schemaPattern, tableName, "%");
            } else {
                rs = objMet.getColumns(null, "%", tableName, "%");
            }
            // seq advances only for columns actually added, so numbering stays 1..n with no gaps
            // when the type-1 rule skips a column.
            int seq = 1;
            while (rs.next()) {
                TableColumn column = new TableColumn();
                column.setSeq(seq);
                String columnName = rs.getString(COLUMN_NAME);
                // for database type 1, a column named like the table itself is skipped
                if (!columnName.toUpperCase().equals(tableName.toUpperCase()) || DBType.getType(con.getMetaData()) != 1) {
                    column.setColumnName(columnName);
                    column.setDataType(rs.getShort(DATA_TYPE));
                    // Type names are upper-cased so that later matches against the upper-case
                    // dialect patterns behave the same whatever case the driver reports.
                    column.setTypeName(rs.getString(TYPE_NAME).toUpperCase());
                    column.setColumnSize(rs.getInt(COLUMN_SIZE));
                    column.setDecimalDigits(rs.getInt(DECIMAL_DIGITS));
                    column.setRemarks(rs.getString("REMARKS"));
                    // 0 is DatabaseMetaData.columnNoNulls, so columnNullableUnknown counts as
                    // nullable here.
                    if (rs.getInt(NULLABLE) == 0) {
                        column.setNotNull(true);
                    } else {
                        column.setNotNull(false);
                    }

                    // A key entry matches regardless of case, e.g. key ID marks column id.
                    for (TablePKColumn pkColumn : pks) {
                        if (column.getColumnName().toUpperCase().equals(pkColumn.getColumnName().toUpperCase())) {
                            column.setPrimaryKey(true);
                        }
                    }

                    list.add(column);
                    ++seq;
                }
            }

            return list;
        } catch (Exception e) {
            throw e;
        } finally {
            StatementUtil.close(st);
            ResultSetUtil.close(rs);
        }
    }

    /**
     * Reads the table's key columns from DatabaseMetaData.getPrimaryKeys. A blank schema becomes
     * %, except for database type 11, which uses dbo instead. Each entry keeps KEY_SEQ, the
     * column's 1-based position within the key, so a key on (a, b) yields seq 1 and 2. Failures
     * are printed and then rethrown to the caller.
     */
    public List<TablePKColumn> getPKColumns(Connection con, String schemaPattern, String tableName) throws Exception {
        List<TablePKColumn> list = new ArrayList<>();
        ResultSet rs = null;
        Statement st = null;
        try {
            DatabaseMetaData objMet = con.getMetaData();
            if (DBType.getType(objMet) == 11) {
                // database type 11 falls back to the "dbo" schema when none is given
                if (schemaPattern == null || schemaPattern.trim().equals("")) {
                    schemaPattern = "dbo";
                }

                rs = objMet.getPrimaryKeys(null, schemaPattern, tableName);
            } else if (schemaPattern != null && !schemaPattern.trim().equals("")) {
                rs = objMet.getPrimaryKeys(null, schemaPattern, tableName);
            } else {
                rs = objMet.getPrimaryKeys(null, "%", tableName);
            }

            while (rs.next()) {
                TablePKColumn column = new TablePKColumn();
                column.setSeq(rs.getInt("KEY_SEQ"));
                column.setColumnName(rs.getString("COLUMN_NAME"));
                column.setName(rs.getString("PK_NAME"));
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
     * Runs select count(*) on the qualified table and returns the single value. The finally block
     * closes the resources whether or not the query fails, and any failure propagates.
     */
    public int count(Connection con, String schemaPattern, String tableName) throws Exception {
        Statement st = null;
        ResultSet rs = null;

        int total;
        try {
            st = con.createStatement();
            rs = st.executeQuery(new StringBuilder("select count(*) from ").append(this.getSQLTableName(schemaPattern, tableName)).toString());
            rs.next();
            total = rs.getInt(1);
        } finally {
            ResultSetUtil.close(rs);
            StatementUtil.close(st);
        }

        return total;
    }

    /**
     * Treats a successful count as proof that the table exists. Any exception gives false, whether
     * it comes from a missing table or from another failure such as a closed connection.
     */
    public boolean existTable(Connection con, String schemaPattern, String tableName) {
        try {
            this.count(con, schemaPattern, tableName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void createTableFromTable(Connection con, String fromSqlTableName, String newSqlTableName, boolean copyData, boolean copyExtStructure) throws Exception {
        throw new UnsupportDBException();
    }

    public void dropTable(Connection conn, String schema, String tableName) throws Exception {
        SQLInvoker.execute(conn, new StringBuilder("DROP TABLE ").append(this.getSQLTableName(schema, tableName)).toString());
    }

    /**
     * Builds one CREATE TABLE statement in which each column gets its name, type, optional
     * (size[,digits]), DEFAULT, UNIQUE and null clause, followed by a table-level PRIMARY KEY
     * list. If the size pattern covers VARCHAR but not INT, key id INT plus a not-null VARCHAR
     * name of size 50 with default x gives CREATE TABLE t(id INT NOT NULL,name VARCHAR(50) DEFAULT
     * 'x' NOT NULL, PRIMARY KEY(id)).
     */
    public void createTable(Connection conn, Table table) throws Exception {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE ");
        sql.append(this.getSQLTableName(table.getSchema(), table.getTableName()));
        sql.append('(');
        List<TableColumn> columns = table.getColumns();
        List<TablePKColumn> tablePkColumns = table.getPkColumns();
        // Key names are matched here by exact case, unlike in getColumns. The set only feeds the
        // isPK flag of getCreateTableNullString.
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
            // A size of 0 writes no suffix at all, and digits of 0 give (size) alone.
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
        }

        // Key columns are listed in getPkColumns order, which fixes the column order of the key.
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
     * Wraps the default in single quotes when the type fits the quote pattern, adding only the
     * missing side. On VARCHAR, abc becomes 'abc', and 'abc keeps its opening quote and gains a
     * closing one. On INT, 5 is returned unchanged. Null and empty values come back as given.
     */
    public String convertDefaultValueDispToDB(String defaultValue, String typeName) {
        if (defaultValue != null && !defaultValue.equals("")) {
            if (typeName.toUpperCase().matches(this.getDefaultValueQuotationMarksPattern())) {
                if (!defaultValue.startsWith("'")) {
                    defaultValue = new StringBuilder("'").append(defaultValue).toString();
                }

                if (!defaultValue.endsWith("'")) {
                    defaultValue = new StringBuilder(String.valueOf(defaultValue)).append("'").toString();
                }
            }

            return defaultValue;
        } else {
            return defaultValue;
        }
    }

    /**
     * The name is upper-cased before matching, so varchar and VARCHAR behave alike.
     */
    public boolean isVisibleColumnSize(String typeName) {
        return typeName.toUpperCase().matches(this.getVisibleColumnSizePattern());
    }

    public void renameTable(Connection conn, String schema, String oldTableName, String newTableName) throws Exception {
        throw new UnsupportDBException();
    }

    /**
     * Builds INSERT INTO target(cols) SELECT cols FROM source, pairing the two lists by position
     * so that fromColumns[i] fills toColumns[i]. A null or empty toColumns omits the target list,
     * and a null or empty fromColumns selects *, which then relies on both tables having matching
     * column order.
     */
    public void copyTableData(Connection conn, String fromSchema, String fromTableName, List<String> fromColumns, String toSchema, String toTableName, List<String> toColumns) throws Exception {
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO ");
        sql.append(this.getSQLTableName(toSchema, toTableName));
        if (toColumns != null && toColumns.size() > 0) {
            sql.append("(");

            for (int i = 0; i < toColumns.size(); ++i) {
                if (i > 0) {
                    sql.append(",");
                }

                sql.append(toColumns.get(i));
            }

            sql.append(")");
        }

        sql.append(" SELECT ");
        if (fromColumns != null && fromColumns.size() > 0) {
            for (int i = 0; i < fromColumns.size(); ++i) {
                if (i > 0) {
                    sql.append(",");
                }

                sql.append(fromColumns.get(i));
            }
        } else {
            sql.append("*");
        }

        sql.append(" FROM ");
        sql.append(this.getSQLTableName(fromSchema, fromTableName));
        SQLInvoker.executeUpdate(conn, sql.toString());
    }

    /**
     * A DELETE with no WHERE removes every row but keeps the table; the value from
     * SQLInvoker.executeUpdate is returned as is.
     */
    public int clearTableData(Connection conn, String schema, String tableName) throws Exception {
        return SQLInvoker.executeUpdate(conn, new StringBuilder("DELETE FROM ").append(this.getSQLTableName(schema, tableName)).toString());
    }

    public void dropColumn(Connection conn, String schema, String tableName, String columnName, boolean cascadeConstraints) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("ALTER TABLE ");
        sb.append(this.getSQLTableName(schema, tableName));
        sb.append(" DROP COLUMN ");
        sb.append(columnName);
        SQLInvoker.execute(conn, sb.toString());
    }

    /**
     * Appends the name, type, size suffix and an explicit NOT NULL or NULL; the column's default
     * and unique flag are not written here.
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
        SQLInvoker.execute(conn, sb.toString());
    }

    /**
     * Returns (size) or (size,digits) for sized types and an empty string otherwise. Unlike
     * createTable it tests > 0, so a negative size or digit count is left out as well. Example:
     * DECIMAL with 10 and 2 gives (10,2), and VARCHAR with 50 and 0 digits gives (50).
     */
    protected String getColumnSizeDisp(TableColumn column) {
        StringBuffer sb = new StringBuffer();
        if (this.isVisibleColumnSize(column.getTypeName()) && column.getColumnSize() > 0) {
            sb.append("(");
            sb.append(column.getColumnSize());
            if (column.getDecimalDigits() > 0) {
                sb.append(",").append(column.getDecimalDigits());
            }

            sb.append(")");
        }

        return sb.toString();
    }

    public void modifyColumn(Connection conn, String schema, String tableName, TableColumn from, TableColumn to) throws Exception {
        throw new UnsupportDBException();
    }

    /**
     * Lists tables in the connection's current catalog and the given schema. A null name pattern
     * returns every table whose type is in types, and a null types array allows every type. Only
     * the name is filled in on each Table.
     */
    public List<Table> getTables(Connection conn, String schema, String[] types) throws Exception {
        List<Table> tables = new ArrayList<>();
        ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), schema, null, types);

        while (rs.next()) {
            String tableName = rs.getString("TABLE_NAME");
            // skip dropped tables kept in the recycle bin
            if (!tableName.startsWith("BIN$") || !tableName.endsWith("==$0")) {
                Table table = new Table();
                table.setTableName(tableName);
                tables.add(table);
            }
        }

        rs.close();
        return tables;
    }

    /**
     * Remarks are not supported here: this returns an empty string and setTableRemarks changes
     * nothing, in line with hasRemarks returning false.
     */
    public String getTableRemarks(Connection conn, String schemaPattern, String tableName) throws Exception {
        return "";
    }

    public void setTableRemarks(Connection conn, String schema, String tableName, String tableRemarks) throws Exception {
    }

    /**
     * indexType is compared ignoring case and must not be null: unique or UNIQUE makes a unique
     * index, and any other value makes a plain one. fields goes in verbatim, so a,b gives CREATE
     * INDEX ix ON t(a,b).
     */
    public void createIndex(Connection conn, String schema, String tableName, String indexName, String indexType, String fields) throws Exception {
        StringBuffer sbf = new StringBuffer();
        sbf.append("CREATE");
        if (indexType.equalsIgnoreCase("UNIQUE")) {
            sbf.append(" UNIQUE");
        }

        sbf.append(" INDEX ");
        sbf.append(indexName);
        sbf.append(" ON ");
        sbf.append(this.getSQLTableName(schema, tableName));
        sbf.append("(").append(fields).append(")");
        SQLInvoker.execute(conn, sbf.toString());
    }

    /**
     * getIndexInfo with unique=false and approximate=true returns one row per indexed column,
     * ordered by index and then by position. Rows with the same upper-cased INDEX_NAME are merged,
     * their columns joined with commas, and the first row decides NORMAL or UNIQUE. Rows with a
     * null COLUMN_NAME, such as table statistics, are skipped. Key columns are dropped row by row,
     * so an index on (id, name) with key id is reported with fields name, and an index over key
     * columns only disappears.
     */
    public Map<String, Index> getIndexes(Connection conn, String schema, String tableName) throws Exception {
        List<TablePKColumn> pks = this.getPKColumns(conn, schema, tableName);
        Set<String> pkSet = new HashSet<>();
        for (TablePKColumn tablePKColumn : pks) {
            pkSet.add(tablePKColumn.getColumnName().toUpperCase());
        }
        ResultSet rs = conn.getMetaData().getIndexInfo(null, schema, tableName, false, true);
        HashMap<String, Index> indexMap = new HashMap<>();

        try {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                String indexName = rs.getString("INDEX_NAME");
                boolean nonUnique = rs.getBoolean("NON_UNIQUE");
                // primary key columns are not reported as indexes
                if (columnName != null && !pkSet.contains(columnName.toUpperCase())) {
                    // Upper-casing the map key means index names that differ only in case merge
                    // into one entry.
                    indexName = indexName.toUpperCase();
                    Index index = indexMap.get(indexName);
                    if (index != null) {
                        index.setFields(new StringBuilder(String.valueOf(index.getFields())).append(",").append(columnName).toString());
                    } else {
                        index = new Index();
                        index.setName(indexName);
                        index.setType(nonUnique ? "NORMAL" : "UNIQUE");
                        index.setFields(columnName);
                        indexMap.put(indexName, index);
                    }
                }
            }

            return indexMap;
        } finally {
            ResultSetUtil.close(rs);
        }
    }

    public void dropIndex(Connection conn, String schema, String tableName, String indexName) throws Exception {
        throw new UnsupportDBException();
    }

    /**
     * isPK does not change the result here. A nullable column gets no clause, so it takes the
     * database's default nullability.
     */
    public String getCreateTableNullString(boolean isNotNull, boolean isPK) {
        if (isNotNull) {
            return " NOT NULL";
        } else {
            return "";
        }
    }

    public boolean hasRemarks() {
        return false;
    }
}
