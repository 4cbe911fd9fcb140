/*
 * Drives the table manager against real databases on routes main, r2 and sys, and checks the
 * results over plain JDBC rather than through the library. create runs an original table's DDL,
 * registers the table sharded by fk with an optional map from index to route, and builds its
 * prototype. The tests then insert through XDB, which creates shards, and compare tables with
 * structure, exists and count. Each test first drops tables left by an earlier run, because the
 * names are fixed.
 */
package kd.bos.xdb.tablemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import caller.standin.Databases;
import caller.standin.Routes;
import kd.bos.xdb.DbTest;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.config.ShardingIndexRoute;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;

/**
 * Physical tables of a sharded table: prototype and snapshot from the original, shards from the
 * prototype on their route, aliases of long names, listing of the existing shards. Rows are sharded
 * by fk over 3 tables (fk % 3).
 */
public class TableManagerTest extends DbTest {

	/**
	 * indexRoutes maps a shard index to the route that holds it, e.g. {1=r2}; the tests pass null
	 * when every shard stays on main.
	 */
	private XDB create(String t, Map<Long, String> indexRoutes, String... ddl) throws Exception {
		XDB xdb = XDB.get();
		for (String sql : ddl) {
			xdb.execute(sql);
		}
		// The DDL is committed before the prototype and snapshot are copied from the table.
		holder.commit();
		ShardingConfigOptions options = new ShardingConfigOptions();
		options.setDbRouteKey("main");
		options.setIndexRoute(new ShardingIndexRoute("main", indexRoutes));
		XDBConfig.getShardingConfigProvider().addConfig(new MainTableConfig(t, t, t, "fid", new String[] { "fk" },
				new HashModStrategy(3), options, false, true));
		XDBConfig.getTableManager().createPrototypeTable(t);
		return xdb;
	}

