/*
 * Runs CreateTableActionController and the per-server services against a live PostgreSQL and a
 * MySQL-protocol server, each reached by a JNDI name that bindDataSources binds once per class.
 * Most tests rebuild t_editor through createEditorTable, then read it back with existTable,
 * getColumns and getIndexes, or compare it with edited CreateColumnInfoBean definitions through
 * getColumnChangedInfos and turn each change into a ColumnDisp row with BeanUtil. Parameterized
 * tests repeat once per entry of servers(); the plain tests use PostgreSQL alone.
 */
package com.callavel.db.createphysicaltable.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callavel.db.createphysicaltable.model.ColumnChangedInfo;
import com.callavel.db.createphysicaltable.model.ColumnDisp;
import com.callavel.db.createphysicaltable.model.CreateColumnInfoBean;
import com.callavel.db.createphysicaltable.model.CreateIndexInfoBean;
import com.callavel.db.createphysicaltable.model.CreateTableInfoBean;
import com.callavel.db.createphysicaltable.model.ResultInfo;
import com.callavel.db.createphysicaltable.model.TableDisp;
import com.callavel.db.createphysicaltable.model.TableStatus;
import com.callavel.db.createphysicaltable.util.BeanUtil;
import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.db.service.AbstractDBService;
import com.callavel.db.service.IDBService;
import com.callavel.db.util.ConnectionUtil;
import com.mysql.cj.jdbc.MysqlDataSource;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.naming.InitialContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The controller's calls for callers, with each server's DataSource bound in an in-memory JNDI context as a container would.
 */
class CreateTableActionControllerTest {
	/**
	 * Connection details of one server; dbType is both the name given to visibleColumnSizePattern
	 * and the text the driver name must contain, and toString returns it so each parameterized run
	 * is labelled with it.
	 */
	record Server(String jndiName, String dbType, String driver, String url, String user, String schema) {
		@Override
		public String toString() {
			return dbType;
		}
	}

