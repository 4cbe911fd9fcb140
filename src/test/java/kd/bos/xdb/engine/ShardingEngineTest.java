/*
 * Checks statement-level engine paths on tables sharded by fk % 3: KSQL IF/EXEC forms expanded to
 * every table, the no-sharding hint, the SQL cache dropping stale entries, UNION branches sharded
 * apart and merged, and unsupported statements run unsharded. The table helper creates a table,
 * may shard it, inserts rows with fk = fid and commits. The tables helper renders each extracted
 * SQLInfo as its shard table, or - when it is not sharded.
 */
package kd.bos.xdb.engine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

import caller.standin.Databases;
import caller.standin.Routes;
import kd.bos.xdb.DbTest;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

/** Statement-level paths of the engine: KSQL forms, hints, the SQL cache, unions, unsupported statements. */
public class ShardingEngineTest extends DbTest {

	private final XDB xdb = XDB.get();

	/** Creates t (fid, fk, fname) with rows (i, i), and, if asked, shards it by fk % 3. */
	private void table(String t, boolean shard, int... fids) throws Exception {
		Databases.dropTables("main", t);
		xdb.execute("CREATE TABLE " + t + " (fid BIGINT NOT NULL PRIMARY KEY, fk BIGINT NOT NULL, fname VARCHAR(20))");
		holder.commit();
		if (shard) {
			// The config is added before the inserts, so the rows go to shard tables.
			addConfig(t);
		}
		for (int i : fids) {
			xdb.update("INSERT INTO " + t + " (fid, fk, fname) VALUES (?, ?, ?)", i, i, "n" + i);
		}
		holder.commit();
	}

	private static void addConfig(String t) throws Exception {
		ShardingConfigOptions options = new ShardingConfigOptions();
		options.setDbRouteKey("main");
		XDBConfig.getShardingConfigProvider().addConfig(
				new MainTableConfig(t, t, t, "fid", new String[] { "fk" }, new HashModStrategy(3), options, false, true));
		XDBConfig.getTableManager().createPrototypeTable(t);
	}

