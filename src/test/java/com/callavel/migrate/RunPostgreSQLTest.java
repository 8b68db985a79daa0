/*
 * Each test gets a new home copy, kept in home so it can edit the models, and no model tables,
 * then deploys through Run: one checks each loaded column type, one edits the product model and
 * deploys again, and one breaks the category model so construction itself fails.
 */
package com.callavel.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Deploys the shipped models with Run into the PostgreSQL of dbconfig.json.
 */
class RunPostgreSQLTest {
	private Path home;

	/**
	 * Runs before every test, so model edits made in one test never reach another.
	 */
	@BeforeEach
	void freshHomeAndTables() throws Exception {
		home = DeployTestSupport.copyShippedHome();
		try (Connection conn = DeployTestSupport.connect()) {
			DeployTestSupport.dropModelTables(conn);
		}
	}

	@Test
	void deployCreatesTablesAndLoadsRowsOfEachType() throws Exception {
		new Run().execute();
		try (Connection conn = DeployTestSupport.connect(); Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery("select * from __product__ order by id");
			assertTrue(rs.next());
			assertEquals("p1", rs.getString("id"));
			assertEquals("螺丝", rs.getString("name"));
			assertEquals(1200, rs.getInt("stock"));
			assertEquals(9000000001L, rs.getLong("serial"));
			assertEquals(0, new BigDecimal("12.5").compareTo(rs.getBigDecimal("price")));
			assertEquals(0.25, rs.getDouble("weight"));
			// The first row's timestamp keeps its .5 seconds.
			assertEquals("2024-03-05 08:30:15.5", rs.getTimestamp("created").toString());
			assertEquals("2024-03-01", rs.getDate("release_date").toString());
			assertEquals("09:00:00", rs.getTime("open_time").toString());
			assertTrue(rs.next());
			assertEquals("2024-03-06 17:45:00.0", rs.getTimestamp("created").toString());
			// Read as a string because java.sql.Time.toString shows no fraction, and this time has
			// .25 seconds.
			assertEquals("13:30:00.25", rs.getString("open_time"));
			rs = st.executeQuery("select parent_id from __category__ where id = 'c2'");
			assertTrue(rs.next());
			assertEquals("c1", rs.getString(1));
		}
	}

	@Test
	void redeployAfterANewPropertyKeepsRowsAddsTheColumnAndLeavesABackup() throws Exception {
		new Run().execute();
		try (Connection conn = DeployTestSupport.connect(); Statement st = conn.createStatement()) {
			// A row added between deploys, with only id, name and stock, shows that the redeploy
			// keeps existing rows.
			st.executeUpdate("insert into __product__ (id, name, stock) values ('p3', '垫圈', 7)");
		}
		Path model = home.resolve("model/service/product.data.m");
		// Inserts a color property just before the closing class tag of the product model.
		Files.writeString(model, Files.readString(model).replace("</class>",
				"<property name=\"color\" dataType=\"String\" length=\"10\"><label>颜色</label></property></class>"));

		new Run().execute();
		try (Connection conn = DeployTestSupport.connect(); Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery("select id, stock, color from __product__ order by id");
			assertTrue(rs.next());
			assertEquals("p1", rs.getString("id"));
			assertTrue(rs.next());
			// p1, then the second shipped row, then p3 with its stock intact and the new color
			// column null.
			assertTrue(rs.next());
			assertEquals("p3", rs.getString("id"));
			assertEquals(7, rs.getInt("stock"));
			assertEquals(null, rs.getString("color"));
			// The table as it was before the redeploy remains as __product___BACK_1 with all three
			// rows.
			rs = st.executeQuery("select count(*) from __product___BACK_1");
			rs.next();
			assertEquals(3, rs.getInt(1));
		}
	}

	@Test
	void treeModelWithoutParentColumnStopsTheDeploy() throws Exception {
		Files.writeString(home.resolve("model/service/category.data.m"),
				"<model><class isTree=\"true\"><property name=\"id\" dataType=\"String\" primary=\"true\"/></class></model>");
		// The constructor alone throws, so the tree model is checked before execute; the message
		// must name the missing tree parent column definition.
		RuntimeException e = assertThrows(RuntimeException.class, Run::new);
		assertTrue(e.getMessage().contains("缺少树父列属性定义"), e.getMessage());
	}
}
