/*
 * Checks how XDB.get().query merges the rows of a table spread over three shard tables into one
 * result set. The table helper builds a fresh sharded table with nine rows. Each test compares the
 * merged rows either with literal expectations (assertMerges) or with plain JDBC over a UNION ALL
 * of the three shard tables (same). Tests that switch the merge engine through XDBConfig's
 * supplier, or change the fetch size, restore the earlier value in a finally block, so later tests
 * see the setting they started with.
 */
package kd.bos.xdb.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.Test;

import caller.standin.Databases;
import caller.standin.JdbcConnectionHolder;
import caller.standin.Routes;
import kd.bos.xdb.DbTest;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

/**
 * Merging of the shards' result sets through XDB.get().query: rows fid 1..9 sharded by fk = fid over 3
 * tables (fid % 3), fgrp 'odd'/'even', famount = fid * fid.
 */
public class MergeTest extends DbTest {

	/**
	 * Drops any leftover tables of that name and creates the logical table. It commits the DDL,
	 * registers the sharding config, and creates the prototype table, all before the inserts. fk
	 * equals fid, so fid 3, 6 and 9 share a shard, as the tests' comments assume.
	 */
	private XDB table(String t) throws Exception {
		Databases.dropTables("main", t);
		XDB xdb = XDB.get();
		xdb.execute("CREATE TABLE " + t + " (fid BIGINT NOT NULL PRIMARY KEY, fk BIGINT NOT NULL, fgrp VARCHAR(10), famount INT)");
		holder.commit();
		ShardingConfigOptions options = new ShardingConfigOptions();
		options.setDbRouteKey("main");
		XDBConfig.getShardingConfigProvider().addConfig(new MainTableConfig(t, t, t, "fid", new String[] { "fk" },
				new HashModStrategy(3), options, false, true));
		XDBConfig.getTableManager().createPrototypeTable(t);
		for (long i = 1; i <= 9; i++) {
			// For example, i = 3 gives fk 3, fgrp 'odd' and famount 9. The nine amounts sum to
			// 285, which fetchSizeSmallerThanTheRows checks.
			xdb.update("INSERT INTO " + t + " (fid, fk, fgrp, famount) VALUES (?, ?, ?, ?)", i, i, i % 2 == 0 ? "even" : "odd", i * i);
		}
		// Committing lets the plain JDBC reads in same, which run through rows("main", ...), see
		// the rows.
		holder.commit();
		return xdb;
	}

	/**
	 * Builds expected rows as lists, so they compare equal to the List rows that rows(...)
	 * returns.
	 */
	private static List<List<Object>> r(Object[]... rows) {
		List<List<Object>> ret = new ArrayList<>();
		for (Object[] row : rows) {
			ret.add(Arrays.asList(row));
		}
		return ret;
	}

	private static Object[] a(Object... v) {
		return v;
	}

	/**
	 * Flattens a one-column result and asserts that each row has exactly one column. A sort key
	 * leaking into the select list, as in the first ORDER BY famount query, would fail here.
	 */
	private static List<Object> col(List<List<Object>> rows) {
		List<Object> ret = new ArrayList<>();
		for (List<Object> row : rows) {
			assertEquals(1, row.size());
			ret.add(row.get(0));
		}
		return ret;
	}

