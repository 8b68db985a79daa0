/*
 * Declares database operations that run over a JDBC Connection supplied by the caller: reading
 * table metadata (remarks, columns, primary keys, indexes, row counts, table lists), changing
 * structure (creating, copying, renaming and dropping tables, columns and indexes) and copying or
 * clearing rows. The interface holds no connection, so every call gets its connection, schema and
 * table name from the caller.
 */
package com.callavel.db.service;

import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Only existTable, isVisibleColumnSize, getVisibleColumnSizePattern and hasRemarks declare no
 * checked exception; every other method throws Exception.
 */
public interface IDBService {
    String getTableRemarks(Connection conn, String schemaPattern, String tableName) throws Exception;

    List<TableColumn> getColumns(Connection con, String schemaPattern, String tableName, boolean convertUnicode) throws Exception;

    List<TablePKColumn> getPKColumns(Connection con, String schemaPattern, String tableName) throws Exception;

    int count(Connection con, String schemaPattern, String tableName) throws Exception;

    boolean existTable(Connection con, String schemaPattern, String tableName);

    /**
     * Unlike dropTable or renameTable, this takes no separate schema argument, only the two table
     * names.
     */
    void createTableFromTable(Connection con, String fromSqlTableName, String newSqlTableName, boolean copyData, boolean copyExtStructure) throws Exception;

    void dropTable(Connection conn, String schema, String tableName) throws Exception;

    void createTable(Connection conn, Table table) throws Exception;

    void renameTable(Connection conn, String schema, String oldTableName, String newTableName) throws Exception;

    void setTableRemarks(Connection conn, String schema, String tableName, String tableRemarks) throws Exception;

    void createIndex(Connection conn, String schema, String tableName, String indexName, String indexType, String fields) throws Exception;

    Map<String, Index> getIndexes(Connection conn, String schema, String tableName) throws Exception;

    void dropIndex(Connection conn, String schema, String tableName, String indexName) throws Exception;

    /**
     * The source and target column lists are separate parameters.
     */
    void copyTableData(Connection conn, String fromSchema, String fromTableName, List<String> fromColumns, String toSchema, String toTableName, List<String> toColumns) throws Exception;

    int clearTableData(Connection conn, String schema, String tableName) throws Exception;

    boolean isVisibleColumnSize(String typeName);

    String getVisibleColumnSizePattern();

    void dropColumn(Connection conn, String schema, String tableName, String columnName, boolean cascadeConstraints) throws Exception;

    /**
     * The column comes before schema and table here, unlike the other column methods.
     */
    void addColumn(Connection conn, TableColumn column, String schema, String tableName) throws Exception;

    /**
     * Takes both the current and the new column definition.
     */
    void modifyColumn(Connection conn, String schema, String tableName, TableColumn from, TableColumn to) throws Exception;

    /**
     * Connection-free methods below depend only on the implementation, not on the database.
     */
    List<Table> getTables(Connection conn, String schema, String[] types) throws Exception;

    boolean hasRemarks();
}
