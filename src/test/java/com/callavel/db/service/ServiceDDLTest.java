/*
 * Sets the static SQLInvoker.donnotExecute flag before each test so the services add their
 * statements to the static SQLInvoker.sqlCollections list, then compares that list, in call order,
 * with the expected SQL. Since nothing runs, every service call gets a null connection, and
 * getService is given a type name or a URL instead of a connection.
 */
package com.callavel.db.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.callavel.db.createphysicaltable.controller.CreateTableActionController;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.db.util.SQLInvoker;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Which service a URL or type name gives, and the DDL the Oracle, SQL Server and DB2 services write,
 * collected with SQLInvoker.donnotExecute as no such server runs here.
 */
class ServiceDDLTest {
	/**
	 * The list is cleared before each test and the flag reset after it; both are static, so
	 * without this statements would carry over between tests and later tests in the same JVM would
	 * not execute SQL.
	 */
	@BeforeEach
	void collect() {
		SQLInvoker.donnotExecute = true;
		SQLInvoker.sqlCollections.clear();
	}

	@AfterEach
	void execute() {
		SQLInvoker.donnotExecute = false;
	}

	/**
	 * Builds T_ORDER with a NOT NULL VARCHAR2(20) key ID and a nullable DECIMAL(12,2) AMOUNT; only
	 * AMOUNT has remarks, so only one column comment is expected.
	 */
	private static Table table(String schema) {
		Table table = new Table();
		table.setSchema(schema);
		table.setTableName("T_ORDER");
		table.setRemarks("订单");
		TableColumn id = new TableColumn();
		id.setColumnName("ID");
		id.setTypeName("VARCHAR2");
		id.setColumnSize(20);
		id.setNotNull(true);
		TableColumn amount = new TableColumn();
		amount.setColumnName("AMOUNT");
		amount.setTypeName("DECIMAL");
		amount.setColumnSize(12);
		amount.setDecimalDigits(2);
		amount.setRemarks("金额");
		table.getColumns().add(id);
		table.getColumns().add(amount);
		TablePKColumn pk = new TablePKColumn();
		pk.setColumnName("ID");
		table.getPkColumns().add(pk);
		return table;
	}

	@Test
	void oracleDDL() throws Exception {
		IDBService oracle = AbstractDBService.getService("oracle");
		Table table = table("APP");
		oracle.createTable(null, table);
		oracle.renameTable(null, "APP", "T_ORDER", "T_ORDER_OLD");
		oracle.createTableFromTable(null, "APP.T_ORDER", "APP.T_ORDER_BACK_1", false, false);
		oracle.addColumn(null, table.getColumns().get(1), "APP", "T_ORDER");
		// Table and column comments follow CREATE TABLE as separate statements; rename and add
		// column leave out the schema while the copy keeps it, and the copy ends in WHERE 1=2 so
		// it takes the structure without rows.
		assertEquals(List.of(
				"CREATE TABLE APP.T_ORDER(ID VARCHAR2(20) NOT NULL,AMOUNT DECIMAL(12,2), PRIMARY KEY(ID))",
				"COMMENT ON TABLE APP.T_ORDER IS '订单'",
				"COMMENT ON COLUMN APP.T_ORDER.AMOUNT IS '金额'",
				"ALTER TABLE T_ORDER RENAME TO T_ORDER_OLD",
				"CREATE TABLE APP.T_ORDER_BACK_1 AS SELECT * FROM APP.T_ORDER  WHERE 1=2",
				"ALTER TABLE T_ORDER ADD (AMOUNT DECIMAL(12,2))"), SQLInvoker.sqlCollections);
	}