	/** ORDER BY, LIMIT (literal and ?), GROUP BY, aggregate without GROUP BY, DISTINCT, UNION: the merge rules. */
	private void assertMerges(XDB xdb, String t) throws Exception {
		// a k-way merge on a sort key not in the select list, which stays hidden
		assertEquals(Arrays.asList(9L, 8L, 7L, 6L, 5L, 4L, 3L, 2L, 1L), col(rows(xdb.query("SELECT fid FROM " + t + " ORDER BY famount DESC"))));
		// 'even' sorts before 'odd', so 2, 4, 6 and 8 come first, and the limit of 6 cuts the odds
		// after 1 and 3.
		assertEquals(Arrays.asList(2L, 4L, 6L, 8L, 1L, 3L), col(rows(xdb.query("SELECT fid FROM " + t + " ORDER BY fgrp, fid LIMIT 6"))));
		// offset and row count on the merged rows
		assertEquals(Arrays.asList(3L, 4L, 5L), col(rows(xdb.query("SELECT fid FROM " + t + " ORDER BY fid LIMIT 3 OFFSET 2"))));
		// famount rises with fid, so the two largest amounts belong to fid 9 and 8.
		assertEquals(Arrays.asList(9L, 8L), col(rows(xdb.query("SELECT fid FROM " + t + " ORDER BY famount DESC LIMIT ?", 2))));
		// COUNT, SUM, MIN, MAX, AVG recombined per group; ORDER BY an aggregate sorts the merged groups
		assertEquals(r(a("odd", 5L, 165L, 1L, 81L, 33L), a("even", 4L, 120L, 4L, 64L, 30L)), rows(xdb.query(
				"SELECT fgrp, COUNT(*) c, SUM(famount) s, MIN(famount), MAX(famount), AVG(famount) FROM " + t
						+ " GROUP BY fgrp ORDER BY s DESC")));
		// fid > 4 leaves evens 6 and 8 and odds 5, 7 and 9. Ordered by fgrp with one group
		// skipped, the only row is odd with count 3.
		assertEquals(r(a("odd", 3L)), rows(xdb.query("SELECT fgrp, COUNT(*) FROM " + t + " WHERE fid > ? GROUP BY fgrp ORDER BY fgrp LIMIT 1 OFFSET 1", 4)));
		// fid > 2 keeps 3..9: seven rows, a sum of 285 − 1 − 4 = 280 and a smallest fid of 3. The
		// per-shard counts and sums come back as a single row.
		assertEquals(r(a(7L, 280L, 3L)), rows(xdb.query("SELECT COUNT(*), SUM(famount), MIN(fid) FROM " + t + " WHERE fid > ?", 2)));
		// Each shard holds both groups (for example 3, 6, 9 is odd, even, odd), yet each value
		// appears once.
		assertEquals(Arrays.asList("even", "odd"), col(rows(xdb.query("SELECT DISTINCT fgrp FROM " + t + " ORDER BY fgrp"))));
		// Parameters bind left to right across the branches: fid < 3 counts 2, fid = 5 counts 1
		// and fid = 6 counts 1, and the branches keep their order.
		assertEquals(Arrays.asList(2L, 1L, 1L), col(rows(xdb.query("SELECT COUNT(*) FROM " + t + " WHERE fid < ? UNION ALL SELECT COUNT(*) FROM " + t
				+ " WHERE fid = ? UNION ALL SELECT COUNT(*) FROM " + t + " WHERE fid = ?", 3, 5, 6))));
		// UNION removes the duplicates of {1,2,3} and {2,3,4}, leaving 1..4. OFFSET 1 with LIMIT 3
		// then gives 2, 3, 4.
		assertEquals(Arrays.asList(2L, 3L, 4L), col(rows(xdb.query("SELECT fid FROM " + t + " WHERE fid <= ? UNION SELECT fid FROM " + t
				+ " WHERE fid BETWEEN ? AND ? ORDER BY fid LIMIT 3 OFFSET 1", 3, 2, 4))));
	}