	private static String tables(List<SQLInfo> sis) {
		StringBuilder sb = new StringBuilder();
		for (SQLInfo si : sis) {
			sb.append(si.isShardingSQL() ? si.getShardingTable() : "-").append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void ksqlIfExistsAndExecReachEveryShardAndRefuseShardingFieldChanges() throws Exception {
		table("t_s_ksql", true, 1, 2, 3);
		List<SQLInfo> sis = xdb.extractSQLs("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_S_KSQL'"
				+ " AND KSQL_COL_NAME = 'FQTY') ALTER TABLE t_s_ksql ADD fqty INT");
		// The DDL reaches the three shards plus the $proto and $orisnap tables, five statements in
		// all.
		assertEquals("t_s_ksql$0 t_s_ksql$1 t_s_ksql$2 t_s_ksql$proto t_s_ksql$orisnap", tables(sis));
		// the guard's table-name value names the shard it guards
		assertEquals(asList("t_s_ksql$1", "FQTY"), asList(sis.get(1).getParams()));
		// Backticks and double quotes are stripped first, so the check does not depend on how
		// identifiers are quoted.
		assertTrue(sis.get(1).getSql(), sis.get(1).getSql().replaceAll("[`\"]", "").contains("ALTER TABLE t_s_ksql$1"));
		sis = xdb.extractSQLs("EXEC p_AlterColumn 't_s_ksql', 'fname', 'VARCHAR(40)'");
		assertEquals(5, sis.size());
		assertTrue(sis.get(0).getSql(), sis.get(0).getSql().contains("'t_s_ksql$0'"));
		if (Routes.isPostgreSQL()) { // the caller's KSQL layer runs them; the second IF finds fqty there
			// Runs twice; the second guard finds fqty and skips the ALTER.
			for (int i = 0; i < 2; i++) {
				xdb.execute("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_s_ksql'"
						+ " AND KSQL_COL_NAME = 'fqty') ALTER TABLE t_s_ksql ADD fqty INT");
			}
			xdb.execute("EXEC p_AlterColumn 't_s_ksql', 'fname', 'VARCHAR(40)'");
			holder.commit();
			List<List<Object>> expected = new ArrayList<>();
			// This order matches the ORDER BY 1, 2 on table names, since orisnap sorts before
			// proto.
			for (String t : new String[] { "0", "1", "2", "orisnap", "proto" }) {
				expected.add(asList("t_s_ksql$" + t, "fname", 40L));
				// fqty is INT, so it has no character length.
				expected.add(asList("t_s_ksql$" + t, "fqty", null));
			}
			assertEquals(expected, rows("main", "SELECT table_name, column_name, character_maximum_length FROM information_schema.columns"
					+ " WHERE table_name LIKE 't_s_ksql$%' AND column_name IN ('fname', 'fqty') ORDER BY 1, 2"));
		}
		// Changing the sharding field fk or dropping the sharded table must fail at extraction;
		// either exception type counts.
		for (String refused : new String[] { "EXEC p_AlterColumn 't_s_ksql', 'fk', 'INT'",
				"IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_S_KSQL') DROP TABLE t_s_ksql" }) {
			try {
				xdb.extractSQLs(refused);
				fail(refused);
			} catch (SQLException | RuntimeException expected) {
			}
		}
	}

	@Test
	public void noShardingHintReachesTheOriginalTable() throws Exception {
		Assume.assumeTrue(Routes.isPostgreSQL()); // the hint is read in KSQL mode only
		table("t_s_nsh", true, 1, 2);
		assertEquals(asList(asList(2L)), rows(xdb.query("SELECT COUNT(*) FROM t_s_nsh")));
		// The hint sends the count to the original table, which holds no rows because the inserts
		// went to shards.
		assertEquals(asList(asList(0L)), rows(xdb.query("/*XDB:NO_SHARDING*/SELECT COUNT(*) FROM t_s_nsh")));
	}

	@Test
	public void sqlCacheRemembersNonShardingSQLUntilTheConfigsChange() throws Exception {
		table("t_s_cache", false, 1, 2);
		String sql = "SELECT fid FROM t_s_cache WHERE fk = ?";
		assertEquals("-", tables(xdb.extractSQLs(sql, 1)));
		assertEquals("-", tables(xdb.extractSQLs(sql, 1)));
		// The cache has stored the SQL as not sharding for route main.
		assertTrue(ShardingEngineFactory.getShardingSQLCache().isNonSharding(
				ShardingEngineFactory.getShardingSQLCache().get("main", sql)));
		addConfig("t_s_cache");
		xdb.update("INSERT INTO t_s_cache (fid, fk, fname) VALUES (?, ?, ?)", 4, 4, "n4");
		holder.commit();
		// After the config is added, the same SQL text is sharded; 1 % 3 and 4 % 3 both give $1.
		assertEquals("t_s_cache$1", tables(xdb.extractSQLs(sql, 1)));
		assertEquals("t_s_cache$1", tables(xdb.extractSQLs(sql, 4)));
	}

	@Test
	public void unionBranchesShardSeparatelyAndMerge() throws Exception {
		table("t_s_uni", true, 1, 2, 3, 4);
		String sql = "SELECT fid FROM t_s_uni WHERE fk = ? UNION ALL SELECT fid FROM t_s_uni WHERE fk IN (?, ?) ORDER BY fid DESC";
		// Each branch is sharded on its own: fk 1 gives $1, while fk 4 and fk 2 give $1 and $2.
		assertEquals("t_s_uni$1 t_s_uni$1 t_s_uni$2", tables(xdb.extractSQLs(sql, 1, 4, 2)));
		// Branch one returns 1, branch two returns 1 and 4; UNION ALL keeps the duplicate and
		// orders descending.
		assertEquals(asList(asList(4L), asList(1L), asList(1L)), rows(xdb.query(sql, 1, 1, 4)));
		// Plain UNION removes the duplicate 1.
		assertEquals(asList(asList(1L), asList(4L)), rows(xdb.query(
				"SELECT fid FROM t_s_uni WHERE fk = ? UNION SELECT fid FROM t_s_uni WHERE fk IN (?, ?) ORDER BY fid", 1, 1, 4)));
	}

	@Test
	public void unsupportedStatementOnAShardedTableRunsUnsharded() throws Exception {
		table("t_s_rep", true, 1);
		String sql = "REPLACE INTO t_s_rep (fid, fk, fname) VALUES (?, ?, ?)";
		List<SQLInfo> sis = xdb.extractSQLs(sql, 1, 1, "r");
		assertEquals(1, sis.size());
		assertFalse(sis.get(0).isShardingSQL());
		// The statement passes through as a single unsharded SQL ending with the original text.
		assertTrue(sis.get(0).getSql(), sis.get(0).getSql().endsWith(sql));
		if (!Routes.isPostgreSQL()) {
			assertEquals(1, xdb.update(sql, 1, 1, "r")); // on the original table, not on t_s_rep$1
			holder.commit();
			assertEquals(asList(asList(1L, "r")), rows("main", "SELECT fid, fname FROM t_s_rep"));
		}
	}
}