	@Test
	void sqlServerDDL() throws Exception {
		IDBService sqlServer = AbstractDBService.getService("jdbc:sqlserver://db:1433;databaseName=app");
		Table table = table("dbo");
		table.getColumns().get(0).setTypeName("NVARCHAR");
		sqlServer.createTable(null, table);
		sqlServer.renameTable(null, "dbo", "T_ORDER", "T_ORDER_OLD");
		sqlServer.createTableFromTable(null, "dbo.T_ORDER", "dbo.T_ORDER_BACK_1", true, false);
		// wider comes from a fresh table so that widening it leaves the created ID at size 20 for
		// the from side.
		TableColumn wider = table("dbo").getColumns().get(0);
		wider.setTypeName("NVARCHAR");
		wider.setColumnSize(40);
		sqlServer.modifyColumn(null, "dbo", "T_ORDER", table.getColumns().get(0), wider);
		// Only the column comment is written, through sp_addextendedproperty, with no statement
		// for the table remarks; the rename uses the schema-qualified old name, the copy has no
		// filter, and the widened column keeps NOT NULL.
		assertEquals(List.of(
				"CREATE TABLE dbo.T_ORDER(ID NVARCHAR(20) NOT NULL,AMOUNT DECIMAL(12,2), PRIMARY KEY(ID))",
				"EXECUTE sp_addextendedproperty N'MS_Description', '金额', N'user', N'dbo', N'table', N'T_ORDER', N'column', N'AMOUNT'",
				"EXEC sp_rename 'dbo.T_ORDER', 'T_ORDER_OLD'",
				"SELECT * INTO dbo.T_ORDER_BACK_1 FROM dbo.T_ORDER",
				"ALTER TABLE dbo.T_ORDER ALTER COLUMN ID NVARCHAR(40) NOT NULL"), SQLInvoker.sqlCollections);
	}

	@Test
	void db2DDL() throws Exception {
		IDBService db2 = AbstractDBService.getService("jdbc:db2://db:50000/app");
		// from and to come from separate table() calls, so each can change on its own. The first
		// call goes from nullable DECIMAL(12,2) to NOT NULL DECIMAL(14,2) and gives a type and a
		// SET NOT NULL statement; the second keeps 14,2 and clears NOT NULL, and the type
		// statement is written again before DROP NOT NULL.
		TableColumn from = table("APP").getColumns().get(1);
		TableColumn to = table("APP").getColumns().get(1);
		to.setColumnSize(14);
		to.setNotNull(true);
		db2.modifyColumn(null, "APP", "T_ORDER", from, to);
		from.setColumnSize(14);
		from.setNotNull(true);
		to.setNotNull(false);
		db2.modifyColumn(null, "APP", "T_ORDER", from, to);
		db2.renameTable(null, "APP", "T_ORDER", "T_ORDER_OLD");
		assertEquals(List.of(
				"ALTER TABLE APP.T_ORDER ALTER COLUMN AMOUNT SET DATA TYPE DECIMAL(14,2)",
				"ALTER TABLE APP.T_ORDER ALTER COLUMN AMOUNT SET NOT NULL",
				"ALTER TABLE APP.T_ORDER ALTER COLUMN AMOUNT SET DATA TYPE DECIMAL(14,2)",
				"ALTER TABLE APP.T_ORDER ALTER COLUMN AMOUNT DROP NOT NULL",
				"RENAME TABLE APP.T_ORDER to T_ORDER_OLD"), SQLInvoker.sqlCollections);
	}

	@Test
	void serviceByUrlOrDatabaseTypeName() {
		// mariadb URLs give the MySQL service and jtds URLs Sybase or SQL Server by the part after
		// jtds; an h2 URL gives DefaultDBService, and the h2 type name a null size pattern.
		assertEquals(MySQLServiceDBService.class, AbstractDBService.getService("jdbc:mariadb://127.0.0.1:3306/test").getClass());
		assertEquals(PostgreSQLDBService.class, AbstractDBService.getService("PostgreSQL").getClass());
		assertEquals(DB2DBService.class, AbstractDBService.getService("jdbc:db2://db:50000/app").getClass());
		assertEquals(SybaseDBService.class, AbstractDBService.getService("jdbc:jtds:sybase://db:5000/app").getClass());
		assertEquals(SQLServerDBService.class, AbstractDBService.getService("jdbc:jtds:sqlserver://db:1433/app").getClass());
		assertEquals(DefaultDBService.class, AbstractDBService.getService("jdbc:h2:mem:app").getClass());
		assertNull(new CreateTableActionController().visibleColumnSizePattern("h2"), "the default service knows no sizes");
	}
}