	@Test
	public void stableEngineMergesShards() throws Exception {
		// The stable engine is expected to be on without any override.
		assertTrue(XDBConfig.isMergeStableEnable());
		XDB xdb = table("t_g_stable");
		assertMerges(xdb, "t_g_stable");
		// LIMIT by parameter: every shard reads from row 0 (MergeFeatureVisitor.shardParams), the merge pages
		assertEquals(Arrays.asList(6L, 5L), col(rows(xdb.query("SELECT fid FROM t_g_stable ORDER BY famount DESC LIMIT ? OFFSET ?", 2, 3))));
		// odd sums 1+9+25+49+81 = 165 and even sums 4+16+36+64 = 120, so LIMIT 1 keeps odd.
		assertEquals(r(a("odd", 165L)), rows(xdb.query("SELECT fgrp, SUM(famount) s FROM t_g_stable GROUP BY fgrp ORDER BY s DESC LIMIT ?", 1)));
		// MySQL's LIMIT offset, count (the offset's ? first), after an IN list
		boolean pg = Routes.isPostgreSQL();
		// PostgreSQL takes the count and then the offset, while MySQL's form takes the offset
		// first, so the last two parameters are swapped. Both skip 2 and return 4 and 6.
		assertEquals(Arrays.asList(4L, 6L), col(rows(xdb.query("SELECT fid FROM t_g_stable WHERE fid IN (?, ?, ?) ORDER BY fid "
				+ (pg ? "LIMIT ? OFFSET ?" : "LIMIT ?, ?"), 2, 4, 6, pg ? 2 : 1, pg ? 1 : 2))));
	}

	/** HAVING filters the merged groups (a group has at most 2 rows per shard), hidden aggregates, ? values, one shard. */
	@Test
	public void havingOnMergedGroups() throws Exception {
		XDB xdb = table("t_g_having");
		// Both groups pass COUNT(*) > 2: even has 4 rows and odd has 5.
		assertEquals(r(a("even", 4L), a("odd", 5L)), rows(xdb.query("SELECT fgrp, COUNT(*) c FROM t_g_having GROUP BY fgrp HAVING COUNT(*) > 2 ORDER BY fgrp")));
		// AND binds tighter than OR. odd has AVG 33 > 31 and MAX(fid) 9, which is not < 9, so it
		// passes. even has AVG 30, which fails, and its count of 4 ≠ 0.
		assertEquals(r(a("odd", 165L)), rows(xdb.query("SELECT fgrp, SUM(famount) FROM t_g_having GROUP BY fgrp HAVING AVG(famount) > ? AND NOT MAX(fid) < ? OR COUNT(*) = ?", 31, 9, 0)));
		// fk 3, 6, 9 are on one shard, whose HAVING is also applied by the merge
		assertEquals(Arrays.asList("odd"), col(rows(xdb.query("SELECT fgrp FROM t_g_having WHERE fk IN (3, 6, 9) GROUP BY fgrp HAVING COUNT(*) > 1 ORDER BY fgrp LIMIT 1"))));
	}

	/** The SELECT through XDB and with plain JDBC over a UNION ALL of the 3 shard tables (the ? given as literals there). */
	private void same(String t, String sql, Object... params) throws Exception {
		// Only the exact text " FROM " + t is rewritten into a derived table over $0, $1 and $2.
		// Any other spelling of the table stays unchanged.
		String plain = sql.replace(" FROM " + t, " FROM (SELECT * FROM " + t + "$0 UNION ALL SELECT * FROM " + t + "$1 UNION ALL SELECT * FROM " + t + "$2) u");
		for (Object p : params) {
			// Each ? is replaced in order by its value's toString, which suits the numbers used
			// here.
			plain = plain.replaceFirst("\\?", p.toString());
		}
		// The SQL is the assertion message, so a failure names the query.
		assertEquals(sql, rows("main", plain), rows(XDB.get().query(sql, params)));
	}

