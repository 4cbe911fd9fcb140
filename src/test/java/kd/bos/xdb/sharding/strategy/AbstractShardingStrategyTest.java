/*
 * Checks which physical tables each statement is routed to under the sharding strategies, by
 * listing the table names in the per-shard SQL from extractSQLs. shard makes a main table sharded
 * by fk, with a child table keyed by fid, and inserts fk 1 and fk 2, so under HashModStrategy(3)
 * only $1 and $2 hold rows. The tests cover conditions, hints, joins, refused inserts and a map
 * strategy that gains keys under prepareShardingIndex.
 */
package kd.bos.xdb.sharding.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import caller.standin.Databases;
import kd.bos.xdb.DbTest;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;

/** Routing rules of shardingGroups, seen in the per-shard SQL of extractSQLs (fk % 3 picks the shard). */
public class AbstractShardingStrategyTest extends DbTest {

	/**
	 * Matches physical names such as t_m_rt$1 in the lowercased SQL; logical names without $ are
	 * not matched.
	 */
	private static final Pattern TABLE = Pattern.compile("t_m_\\w+\\$\\w+");

	/** Main table sharded by fk (and its entry table), rows fk = 1, 2: with fk % 3 only $1 and $2 exist. */
	private MainTableConfig shard(String table, ShardingStrategy strategy, boolean indexPK) throws Exception {
		Databases.dropTables("main", table);
		XDB xdb = XDB.get();
		xdb.execute("CREATE TABLE " + table + " (fid BIGINT NOT NULL PRIMARY KEY, fk BIGINT, fname VARCHAR(20))");
		xdb.execute("CREATE TABLE " + table + "_e (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT)");
		holder.commit();
		ShardingConfigOptions o = new ShardingConfigOptions();
		o.setDbRouteKey("main");
		MainTableConfig main = new MainTableConfig(table, table, table, "fid", new String[] { "fk" },
				strategy, o, indexPK, true);
		XDBConfig.getShardingConfigProvider().addConfigs(main,
				new ChildrenTableConfig(main, table + "_e", "fentryid", "fid", true));
		XDBConfig.getTableManager().createPrototypeTable(table);
		XDBConfig.getTableManager().createPrototypeTable(table + "_e");
		// Creates the $pk table only when the main config indexes primary keys.
		if (indexPK) {
			Databases.createPKTable("main", table, "BIGINT");
		}
		for (int i = 1; i <= 2; i++) {
			xdb.update("INSERT INTO " + table + " (fid, fk, fname) VALUES (?, ?, ?)", i, i, "n" + i);
		}
		holder.commit();
		return main;
	}

	/** Physical tables per SQL, e.g. [[t_m_x$1], [t_m_x$2]] */
	private static String routed(String sql, Object... params) throws Exception {
		List<List<String>> ret = new ArrayList<>();
		for (SQLInfo si : XDB.get().extractSQLs(sql, params)) {
			List<String> ts = new ArrayList<>();
			for (Matcher m = TABLE.matcher(si.getSql().toLowerCase()); m.find();) {
				ts.add(m.group());
			}
			ret.add(ts);
		}
		return ret.toString();
	}

	@Test
	public void conditionsNarrowToShardsElseAllExistingShards() throws Exception {
		shard("t_m_rt", new HashModStrategy(3), false);
		// 4 % 3 = 1, so only $1.
		assertEquals("[[t_m_rt$1]]", routed("SELECT fid FROM t_m_rt WHERE fk = ?", 4));
		// the LIMIT's parameters follow the condition's: fk is 4, not 5
		assertEquals("[[t_m_rt$1]]", routed("SELECT fid FROM t_m_rt WHERE fk = ? ORDER BY fid LIMIT ?", 4, 5));
		// $0 (fk 3) does not exist and is left out
		assertEquals("[[t_m_rt$1], [t_m_rt$2]]", routed("SELECT fid FROM t_m_rt WHERE fk IN (?, ?, ?)", 1, 2, 3));
		// A range on fk cannot pick a shard, so every existing shard is used.
		assertEquals("[[t_m_rt$1], [t_m_rt$2]]", routed("SELECT fid FROM t_m_rt WHERE fk > ?", 1));
		// fid is not the sharding field, so both shards are updated.
		assertEquals("[[t_m_rt$1], [t_m_rt$2]]", routed("UPDATE t_m_rt SET fname = ? WHERE fid = ?", "z", 1));
		// 1 = 2 can never hold, so only the prototype table is queried.
		assertEquals("[[t_m_rt$proto]]", routed("SELECT fid FROM t_m_rt WHERE fk = ? AND 1 = 2", 1));
		assertEquals("[[t_m_rt$1], [t_m_rt$2]]", routed("SELECT fid FROM t_m_rt WHERE 1 <= 1"));
		// a literal IN list takes no parameter: fk is 4
		assertEquals("[[t_m_rt$1]]", routed("SELECT fid FROM t_m_rt WHERE UPPER(fname) IN ('N1', 'N4') AND fk = ?", 4));
		try {
			// fk is missing, so no shard can be chosen and update throws.
			XDB.get().update("INSERT INTO t_m_rt (fid, fname) VALUES (?, ?)", 9, "no fk");
			fail("an insert without the sharding field has no shard");
		} catch (Exception expected) {
		}
	}

