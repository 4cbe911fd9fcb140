/*
 * Checks where each sharding strategy puts real rows. shard builds a table sharded on one column,
 * registers its config and prototype, and inserts values whose fids are 1, 2, and so on in the
 * order given. placed then reads those fids back from the numbered physical tables. routed shows
 * which physical table the library picks for a statement. Every test calls shard before placed or
 * routed, because the config and prototype that shard registers are what the inserts and the
 * statement extraction route by.
 */
package kd.bos.xdb.sharding.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import caller.standin.Databases;
import caller.standin.Routes;
import kd.bos.xdb.DbTest;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.date.DateDayStrategy;
import kd.bos.xdb.sharding.strategy.hash.ConsistentHashStrategy.ConsistentHashStrategyBuilder;
import kd.bos.xdb.sharding.strategy.hash.DateModStrategy;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.sharding.strategy.map.mapper.ThirdPeriodMonthValueMapper;
import kd.bos.xdb.sharding.strategy.number.PKModStrategy;

/** Each strategy routes inserted rows (fid 1, 2, ...) to the physical tables its name says. */
public class ShardingStrategiesTest extends DbTest {

	/**
	 * PostgreSQL has no DATETIME type, so timestamp columns are declared as TIMESTAMP there.
	 */
	private static final String DT = Routes.isPostgreSQL() ? "TIMESTAMP" : "DATETIME";

	/** Creates table (fid, column), sharded by the column with the strategy, and inserts the values. */
	private void shard(String table, String column, ShardingStrategy strategy, Object... values) throws Exception {
		// This drops every table whose name starts with the table name, so shards such as
		// t_m_hash$0 from an earlier run go too.
		Databases.dropTables("main", table);
		// column is a whole column definition such as "fk VARCHAR(10)". fid is the row id that
		// placed reports.
		XDB.get().execute("CREATE TABLE " + table + " (fid BIGINT NOT NULL PRIMARY KEY, " + column + ")");
		// The CREATE is committed before the prototype is built from this table.
		holder.commit();
		ShardingConfigOptions o = new ShardingConfigOptions();
		o.setDbRouteKey("main");
		// The field name is the definition up to its first space, e.g. "fk" from "fk BIGINT".
		String field = column.split(" ")[0];
		// Registers the table as a main table on route main, keyed by fid and sharded on that one
		// field.
		XDBConfig.getShardingConfigProvider().addConfig(
				new MainTableConfig(table, table, table, "fid", new String[] { field }, strategy, o, false, true));
		// The prototype exists before the inserts, which create each shard table from it.
		XDBConfig.getTableManager().createPrototypeTable(table);
		for (int i = 0; i < values.length; i++) {
			// The value at position i gets fid i + 1, so the third value is fid 3 in the expected
			// maps.
			XDB.get().update("INSERT INTO " + table + " (fid, " + field + ") VALUES (?, ?)", i + 1, values[i]);
		}
		// Committed so that placed, which reads over its own connection, sees the rows.
		holder.commit();
	}