	/** COUNT/SUM/AVG(DISTINCT), aggregates in expressions, LIMIT mixing literals and ?, HAVING BETWEEN/IN/IS NULL; both engines. */
	@Test
	public void mergeRulesAgreeWithPlainJdbc() throws Exception {
		String t = "t_g_rules";
		table(t);
		Supplier<Boolean> stable = XDBConfig.getMergeStableEnableSupplier();
		try {
			// Every comparison runs once with the stable engine and once on the plain path.
			for (boolean on : new boolean[] { true, false }) {
				XDBConfig.setMergeStableEnableSupplier(() -> on);
				same(t, "SELECT COUNT(DISTINCT fgrp) FROM " + t);
				// fid % 4 repeats across the shards (fid % 3)
				same(t, "SELECT fgrp, SUM(DISTINCT fid % 4), AVG(DISTINCT fid % 4) FROM " + t + " GROUP BY fgrp ORDER BY fgrp");
				// Skipped on PostgreSQL, which has no multi-argument COUNT(DISTINCT).
				if (!Routes.isPostgreSQL()) {
					same(t, "SELECT COUNT(DISTINCT fgrp, fid % 4) FROM " + t);
				}
				same(t, "SELECT fgrp, COUNT(*), COUNT(DISTINCT fid % 4), AVG(famount) FROM " + t + " GROUP BY fgrp ORDER BY fgrp");
				// fid > 100 matches no row, so COUNT gives 0, SUM gives NULL, and COALESCE turns
				// it into 0.
				same(t, "SELECT COUNT(DISTINCT fgrp), COUNT(*), COALESCE(SUM(famount), 0) FROM " + t + " WHERE fid > ?", 100);
				same(t, "SELECT SUM(famount) + 1, MAX(famount) - MIN(famount), SUM(fid) * 2, COALESCE(SUM(famount), 0) FROM " + t + " WHERE fid > ?", 2);
				same(t, "SELECT fgrp, SUM(famount) + 1, MAX(fid) - MIN(fid) FROM " + t + " GROUP BY fgrp ORDER BY fgrp");
				// Each paging case runs over all shards and over the one shard that holds fk 3, 6
				// and 9.
				for (String in : new String[] { "", " WHERE fk IN (3, 6, 9)" }) {
					same(t, "SELECT fid FROM " + t + in + " ORDER BY fid LIMIT 2 OFFSET ?", 1);
					same(t, "SELECT fid FROM " + t + in + " ORDER BY fid LIMIT ? OFFSET 1", 2);
					same(t, "SELECT fgrp, COUNT(DISTINCT fid % 4) FROM " + t + in + " GROUP BY fgrp ORDER BY fgrp LIMIT ?", 1);
				}
				same(t, "SELECT fgrp, COUNT(*) FROM " + t + " GROUP BY fgrp HAVING COUNT(*) BETWEEN 3 AND 100 ORDER BY fgrp");
				// The parameter 5 matches odd's count. even's count of 4 matches neither 5 nor 9,
				// and MAX(fk) is never NULL.
				same(t, "SELECT fgrp FROM " + t + " GROUP BY fgrp HAVING COUNT(*) IN (?, 9) OR MAX(fk) IS NULL ORDER BY fgrp", 5);
				// Both groups have 4 distinct fid % 4 values: odd {1,3,1,3,1} has 2 and even
				// {2,0,2,0} has 2, so neither lies within 3..9.
				same(t, "SELECT fgrp FROM " + t + " GROUP BY fgrp HAVING MIN(fk) IS NOT NULL AND COUNT(DISTINCT fid % 4) NOT BETWEEN 3 AND 9");
			}
		} finally {
			XDBConfig.setMergeStableEnableSupplier(stable);
		}
	}

	/** The outer ORDER BY and LIMIT (?, or a literal and ?) of a UNION apply to its merged rows. */
	@Test
	public void unionLimitByParameter() throws Exception {
		String t = "t_g_union";
		table(t);
		String union = "SELECT fid FROM " + t + " WHERE fid <= ? UNION ALL SELECT fid FROM " + t + " WHERE fid > ? ORDER BY fid ";
		// With 3 and 6 the branches give 1, 2, 3, 7, 8, 9. LIMIT 2 OFFSET 1 then yields 2, 3.
		same(t, union + "LIMIT ? OFFSET ?", 3, 6, 2, 1);
		// LIMIT 4 yields 1, 2, 3, 7.
		same(t, union + "LIMIT ?", 3, 6, 4);
		// OFFSET 2 with LIMIT 3 yields 3, 7, 8.
		same(t, union + "LIMIT 3 OFFSET ?", 3, 6, 2);
	}