	@Test
	public void hintsAndJoinsCarryTheShardToUnconditionedAndChildTables() throws Exception {
		shard("t_m_rh", new HashModStrategy(3), false);
		// The hint supplies fk = 4 ($1) to a query with no fk condition and to the child insert.
		try (ShardingHintContext h = ShardingHintContext.createAndSet("t_m_rh", new HintCondition("fk", FilterType.eq, 4))) {
			assertEquals("[[t_m_rh$1]]", routed("SELECT fid FROM t_m_rh WHERE fname = ?", "a"));
			XDB.get().update("INSERT INTO t_m_rh_e (fentryid, fid) VALUES (?, ?)", 10, 1);
		}
		holder.commit();
		assertEquals("[[10]]", rows("main", "SELECT fentryid FROM t_m_rh_e$1").toString());
		// the entry table, written first, follows the main table's shard through the join
		assertEquals("[[t_m_rh_e$1, t_m_rh$1]]",
				routed("SELECT e.fentryid FROM t_m_rh_e e JOIN t_m_rh m ON e.fid = m.fid WHERE m.fk = ?", 4));
		// The child row of fid 1 is found in $1, its main row's shard.
		assertEquals("[[t_m_rh_e$1]]", routed("SELECT fentryid FROM t_m_rh_e WHERE fid = ?", 1));
	}

	@Test
	public void refusedInsertsSameFieldConditionsEmptyInAndPreparedMapIndexes() throws Exception {
		shard("t_m_ri", new HashModStrategy(3), true);
		// 1. a child whose parent is not in $pk; 2. an index-PK main row without fk
		String[][] refused = { { "INSERT INTO t_m_ri_e (fid, fentryid) VALUES (?, ?)", "t_m_ri_e[fid]" },
				{ "INSERT INTO t_m_ri (fid, fname) VALUES (?, ?)", "t_m_ri[fk]" } };
		for (String[] r : refused) {
			try {
				XDB.get().update(r[0], 9, "9");
				fail(r[0]);
			} catch (Exception expected) {
				// The message names the table and the missing field in brackets, such as
				// t_m_ri[fk].
				assertTrue(expected.getMessage(), expected.getMessage().contains(r[1]));
			}
		}
		// 3. = / IN route, the other conditions on fk narrow nothing
		assertEquals("[[t_m_ri$1]]", routed("SELECT fid FROM t_m_ri WHERE fk = ? AND fk < ?", 4, 10));
		// The expected routing keeps only $2, the shard of fk 2.
		assertEquals("[[t_m_ri$2]]", routed("SELECT fid FROM t_m_ri WHERE fk IN (?, ?) AND fk <> ?", 1, 2, 1));
		// fk 1 and fk 4 both give 1 % 3 = 1 and 4 % 3 = 1, so only $1.
		assertEquals("[[t_m_ri$1]]", routed("SELECT fid FROM t_m_ri WHERE fk IN (?, ?) AND fk BETWEEN ? AND ?", 1, 4, 0, 9));
		assertEquals("[[t_m_ri$1]]", routed("SELECT fid FROM t_m_ri WHERE fk IN (?) AND fk > ?", 4, 0));
		// 4. an empty IN array with another condition on fk
		try {
			// An empty array bound to IN is refused with IllegalArgumentException.
			routed("SELECT fid FROM t_m_ri WHERE fk IN (?) AND fk > ?", new Object[0], 0);
			fail();
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("in parameter can not be empty"));
		}
		// 5. a map key not yet mapped (1 -> 0, 2 -> 1) gets a shard under prepareShardingIndex
		shard("t_m_rm", new MapStrategy(new HashMap<String, String>()), false);
		// Key 7 has no mapped shard yet, so only the prototype table is queried.
		assertEquals("[[t_m_rm$proto]]", routed("SELECT fid FROM t_m_rm WHERE fk = ?", 7));
		try (ShardingHintContext h = ShardingHintContext.createAndSet("t_m_rm", (HintCondition[]) null).prepareShardingIndex()) {
			// Under prepareShardingIndex, key 7 receives index 2.
			assertEquals("[[t_m_rm$2]]", routed("SELECT fid FROM t_m_rm WHERE fk = ?", 7));
		}
		// The $map table records key '7' with index 2.
		assertEquals("[[7, 2]]", rows("main", "SELECT fkey, findex FROM t_m_rm$map WHERE fkey = '7'").toString());
	}
}