	/** fids per shard suffix, read from the physical tables, e.g. {0=[3], 1=[1, 4]} */
	private static String placed(String table) throws Exception {
		// A TreeMap sorts suffixes as strings, so "10" would come before "2"; the expected strings
		// follow that order.
		Map<String, List<Long>> ret = new TreeMap<>();
		List<String> tables = new ArrayList<>();
		try (Connection con = Routes.open("main");
				ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, table + "$%", new String[] { "TABLE" })) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		}
		for (String t : tables) {
			String sfx = t.substring(t.lastIndexOf('$') + 1);
			// Only numeric suffixes are shards; tables such as $proto and $map are skipped.
			if (sfx.matches("\\d+")) {
				List<Long> fids = new ArrayList<>();
				for (List<Object> r : rows("main", "SELECT fid FROM " + t + " ORDER BY fid")) {
					fids.add((Long) r.get(0));
				}
				ret.put(sfx, fids);
			}
		}
		return ret.toString();
	}

	/**
	 * extractSQLs yields one SQLInfo per target table. For each one, the first t_m_...$suffix name
	 * in the lowercased SQL is kept, or the whole SQL if none matches, e.g. "[t_m_dday$20240106]".
	 */
	private static String routed(String sql, Object... params) throws Exception {
		List<String> ret = new ArrayList<>();
		for (SQLInfo si : XDB.get().extractSQLs(sql, params)) {
			Matcher m = Pattern.compile("t_m_\\w+\\$\\w+").matcher(si.getSql().toLowerCase());
			ret.add(m.find() ? m.group() : si.getSql());
		}
		return ret.toString();
	}

	/**
	 * Takes keys and values in turn. An odd count fails with ArrayIndexOutOfBoundsException when
	 * it reads the value after the last key.
	 */
	private static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Timestamp.valueOf accepts only the form yyyy-mm-dd hh:mm:ss[.f...].
	 */
	private static Timestamp ts(String s) {
		return Timestamp.valueOf(s);
	}

	@Test
	public void hashModMapFormTakesExtraMappingsThenHashesAndSpreadsDates() throws Exception {
		// a, b -> 2 and c -> 1 by mod.extra (their hashes 97, 98, 99 would give 1, 2, 0); x (120), y (121) by hash
		shard("t_m_hash", "fk VARCHAR(10)", new HashModStrategy(params("mod", "3", "mod.extra", "a|b:2;c:1")),
				"a", "b", "c", "x", "y");
		// x (120 % 3 = 0) is fid 4; c (mapped to 1) and y (121 % 3 = 1) are fids 3 and 5; a and b
		// (mapped to 2) are fids 1 and 2.
		assertEquals("{0=[4], 1=[3, 5], 2=[1, 2]}", placed("t_m_hash"));
		// without a pattern dates hash by their time, so different days do not all share one shard
		shard("t_m_hashd", "fk " + DT, new HashModStrategy(params("mod", "3")), ts("2024-01-01 10:00:01"),
				ts("2024-01-02 10:00:02"), ts("2024-01-03 10:00:03"), ts("2024-01-04 10:00:04"));
		// Two or more shards make the split on '=' give at least three parts. For example, {0=[1],
		// 2=[2, 3, 4]} gives three parts, while a single shard gives two.
		assertTrue(placed("t_m_hashd"), placed("t_m_hashd").split("=").length > 2);
	}

	@Test
	public void dateModPutsTheSameDayTogetherByItsMidnightMod() throws Exception {
		// The two rows on 2024-03-01, at 01:00 and at 23:00, must share a shard.
		shard("t_m_datemod", "fk " + DT, new DateModStrategy("yyyy-MM-dd", 3), ts("2024-03-01 01:00:00"),
				ts("2024-03-01 23:00:00"), ts("2024-03-02 12:00:00"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		// The expected suffix is the day's midnight in epoch milliseconds mod 3, parsed in the
		// JVM's default time zone.
		long d1 = f.parse("2024-03-01").getTime() % 3, d2 = f.parse("2024-03-02").getTime() % 3;
		Map<Long, List<Long>> expected = new TreeMap<>();
		// With computeIfAbsent, both days share one list when their mods coincide, giving e.g.
		// {1=[1, 2, 3]}.
		expected.computeIfAbsent(d1, k -> new ArrayList<>()).add(1L);
		expected.computeIfAbsent(d1, k -> new ArrayList<>()).add(2L);
		expected.computeIfAbsent(d2, k -> new ArrayList<>()).add(3L);
		assertEquals(expected.toString(), placed("t_m_datemod"));
	}

	@Test
	public void consistentHashPicksTheSegmentOfTheHash() throws Exception {
		// hash < 100 -> 7, < 1000 -> 3, beyond the last end -> the last segment
		shard("t_m_chash", "fk BIGINT", ConsistentHashStrategyBuilder.create().seg(100, 7).seg(1000, 3).build(), 5L,
				500L, 99L, 5000L);
		// 5 and 99 fall below 100, so fids 1 and 3 go to 7. 500 is below 1000 and 5000 lies past
		// the last end, so fids 2 and 4 go to 3.
		assertEquals("{3=[2, 4], 7=[1, 3]}", placed("t_m_chash"));
	}

	@Test
	public void pkModAndIdSequenceRouteByNumber() throws Exception {
		shard("t_m_pkmod", "fk BIGINT", new PKModStrategy(3), 1L, 2L, 3L, 4L);
		// The expected shard is the value mod 3: 1 and 4 go to 1, 2 goes to 2, and 3 goes to 0.
		assertEquals("{0=[3], 1=[1, 4], 2=[2]}", placed("t_m_pkmod"));
		shard("t_m_idseq", "fk BIGINT", new IDSequenceStrategy(100), 5L, 99L, 100L, 250L);
		// The expected shard is the value divided by 100: 5 and 99 go to 0, 100 goes to 1, and 250
		// goes to 2.
		assertEquals("{0=[1, 2], 1=[3], 2=[4]}", placed("t_m_idseq"));
	}

	@Test
	public void dateDayShardsPerDayFromDatesAndText() throws Exception {
		shard("t_m_dday", "fk " + DT, new DateDayStrategy(), ts("2024-01-05 10:00:00"), ts("2024-01-06 00:30:00"),
				ts("2024-01-05 23:59:00"));
		// Suffixes are yyyyMMdd of the calendar day, so 00:30 on the 6th goes to the 6th and 23:59
		// on the 5th stays with the 5th.
		assertEquals("{20240105=[1, 3], 20240106=[2]}", placed("t_m_dday"));
		// A text parameter in yyyy/MM/dd HH:mm form also routes by its day, to the one shard of
		// the 6th.
		assertEquals("[t_m_dday$20240106]", routed("SELECT fid FROM t_m_dday WHERE fk = ?", "2024/01/06 08:00"));
	}

	@Test
	public void mapStrategyMapsPeriodsToAllocatedShards() throws Exception {
		// 202307 and 201807 both map to (year % 5) * 12 + month - 1 = 42; 202401 to 48; 202308 to 43
		shard("t_m_map", "fperiod BIGINT",
				new MapStrategy(params("mapper", ThirdPeriodMonthValueMapper.class.getName())), 202307L, 202401L,
				201807L, 202308L);
		// Indexes are handed out as new keys arrive: 42 gets 0, 48 gets 1 and 43 gets 2, while
		// 201807 reuses 0 for its key 42.
		assertEquals("{0=[1, 3], 1=[2], 2=[4]}", placed("t_m_map"));
		// The allocation is stored as (key, index) rows in the table's $map table.
		assertEquals("[[42, 0], [48, 1], [43, 2]]",
				rows("main", "SELECT fkey, findex FROM t_m_map$map ORDER BY findex").toString());
		// A query on 201807 reaches shard 0 through the same stored mapping.
		assertEquals("[t_m_map$0]", routed("SELECT fid FROM t_m_map WHERE fperiod = ?", 201807L));
	}
}