	/**
	 * Neither server uses a password: the data sources set none and the URL-based delete passes an
	 * empty one; schema is public on PostgreSQL and the database name test on MySQL.
	 */
	static final Server PG = new Server("jdbc/pg", "postgresql", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/test", "postgres", "public");
	static final Server MARIA = new Server("jdbc/maria", "mysql", "com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/test", "root", "test");

	static Stream<Server> servers() {
		return Stream.of(PG, MARIA);
	}

	private final CreateTableActionController controller = new CreateTableActionController();

	/**
	 * Runs once before any test; the jdbc subcontext is created first so that both compound names
	 * can be bound beneath it, and the tests then pass these names to the controller and to
	 * ConnectionUtil.
	 */
	@BeforeAll
	static void bindDataSources() throws Exception {
		PGSimpleDataSource pg = new PGSimpleDataSource();
		pg.setUrl(PG.url());
		pg.setUser(PG.user());
		MysqlDataSource maria = new MysqlDataSource();
		maria.setUrl(MARIA.url());
		maria.setUser(MARIA.user());
		InitialContext ctx = new InitialContext();
		ctx.createSubcontext("jdbc");
		ctx.bind(PG.jndiName(), pg);
		ctx.bind(MARIA.jndiName(), maria);
	}

	/** t_editor(id VARCHAR(20) primary key, qty integer not null, note VARCHAR(50)) with an index on note, made by the server's own service */
	private static void createEditorTable(Server s) throws Exception {
		// Uses the service that matches the connection's database, so each server gets its own
		// DDL; an existing t_editor is dropped first so every test starts from the same three
		// columns and one index.
		try (Connection conn = ConnectionUtil.getConnectionByDsName(s.jndiName())) {
			IDBService service = AbstractDBService.getService(conn);
			if (service.existTable(conn, s.schema(), "t_editor")) {
				service.dropTable(conn, s.schema(), "t_editor");
			}
			Table table = new Table();
			table.setSchema(s.schema());
			table.setTableName("t_editor");
			table.getColumns().add(column("id", "VARCHAR", 20, 0, true, "编号"));
			table.getColumns().add(column("qty", "integer", 0, 0, true, "数量"));
			table.getColumns().add(column("note", "VARCHAR", 50, 0, false, "备注"));
			// Only columnName is set on the key entry; this is what makes getColumns later report
			// id with isPrimaryKey true.
			TablePKColumn pk = new TablePKColumn();
			pk.setColumnName("id");
			table.getPkColumns().add(pk);
			service.createTable(conn, table);
			// The index is added after the table exists; getIndexes later reports it under the
			// upper-cased name IDX_T_EDITOR_NOTE.
			service.createIndex(conn, s.schema(), "t_editor", "idx_t_editor_note", "NORMAL", "note");
		}
	}

	/**
	 * Builds a column that is in no table yet; key and unique flags are not set here, and tests
	 * set them on the result or on a definition where needed.
	 */
	private static TableColumn column(String name, String type, int size, int digits, boolean notNull, String remarks) {
		TableColumn c = new TableColumn();
		c.setColumnName(name);
		c.setTypeName(type);
		c.setColumnSize(size);
		c.setDecimalDigits(digits);
		c.setNotNull(notNull);
		c.setRemarks(remarks);
		return c;
	}

	/** what an editor starts from: the table's column as a definition */
	private static CreateColumnInfoBean definition(TableColumn c) {
		// Old and new names start equal, which the comparison takes as no rename; a test calls
		// setNewColumnName on the result to rename.
		CreateColumnInfoBean b = new CreateColumnInfoBean();
		b.setOldColumnName(c.getColumnName());
		b.setNewColumnName(c.getColumnName());
		b.setTypeName(c.getTypeName());
		b.setColumnSize(c.getColumnSize());
		b.setDecimalDigits(c.getDecimalDigits());
		b.setPrimaryKey(c.isPrimaryKey());
		b.setNotNull(c.isNotNull());
		b.setUnique(c.isUniqueKey());
		b.setRemarks(c.getRemarks());
		return b;
	}

	/**
	 * Creates two empty tables with plain SQL, deletes the first through a request map that names
	 * a driver, URL, user and password, and the second through one that names only the data
	 * source; each result gives the table name and its action texts.
	 */
	@ParameterizedTest
	@MethodSource("servers")
	void deletesTablesThroughAUrlAndThroughADataSourceName(Server s) throws Exception {
		try (Connection conn = ConnectionUtil.getConnectionByDsName(s.jndiName()); Statement st = conn.createStatement()) {
			for (String t : new String[] { "t_del_a", "t_del_b" }) {
				if (controller.existTable(s.schema(), t, s.jndiName())) {
					st.execute("drop table " + t);
				}
				st.execute("create table " + t + " (id integer)");
			}
		}
		Map<String, Object> byUrl = new HashMap<>();
		byUrl.put("dsDriver", s.driver());
		// In this form of the request dsJndi carries the JDBC URL itself, next to the driver
		// class.
		byUrl.put("dsJndi", s.url());
		byUrl.put("dsUser", s.user());
		byUrl.put("dsPassword", "");
		byUrl.put("dsSchema", s.schema());
		// tables is a JSON array held in a string, not a Java list.
		byUrl.put("tables", "[\"t_del_a\"]");
		List<ResultInfo> results = controller.deleteTables(byUrl);
		assertEquals("t_del_a", results.get(0).getTableName());
		assertEquals(List.of("删除表t_del_a"), results.get(0).getActions());
		assertFalse(controller.existTable(s.schema(), "t_del_a", s.jndiName()));
		// Only the listed table is deleted; t_del_b must still be there for the second request.
		assertTrue(controller.existTable(s.schema(), "t_del_b", s.jndiName()));

		Map<String, Object> byName = new HashMap<>();
		byName.put("dsName", s.jndiName());
		byName.put("dsSchema", s.schema());
		byName.put("tables", "[\"t_del_b\"]");
		assertEquals("t_del_b", controller.deleteTables(byName).get(0).getTableName());
		assertFalse(controller.existTable(s.schema(), "t_del_b", s.jndiName()));
	}

	/**
	 * existTable returns false for a missing table instead of failing; getColumns keeps creation
	 * order, so index 0 is id with the key flag, VARCHAR and size 20, and index 2 is the nullable
	 * note with its remarks.
	 */
	@ParameterizedTest
	@MethodSource("servers")
	void inspectsATableThroughItsDataSourceName(Server s) throws Exception {
		createEditorTable(s);
		assertTrue(controller.existTable(s.schema(), "t_editor", s.jndiName()));
		assertFalse(controller.existTable(s.schema(), "t_missing", s.jndiName()));

		List<TableColumn> cols = controller.getColumns(s.schema(), "t_editor", s.jndiName());
		assertEquals(3, cols.size());
		assertEquals("id", cols.get(0).getColumnName());
		assertTrue(cols.get(0).isPrimaryKey());
		assertEquals("VARCHAR", cols.get(0).getTypeName());
		assertEquals(20, cols.get(0).getColumnSize());
		assertTrue(cols.get(1).isNotNull());
		assertFalse(cols.get(2).isNotNull());
		assertEquals("备注", cols.get(2).getRemarks());

		// A table created without remarks gives an empty string, not null.
		assertEquals("", controller.getTableRemarks(s.schema(), "t_editor", s.jndiName()));

		Map<String, Index> indexes = controller.getIndexes(s.schema(), "t_editor", s.jndiName());
		// The index was created lower-case but its key comes back upper-cased, so lookups use
		// IDX_T_EDITOR_NOTE.
		assertEquals(Arrays.asList("IDX_T_EDITOR_NOTE"), new ArrayList<>(indexes.keySet()));
		assertEquals("note", indexes.get("IDX_T_EDITOR_NOTE").getFields());
		assertEquals("NORMAL", indexes.get("IDX_T_EDITOR_NOTE").getType());

		// Schemas and table names are parallel arrays; the missing table gets an empty list in its
		// slot rather than an error.
		List<List<TableColumn>> multi = controller.getMultiColumns(new String[] { s.schema(), s.schema() }, new String[] { "t_editor", "t_missing" }, s.jndiName());
		assertEquals(3, multi.get(0).size());
		assertEquals(0, multi.get(1).size());

		// The driver name is lower-cased before looking for dbType, and the name itself serves as
		// the failure message.
		assertTrue(controller.getDriverName(s.jndiName()).toLowerCase().contains(s.dbType()), controller.getDriverName(s.jndiName()));
	}

	/**
	 * The definition keeps id, renames qty to quantity, adds price and omits note; with the fourth
	 * argument true, as here, the omitted note comes back as a dropped column.
	 */
	@ParameterizedTest
	@MethodSource("servers")
	void comparesADefinitionWithTheTableForAnEditor(Server s) throws Exception {
		createEditorTable(s);
		List<TableColumn> old = controller.getColumns(s.schema(), "t_editor", s.jndiName());
		List<CreateColumnInfoBean> edited = new ArrayList<>();
		edited.add(definition(old.get(0)));
		CreateColumnInfoBean qty = definition(old.get(1));
		qty.setNewColumnName("quantity");
		edited.add(qty);
		CreateColumnInfoBean price = definition(column("price", "DECIMAL", 12, 2, false, "价格"));
		edited.add(price);

		// The same pattern goes to the comparison and to each display conversion, which decide by
		// it whether a type shows its size.
		String pattern = controller.visibleColumnSizePattern(s.dbType());
		List<ColumnChangedInfo> changes = controller.getColumnChangedInfos(old, edited, true, null, pattern, s.jndiName());
		TableDisp disp = new TableDisp();
		for (ColumnChangedInfo change : changes) {
			disp.addColumn(BeanUtil.convertToColumnDispFromColumnChangeInfo(change, pattern));
		}
		List<ColumnDisp> rows = disp.getColumns();
		// Rows follow the edited list, id, quantity and price, with the dropped note appended
		// last, so positions 0 to 3 are unchanged, updated, added and dropped.
		assertEquals(4, rows.size());
		assertEquals(TableStatus.STATUS_NULL, rows.get(0).getStatus());
		assertEquals("id", rows.get(0).getColumnName());
		assertEquals("VARCHAR(20)", rows.get(0).getType());
		assertEquals(TableStatus.STATUS_UPDATE, rows.get(1).getStatus());
		assertEquals("qty->quantity", rows.get(1).getColumnName());
		// The renamed column's unchanged NOT NULL shows as plain true; only changed values take
		// the a->b form.
		assertEquals("true", rows.get(1).getNotNull());
		assertEquals(TableStatus.STATUS_ADD, rows.get(2).getStatus());
		// The new column shows size and digits as DECIMAL(12,2).
		assertEquals("DECIMAL(12,2)", rows.get(2).getType());
		assertEquals(TableStatus.STATUS_DEL, rows.get(3).getStatus());
		assertEquals("note", rows.get(3).getColumnName());
		assertEquals("VARCHAR(50)", rows.get(3).getType());
	}

	/**
	 * Works on the service directly, then re-reads the columns to see what the server kept after
	 * the statements.
	 */
	@ParameterizedTest
	@MethodSource("servers")
	void altersColumnsThroughTheServersService(Server s) throws Exception {
		createEditorTable(s);
		try (Connection conn = ConnectionUtil.getConnectionByDsName(s.jndiName())) {
			IDBService service = AbstractDBService.getService(conn);
			// Columns are read by position, relying on the order id, qty, note and, after
			// addColumn, price.
			List<TableColumn> old = service.getColumns(conn, s.schema(), "t_editor", false);
			// modifyColumn takes the column as read and the wanted one; keeping the old type name
			// with new remarks changes only the comment, and the check below makes sure NOT NULL
			// survives that.
			service.modifyColumn(conn, s.schema(), "t_editor", old.get(1), column("qty", old.get(1).getTypeName(), 0, 0, true, "件数"));
			service.modifyColumn(conn, s.schema(), "t_editor", old.get(2), column("note", "VARCHAR", 80, 0, true, "备注"));
			// addColumn takes the column before the schema and table, unlike modifyColumn and
			// dropColumn.
			service.addColumn(conn, column("price", "DECIMAL", 12, 2, false, ""), s.schema(), "t_editor");
			List<TableColumn> altered = service.getColumns(conn, s.schema(), "t_editor", false);
			assertTrue(altered.get(1).isNotNull(), "a changed comment keeps NOT NULL");
			assertEquals("件数", altered.get(1).getRemarks());
			assertEquals(80, altered.get(2).getColumnSize());
			assertTrue(altered.get(2).isNotNull());
			assertEquals(12, altered.get(3).getColumnSize());
			assertEquals(2, altered.get(3).getDecimalDigits());

			service.dropColumn(conn, s.schema(), "t_editor", "price", true);
			// After dropping price the table is back to its three columns.
			assertEquals(3, service.getColumns(conn, s.schema(), "t_editor", false).size());
		}
	}

	/**
	 * PostgreSQL only: defines a table with a key column, a NOT NULL column and a unique index,
	 * creates it through createTablesFromDefine and reads the index back.
	 */
	@Test
	void createsTablesFromDefinitionsWithIndexes() throws Exception {
		try (Connection conn = ConnectionUtil.getConnectionByDsName(PG.jndiName()); Statement st = conn.createStatement()) {
			// drop table if exists lets the test start clean whether or not an earlier run left
			// the table.
			st.execute("drop table if exists t_defined");
		}
		CreateTableInfoBean bean = new CreateTableInfoBean("t_defined", "t_defined", null);
		bean.setRemarks("定义的表");
		CreateColumnInfoBean id = definition(column("id", "VARCHAR", 20, 0, false, "编号"));
		// The key flag is set on the bean, since the TableColumn from column() carries none.
		id.setPrimaryKey(true);
		bean.addColumn(id);
		bean.addColumn(definition(column("code", "VARCHAR", 10, 0, true, "代码")));
		CreateIndexInfoBean index = new CreateIndexInfoBean();
		index.setName("idx_t_defined_code");
		index.setType("UNIQUE");
		index.setFields("code");
		bean.addIndex(index);

		List<ResultInfo> results = controller.createTablesFromDefine(List.of(bean));
		// STATUS_ADD marks a created table; the action texts become the failure message.
		assertEquals(TableStatus.STATUS_ADD, results.get(0).getStatus(), results.get(0).getActions().toString());
		Index created = controller.getIndexes(PG.schema(), "t_defined", PG.jndiName()).get("IDX_T_DEFINED_CODE");
		assertEquals("UNIQUE", created.getType());
		assertEquals("code", created.getFields());
	}

	/** the status getColumnChangedInfos gives one column, -1 when it reports none */
	private int status(TableColumn old, CreateColumnInfoBean edited) throws Exception {
		// Compares one column on PostgreSQL with the fourth argument false; an empty change list
		// means no difference and is mapped to -1.
		String pattern = controller.visibleColumnSizePattern(PG.dbType());
		List<ColumnChangedInfo> changes = controller.getColumnChangedInfos(List.of(old), List.of(edited), false, null, pattern, PG.jndiName());
		return changes.isEmpty() ? -1 : changes.get(0).getStatus();
	}

	@Test
	void columnComparisonRules() throws Exception {
		TableColumn name = column("name", "VARCHAR", 20, 0, false, "名称");
		// An untouched definition yields no change entry at all.
		assertEquals(-1, status(name, definition(name)));

		CreateColumnInfoBean renamed = definition(name);
		renamed.setNewColumnName("title");
		assertEquals(TableStatus.STATUS_UPDATE, status(name, renamed));

		CreateColumnInfoBean retyped = definition(name);
		retyped.setTypeName("text");
		assertEquals(TableStatus.STATUS_UPDATE, status(name, retyped));

		CreateColumnInfoBean resized = definition(name);
		resized.setColumnSize(30);
		assertEquals(TableStatus.STATUS_UPDATE, status(name, resized));
		// Size 10 against 11 on INT4 is no change, since the PostgreSQL pattern shows no size for
		// INT4, while the VARCHAR size change above did count.
		TableColumn qty = column("qty", "INT4", 10, 0, false, "数量");
		CreateColumnInfoBean qtyResized = definition(qty);
		qtyResized.setColumnSize(11);
		assertEquals(-1, status(qty, qtyResized), "INT4 shows no size on PostgreSQL");
		// NUMBER with size 22 and no digits against integer counts as equal, even under the
		// PostgreSQL pattern.
		TableColumn number = column("n", "NUMBER", 22, 0, false, "数");
		CreateColumnInfoBean integer = definition(number);
		integer.setTypeName("integer");
		assertEquals(-1, status(number, integer), "Oracle's NUMBER(22) is an INTEGER");

		CreateColumnInfoBean keyed = definition(name);
		keyed.setPrimaryKey(true);
		assertEquals(TableStatus.STATUS_UPDATE, status(name, keyed));
		CreateColumnInfoBean required = definition(name);
		required.setNotNull(true);
		assertEquals(TableStatus.STATUS_UPDATE, status(name, required));
		// For a key column, differing NOT NULL and remarks are both ignored, so keyRequired yields
		// no entry.
		TableColumn key = column("id", "VARCHAR", 20, 0, false, "编号");
		key.setPrimaryKey(true);
		CreateColumnInfoBean keyRequired = definition(key);
		keyRequired.setNotNull(true);
		keyRequired.setRemarks("主键");
		assertEquals(-1, status(key, keyRequired), "a key's not null and remarks are not compared");
		// On an ordinary column a unique change and a remarks change each count.
		CreateColumnInfoBean unique = definition(name);
		unique.setUnique(true);
		assertEquals(TableStatus.STATUS_UPDATE, status(name, unique));
		CreateColumnInfoBean remarked = definition(name);
		remarked.setRemarks("标题");
		assertEquals(TableStatus.STATUS_UPDATE, status(name, remarked), "PostgreSQL keeps remarks");
	}

	@Test
	void displayTextOfChangesAndSizes() {
		String pattern = controller.visibleColumnSizePattern(PG.dbType());
		assertEquals("a->b", BeanUtil.getChangeDisp("a", "b"));
		// Texts that differ only in case and a trailing space count as equal, and then only the
		// old text is shown.
		assertEquals("Abc", BeanUtil.getChangeDisp("Abc", "ABC "));

		TableColumn old = column("name", "VARCHAR", 20, 0, false, "名称");
		CreateColumnInfoBean edited = definition(old);
		edited.setColumnSize(30);
		edited.setPrimaryKey(true);
		edited.setUnique(true);
		// Size, key and unique changes take the old->new form; NOT NULL, false on both sides,
		// stays null.
		ColumnDisp changed = BeanUtil.convertToColumnDispFromColumnChangeInfo(new ColumnChangedInfo(old, edited), pattern);
		assertEquals("name", changed.getColumnName());
		assertEquals("VARCHAR(20)->VARCHAR(30)", changed.getType());
		assertEquals("false->true", changed.getIsPrimaryKey());
		assertEquals(null, changed.getNotNull());
		assertEquals("false->true", changed.getUnique());

		// A null edited side is a dropped column, shown from the old column alone; NUMBER(22) with
		// no digits displays as INTEGER and the unset key flag as false.
		ColumnDisp dropped = BeanUtil.convertToColumnDispFromColumnChangeInfo(new ColumnChangedInfo(column("n", "NUMBER", 22, 0, false, ""), null), pattern);
		assertEquals("INTEGER", dropped.getType());
		assertEquals("false", dropped.getIsPrimaryKey());

		// A bare definition upper-cases the type and shows its size and digits; NOT NULL reads
		// true, an unset key flag an empty string, and integer hides its size 10 on the next line.
		ColumnDisp defined = BeanUtil.convertToColumnDispFromCrateColumnInfoBean(definition(column("price", "decimal", 12, 2, true, "")), pattern);
		assertEquals("DECIMAL(12,2)", defined.getType());
		assertEquals("true", defined.getNotNull());
		assertEquals("", defined.getIsPrimaryKey());
		assertEquals("INTEGER", BeanUtil.convertToColumnDispFromCrateColumnInfoBean(definition(column("qty", "integer", 10, 0, false, "")), pattern).getType());
	}
}