	@Test
	public void plainPathMergesShards() throws Exception {
		XDB xdb = table("t_g_plain");
		Supplier<Boolean> stable = XDBConfig.getMergeStableEnableSupplier();
		// Forces the plain path, which must meet the same expectations as the stable engine.
		XDBConfig.setMergeStableEnableSupplier(() -> false);
		try {
			assertMerges(xdb, "t_g_plain");
		} finally {
			XDBConfig.setMergeStableEnableSupplier(stable);
		}
	}

	@Test
	public void fetchSizeSmallerThanTheRows() throws Exception {
		XDB xdb = table("t_g_fetch");
		int fetchSize = XDBConfig.get().getFetchSize();
		// A fetch size of 2 is below the three rows that each shard holds.
		XDBConfig.get().setFetchSize(2);
		try {
			assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L), col(rows(xdb.query("SELECT fid FROM t_g_fetch ORDER BY fid"))));
			// 9 rows with amounts 1+4+…+81 = 285.
			assertEquals(r(a(9L, 285L)), rows(xdb.query("SELECT COUNT(*), SUM(famount) FROM t_g_fetch")));
		} finally {
			XDBConfig.get().setFetchSize(fetchSize);
		}
	}

	@Test
	public void closingTheMergedResultSetClosesTheCallsConnections() throws Exception {
		XDB xdb = table("t_g_close");
		// Copy-on-write, because connections may be recorded from the threads that open them.
		List<Connection> opened = new CopyOnWriteArrayList<>();
		// a caller whose queries need not see its uncommitted writes: shards run on parallel connections
		ParallelExecuteContext pec = new ParallelExecuteContext() {
			public void init() {
			}

			public void setup() {
			}

			public void clear() {
			}

			public boolean useArchiveRoute(String dbRoute) {
				return false;
			}

			public boolean writtenInTX(String dbRoute, String querySQL) {
				return false;
			}
		};
		Supplier<Boolean> stable = XDBConfig.getMergeStableEnableSupplier();
		// Records every parallel connection that the query opens.
		try (JdbcConnectionHolder h = new JdbcConnectionHolder() {
			@Override
			public Connection getParallelConnection(String dbRoute) throws SQLException {
				Connection con = super.getParallelConnection(dbRoute);
				opened.add(con);
				return con;
			}
		}; ExtContextThreadCloser closer = new ExtContext("main", h, pec).setupThread()) {
			// Rounds 0 and 1 use the stable engine and rounds 2 and 3 the plain path. Even rounds
			// run a single SELECT; odd rounds run a UNION ALL whose 5 splits the rows so that 9
			// comes first.
			for (int i = 0; i < 4; i++) {
				boolean on = i < 2;
				XDBConfig.setMergeStableEnableSupplier(() -> on);
				opened.clear();
				ResultSet rs = i % 2 == 0 ? xdb.query("SELECT fid FROM t_g_close ORDER BY fid DESC")
						: xdb.query("SELECT fid FROM t_g_close WHERE fid > ? UNION ALL SELECT fid FROM t_g_close WHERE fid < ? ORDER BY fid DESC", 5, 5);
				assertTrue(rs.next());
				assertEquals(9L, rs.getLong(1));
				assertFalse(opened.isEmpty());
				// The connections stay open while the merged rows are being read.
				assertFalse(opened.get(0).isClosed());
				// Closing the merged result set must close every connection that the call opened.
				rs.close();
				for (Connection con : opened) {
					assertTrue(con.isClosed());
				}
			}
		} finally {
			XDBConfig.setMergeStableEnableSupplier(stable);
		}
	}
}