	/** Columns, primary key columns and the other indexes (columns, uniqueness) of a table, by plain JDBC. */
	private static String structure(String route, String table) throws Exception {
		try (Connection con = Routes.open(route)) {
			DatabaseMetaData md = con.getMetaData();
			String cat = con.getCatalog(), sch = con.getSchema();
			List<String> cols = new ArrayList<>();
			try (ResultSet rs = md.getColumns(cat, sch, table, null)) {
				while (rs.next()) {
					// Each column is written as name TYPE(size), with " not null" when it forbids
					// nulls.
					cols.add(rs.getString("COLUMN_NAME") + ' ' + rs.getString("TYPE_NAME") + '(' + rs.getInt("COLUMN_SIZE")
							+ ")" + (rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? " not null" : ""));
				}
			}
			// KEY_SEQ orders the key columns as declared, so PRIMARY KEY (fb, fid) reads as [fb,
			// fid].
			Map<Integer, String> pk = new TreeMap<>();
			// On MySQL the key shows up as an index named PRIMARY, and on PostgreSQL under its
			// PK_NAME. Either way the key is kept out of the index list below.
			String pkName = "PRIMARY";
			try (ResultSet rs = md.getPrimaryKeys(cat, sch, table)) {
				while (rs.next()) {
					pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
					pkName = Routes.isPostgreSQL() ? rs.getString("PK_NAME") : pkName;
				}
			}
			Map<String, List<String>> idx = new TreeMap<>();
			try (ResultSet rs = md.getIndexInfo(cat, sch, table, false, false)) {
				while (rs.next()) {
					// Rows with a null INDEX_NAME, such as table statistics rows, are skipped.
					if (rs.getString("INDEX_NAME") != null && !rs.getString("INDEX_NAME").equals(pkName)) {
						idx.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new ArrayList<>())
								.add((rs.getBoolean("NON_UNIQUE") ? "" : "unique ") + rs.getString("COLUMN_NAME"));
					}
				}
			}
			List<String> indexes = new ArrayList<>();
			for (List<String> c : idx.values()) {
				indexes.add(c.toString());
			}
			// Only the sorted column lists are kept, not the index names, so a copy whose indexes
			// are named differently still compares equal.
			Collections.sort(indexes);
			return cols + " pk" + pk.values() + " idx" + indexes;
		}
	}

	private static boolean exists(String route, String table) throws Exception {
		// The name is a LIKE pattern in the current catalog and schema; any matching row counts as
		// existing.
		try (Connection con = Routes.open(route); ResultSet rs = con.getMetaData().getTables(con.getCatalog(), con.getSchema(), table, null)) {
			return rs.next();
		}
	}

	private static long count(String route, String sql) throws Exception {
		// The first column of the first row is cast to Long, so the SQL must return one BIGINT
		// value such as COUNT(*).
		return (Long) rows(route, sql).get(0).get(0);
	}

	@Test
	public void prototypeSnapshotAndNewShardCopyColumnsCompositeKeyAndIndexes() throws Exception {
		String t = "t_tm_struct";
		Databases.dropTables("main", t);
		XDB xdb = create(t, null, "CREATE TABLE t_tm_struct (fid BIGINT NOT NULL, fb VARCHAR(10) NOT NULL,"
				+ " fk BIGINT NOT NULL, fname VARCHAR(20), famount DECIMAL(19,2), PRIMARY KEY (fb, fid))",
				"CREATE INDEX idx_tm_struct_k ON t_tm_struct (fk, fname)", "CREATE UNIQUE INDEX idx_tm_struct_n ON t_tm_struct (fname)");
		// original is the reference that the snapshot and prototype must match in columns, key and
		// indexes.
		String original = structure("main", t);
		assertTrue(original, original.contains("pk[fb, fid] idx[[fk, fname], [unique fname]]"));
		assertEquals(original, structure("main", "t_tm_struct$orisnap"));
		assertEquals(original, structure("main", "t_tm_struct$proto"));
		// created once: a second call finds both tables
		XDBConfig.getTableManager().createPrototypeTable(t);

		// Counts the log entries on sys for the creation of shard 1. Only PostgreSQL runs check
		// them; elsewhere logs stays 0.
		String shardLog = "SELECT COUNT(*) FROM t_cbs_shard_log WHERE foperationlog LIKE '%] CreateShardingTableSucceed, shardingTable:t_tm_struct$1,%'";
		long logs = Routes.isPostgreSQL() ? count("sys", shardLog) : 0;
		// fk 1 gives 1 % 3 = 1, so this insert creates t_tm_struct$1 from the prototype and the
		// row lands there.
		assertEquals(1, xdb.update("INSERT INTO t_tm_struct (fid, fb, fk, fname) VALUES (?, ?, ?, ?)", 1, "b", 1, "n1"));
		holder.commit();
		assertEquals(Arrays.asList(Arrays.asList(1L, "n1")), rows("main", "SELECT fid, fname FROM t_tm_struct$1"));
		// The new shard copies the prototype, so it also has the composite key and both indexes.
		assertEquals(structure("main", "t_tm_struct$proto"), structure("main", "t_tm_struct$1"));
		if (Routes.isPostgreSQL()) {
			assertEquals(logs + 1, count("sys", shardLog));
		}

		// a PK table is created upper-cased, and its key is added to it
		MetaFactory.getMeta().createPKTable("main", PkTypeEnum.LONG, "t_tm_struct_pk");
		// The name to look up differs by database: upper case on MySQL, lower case on PostgreSQL.
		String pkTable = Routes.isPostgreSQL() ? "t_tm_struct_pk" : "T_TM_STRUCT_PK";
		// The only key column is fid and there are no other indexes. The text is lowercased so
		// that type names compare the same on both databases.
		assertTrue(structure("main", pkTable).toLowerCase().endsWith(" pk[fid] idx[]"));

		// the key renamed on r2 is r2's own (fid), not main's (fb, fid)
		Databases.dropTables("r2", t);
		// r2 gets its own table of the same name, with a key on fid alone named pk_tm_r2.
		try (Connection con = Routes.open("r2"); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE t_tm_struct (fid BIGINT NOT NULL, fb VARCHAR(10) NOT NULL, CONSTRAINT pk_tm_r2 PRIMARY KEY (fid))");
		}
		// MySQL names every primary key PRIMARY, so that is the old name there.
		MetaFactory.getMeta().renamePK("r2", t, Routes.isPostgreSQL() ? "pk_tm_r2" : "PRIMARY", "pk_tm_r2_new");
		assertTrue(structure("r2", t), structure("r2", t).endsWith(" pk[fid] idx[]"));
		if (Routes.isPostgreSQL()) { // a sequence default keeps its cast inside the call when its column is added
			xdb.execute("CREATE TABLE t_tm_struct_seq (fseq BIGSERIAL NOT NULL)");
			holder.commit();
			Column seq = MetaFactory.getMeta().queryColumns("main", "t_tm_struct_seq").get(0);
			// A copy of the serial column is added under a new name. The insert then fills fseq2
			// from its sequence with 1, while fseq takes the explicit 7.
			seq.setColumnName("fseq2");
			MetaFactory.getMeta().addColumn("main", "t_tm_struct_seq", seq);
			xdb.execute("INSERT INTO t_tm_struct_seq (fseq) VALUES (7)");
			holder.commit();
			assertEquals(Arrays.asList(Arrays.asList(7L, 1L)), rows("main", "SELECT fseq, fseq2 FROM t_tm_struct_seq"));
		}
	}

	@Test
	public void shardsOfAnotherRouteAreCreatedThereAndListedInIndexOrder() throws Exception {
		String t = "t_tm_route";
		Databases.dropTables("main", t);
		Databases.dropTables("r2", t);
		// Shard index 1 is placed on r2; the other indexes stay on main.
		XDB xdb = create(t, Collections.singletonMap(1L, "r2"),
				"CREATE TABLE t_tm_route (fid BIGINT NOT NULL PRIMARY KEY, fk BIGINT NOT NULL, fname VARCHAR(20))");
		// r2 is an archive route: writes there need xdb.archive.writeable, read once at start
		Field writeable = XDBConfig.class.getDeclaredField("enableArchiveWriteable");
		// The private static flag is set by reflection and reset in finally, so later tests run
		// with it off again.
		writeable.setAccessible(true);
		writeable.set(null, true);
		try {
			// fk 1, 2 and 3 go to shards 1, 2 and 0, so only row 1 is written on r2.
			for (int i = 1; i <= 3; i++) {
				xdb.update("INSERT INTO t_tm_route (fid, fk, fname) VALUES (?, ?, ?)", i, i, "n" + i);
			}
			holder.commit();
		} finally {
			writeable.set(null, false);
		}

		assertEquals(Arrays.asList(Arrays.asList(1L, "n1")), rows("r2", "SELECT fid, fname FROM t_tm_route$1"));
		// The shard on r2 is built from main's prototype.
		assertEquals(structure("main", "t_tm_route$proto"), structure("r2", "t_tm_route$1"));
		assertEquals(Arrays.asList(Arrays.asList(3L)), rows("main", "SELECT fid FROM t_tm_route$0"));
		// Shard 1 exists only on r2.
		assertFalse(exists("main", "t_tm_route$1"));

		// listed by index (10 after 2), from the cache a creation updates and from the catalogs of both routes
		XDBConfig.getTableManager().createShardingTable(t, 10);
		// Suffixes are ordered as numbers, so 10 comes after 2.
		String[] shards = { "t_tm_route$0", "t_tm_route$1", "t_tm_route$2", "t_tm_route$10" };
		assertArrayEquals(shards, xdb.getExistShardingTables(t));
		// Once the cache is cleared, the list is read back from the catalogs and must be the same.
		XDBConfig.getTableManager().clearCahce(t);
		assertArrayEquals(shards, xdb.getExistShardingTables(t));
		assertTrue(xdb.existTable("t_tm_route$1") && xdb.existTable("t_tm_route$proto"));
		// fk % 3 yields only 0 to 2, and 10 was created explicitly, so no shard 3 exists.
		assertFalse(xdb.existTable("t_tm_route$3"));
		// A query on the logical table reads every shard on both routes.
		assertEquals(Arrays.asList(Arrays.asList(1L), Arrays.asList(2L), Arrays.asList(3L)),
				rows(xdb.query("SELECT fid FROM t_tm_route ORDER BY fid")));
	}

	@Test
	public void longTableNameGetsAStoredAliasAndRoundTrips() throws Exception {
		String t = "t_tm_a_quite_long_table_name";
		String aliasSql = "SELECT falias_name FROM t_cbs_shard_name_map WHERE ftype = '0' AND foriginal_name = '" + t + "'";
		Databases.dropTables("main", t);
		// Aliased shards of earlier runs are dropped by their alias prefix, since dropping by the
		// long name does not reach them.
		for (List<Object> old : rows("sys", aliasSql)) {
			Databases.dropTables("main", old.get(0) + "$");
		}
		XDB xdb = create(t, null, "CREATE TABLE " + t + " (fid BIGINT NOT NULL PRIMARY KEY, fk BIGINT NOT NULL, fname VARCHAR(20))");
		xdb.update("INSERT INTO " + t + " (fid, fk, fname) VALUES (?, ?, ?)", 2, 2, "n2");
		holder.commit();

		List<List<Object>> alias = rows("sys", aliasSql);
		// Exactly one alias is stored for the long name.
		assertEquals(1, alias.size());
		String a = (String) alias.get(0).get(0);
		assertTrue(a, a.startsWith("xdb_"));
		// fk 2 goes to shard 2, and the physical table carries the alias, not the long name.
		assertEquals(Arrays.asList(Arrays.asList(2L)), rows("main", "SELECT fid FROM " + a + "$2"));
		// The listing gives the aliased names, and only shard 2 exists.
		assertArrayEquals(new String[] { a + "$2" }, xdb.getExistShardingTables(t));
		// Queries written with the long name still reach the row through the alias.
		assertEquals(Arrays.asList(Arrays.asList(2L, "n2")), rows(xdb.query("SELECT fid, fname FROM " + t + " WHERE fk = ?", 2)));
	}

	@Test
	public void prototypeGetsAnIndexOnTheShardingFieldThatARebuiltOriginalDropsAgain() throws Exception {
		String t = "t_tm_rebuild";
		Databases.dropTables("main", t);
		create(t, null, "CREATE TABLE t_tm_rebuild (fid BIGINT NOT NULL PRIMARY KEY, fk BIGINT NOT NULL, fname VARCHAR(20))");
		String original = structure("main", t);
		// The prototype gains an index on fk that the original does not have.
		assertTrue(structure("main", "t_tm_rebuild$proto"), structure("main", "t_tm_rebuild$proto").endsWith(" idx[[fk]]"));
		try (Connection con = Routes.open("main"); Statement st = con.createStatement()) {
			// The original is dropped over plain JDBC, outside the library.
			st.execute("DROP TABLE t_tm_rebuild");
		}
		// createOriginalTable returns the name of the rebuilt table. That table matches the
		// original from before the drop and lacks the prototype's fk index.
		assertEquals(t, XDBConfig.getTableManager().createOriginalTable(t, false));
		assertEquals(original, structure("main", t));
	}

	@Test
	public void facadeWithAKeyStandsForATemptableThatCloseDrops() throws Exception {
		Databases.dropTables("main", "t_tm_facade");
		XDB xdb = XDB.get();
		xdb.execute("CREATE TABLE t_tm_facade (fid BIGINT NOT NULL PRIMARY KEY, fname VARCHAR(20))");
		xdb.execute("CREATE INDEX idx_tm_facade_name ON t_tm_facade (fname)");
		holder.commit();
		String tmp;
		try (TemptableFacadeContext ctx = TemptableFacadeContexts.create("t_tm_facade")) {
			// Inside the context, writes to t_tm_facade go to the temp table that the facade
			// stands for.
			xdb.update("INSERT INTO t_tm_facade (fid, fname) VALUES (?, ?)", 1, "a");
			holder.commit();
			// The temp table for this route and table holds the row committed inside the context.
			tmp = ctx.getTemptable("main", "t_tm_facade", null);
			assertEquals(Arrays.asList(Arrays.asList(1L, "a")), rows("main", "SELECT fid, fname FROM " + tmp));
			// The temp table has the same columns, key and indexes as t_tm_facade.
			assertEquals(structure("main", "t_tm_facade"), structure("main", tmp));
		}
		// Closing the context dropped the temp table, and the original never received the row.
		assertFalse(exists("main", tmp));
		assertEquals(Collections.emptyList(), rows("main", "SELECT fid FROM t_tm_facade"));
	}
}
