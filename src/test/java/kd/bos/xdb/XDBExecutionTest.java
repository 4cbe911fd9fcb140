/*
 * Runs XDB statements on sharded and plain tables, checking batch counts, parallel cross-shard
 * queries, timeout scopes, manage-context routing, listeners, failure handling, query limits and
 * data-move events. The caller context gives XDB a ParallelExecuteContext. It records in setups
 * and clears whether each hook ran on a parallel thread, while the overriding holder keeps every
 * parallel connection it lends in lent. Tests that change global XDBConfig or static XDBLog values
 * put them back in finally blocks, because the next test uses the same settings.
 */
package kd.bos.xdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;

import caller.standin.Databases;
import caller.standin.JdbcConnectionHolder;
import caller.standin.Routes;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEvent;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

public class XDBExecutionTest extends DbTest {

	private final XDB xdb = XDB.get();
	/**
	 * Written from worker threads, hence copy-on-write lists for all three records.
	 */
	private final List<Boolean> setups = new CopyOnWriteArrayList<>();
	private final List<Boolean> clears = new CopyOnWriteArrayList<>();
	private final List<Connection> lent = new CopyOnWriteArrayList<>();
	/**
	 * Each parallel connection lent to a worker is recorded, so assertLentReleased can check that
	 * it was closed afterwards.
	 */
	private final JdbcConnectionHolder callerHolder = new JdbcConnectionHolder() {
		@Override
		public Connection getParallelConnection(String dbRoute) throws SQLException {
			Connection con = super.getParallelConnection(dbRoute);
			lent.add(con);
			return con;
		}
	};

	/** The caller's ExtContext with its ParallelExecuteContext (queries may use parallel connections). */
	private ExtContextThreadCloser callerContext() {
		return new ExtContext("main", callerHolder, new ParallelExecuteContext() {
			public void init() {
			}
			public void setup() {
				setups.add(XDB.get().atParallelThread());
			}
			public void clear() {
				clears.add(XDB.get().atParallelThread());
			}
			public boolean useArchiveRoute(String dbRoute) {
				return false;
			}
			public boolean writtenInTX(String dbRoute, String querySQL) {
				return false;
			}
		}).setupThread();
	}

	/**
	 * Requires at least one lent connection, so it also proves that the parallel path was taken.
	 */
	private void assertLentReleased() throws SQLException {
		assertTrue(!lent.isEmpty());
		for (Connection con : lent) {
			assertTrue(con.isClosed());
		}
	}

	@After
	public void closeCallerHolder() throws SQLException {
		// The per-test holder is closed by DbTest; this one belongs to this class, so it is closed
		// here.
		callerHolder.close();
	}

	/** Creates the table, shards it by fk over mod tables (fid = pk) and inserts rows {fid, fk}. */
	private void shard(String table, HashModStrategy strategy, long[]... rows) throws Exception {
		shardedTable(table, strategy, false);
		for (long[] r : rows) {
			xdb.update("INSERT INTO " + table + " (fid, fk, fname) VALUES (?, ?, ?)", r[0], r[1], "n" + r[0]);
		}
		holder.commit();
	}

	private static List<List<Object>> ids(long... ids) {
		List<List<Object>> ret = new ArrayList<>();
		for (long id : ids) {
			ret.add(Collections.<Object>singletonList(id));
		}
		return ret;
	}

	@Test
	public void batchesSpreadOverShardsCountPerInputRow() throws Exception {
		shard("t_x_batch", new HashModStrategy(3));
		List<Object[]> ins = new ArrayList<>();
		// With % 3, the fks map fids 1..6 to shards 1, 2, 2, 1, 1, 0.
		long[] fks = { 1, 5, 2, 4, 4, 3 };
		for (int i = 0; i < fks.length; i++) {
			ins.add(new Object[] { i + 1, fks[i], "n" });
		}
		assertArrayEquals(new int[] { 1, 1, 1, 1, 1, 1 },
				xdb.executeBatch("INSERT INTO t_x_batch (fid, fk, fname) VALUES (?, ?, ?)", ins));
		// fk 4 and 7 share the shard-1 statement, fk 2 runs on shard 2
		assertArrayEquals(new int[] { 2, 0, 1 }, xdb.executeBatch("UPDATE t_x_batch SET fname = ? WHERE fk = ?",
				Arrays.asList(new Object[] { "a", 4 }, new Object[] { "b", 7 }, new Object[] { "c", 2 })));
		// Rows still named n are fid 1 in $1, fid 2 in $2 and fid 6 in $0; one statement without
		// parameters gives one count, 3.
		assertArrayEquals(new int[] { 3 }, xdb.executeBatch("DELETE FROM t_x_batch WHERE fname = 'n'"));
		holder.commit();
		assertEquals(Arrays.asList(), rows("main", "SELECT fid FROM t_x_batch$0"));
		assertEquals(Arrays.asList(Arrays.asList(4L, "a"), Arrays.asList(5L, "a")),
				rows("main", "SELECT fid, fname FROM t_x_batch$1 ORDER BY fid"));
		assertEquals(Arrays.asList(Arrays.asList(3L, "c")), rows("main", "SELECT fid, fname FROM t_x_batch$2"));
		// shard SQL without parameters runs on the shared plain statement, also with its parameters logged
		XDBLog.enableShardingOutSQL = XDBLog.logWithParameter = true;
		XDBConfig.get().setEnableLogNoShardingSQL(false);
		try {
			// The first empty parameter row deletes the three remaining rows (4, 5, 3), and the
			// second finds none, hence 3 then 0.
			assertArrayEquals(new int[] { 3, 0 }, xdb.executeBatch("DELETE FROM t_x_batch",
					Arrays.asList(new Object[0], new Object[0])));
		} finally {
			// Static log flags and the global config are restored even if the assert fails.
			XDBLog.enableShardingOutSQL = XDBLog.logWithParameter = false;
			XDBConfig.get().setEnableLogNoShardingSQL(true);
		}
	}

	@Test
	public void crossShardQueryRunsCallerContextOnWorkersOrInline() throws Exception {
		// fk 1..5 with % 4 fill all four shard tables (1, 2, 3, 0, 1).
		shard("t_x_par", new HashModStrategy(4), new long[] { 1, 1 }, new long[] { 2, 2 }, new long[] { 3, 3 },
				new long[] { 4, 4 }, new long[] { 5, 5 });
		Supplier<Boolean> stable = XDBConfig.getMergeStableEnableSupplier();
		String sql = "SELECT fid FROM t_x_par ORDER BY fid DESC";
		try (ExtContextThreadCloser c = callerContext()) {
			assertEquals(ids(5, 4, 3, 2, 1), rows(xdb.query(sql)));
			XDBConfig.setMergeStableEnableSupplier(() -> false);
			assertEquals(ids(5, 4, 3, 2, 1), rows(xdb.query(sql)));
			// The two queries so far led to eight setup and eight clear calls, each on a parallel
			// thread.
			assertEquals(Collections.nCopies(8, true), setups);
			assertEquals(Collections.nCopies(8, true), clears);
			// With parallel execution off, the next queries must not call setup again, which the
			// size check of 8 confirms.
			XDBConfig.get().setEnableParallelExecute(false);
			assertEquals(ids(5, 4, 3, 2, 1), rows(xdb.query(sql)));
			XDBConfig.setMergeStableEnableSupplier(stable);
			assertEquals(ids(5, 4, 3, 2, 1), rows(xdb.query(sql)));
			assertEquals(8, setups.size());
			assertLentReleased();
		} finally {
			// Parallel execution and the merge supplier are global, so both are reset for later
			// tests.
			XDBConfig.get().setEnableParallelExecute(true);
			XDBConfig.setMergeStableEnableSupplier(stable);
		}
	}

	@Test
	public void timeoutScopeCancelsSlowQueryAndNestedScopesRestore() throws Exception {
		// SLEEP runs once per row, so the table below holds exactly one row and the query returns
		// one row.
		String sleep = Routes.isPostgreSQL() ? "SELECT pg_sleep(%s)" : "SELECT SLEEP(%s) FROM t_x_sleep";
		if (!Routes.isPostgreSQL()) {
			Databases.dropTables("main", "t_x_sleep");
			xdb.execute("CREATE TABLE t_x_sleep (fid INT)");
			xdb.update("INSERT INTO t_x_sleep (fid) VALUES (1)");
			holder.commit();
		}
		try (QueryTimeout t = xdb.timeout(1)) {
			// The inner 10 s scope overrides the outer 1 s one, so a 1.5 s sleep completes.
			try (QueryTimeout t2 = xdb.timeout(10)) {
				assertEquals(1, rows(xdb.query(String.format(sleep, "1.5"))).size());
			}
			// Once the inner scope has closed, the 1 s limit applies again and the 3 s sleep must
			// end in an SQLException.
			rows(xdb.query(String.format(sleep, "3")));
			fail("not timed out");
		} catch (SQLException e) {
			// expected
		}
		// Outside both scopes no timeout applies, so the same 1.5 s sleep succeeds.
		assertEquals(1, rows(xdb.query(String.format(sleep, "1.5"))).size());
	}

	@Test
	public void ksqlTimePatternParameterBindsAsTimestampAndDate() throws Exception {
		Databases.dropTables("main", "t_x_ts");
		xdb.execute("CREATE TABLE t_x_ts (fid INT, fdate " + (Routes.isPostgreSQL() ? "TIMESTAMP" : "DATETIME") + ")");
		xdb.update("INSERT INTO t_x_ts (fid, fdate) VALUES (?, ?)", 1, Timestamp.valueOf("2024-01-02 03:04:05"));
		holder.commit();
		Field pattern = XDBConfig.class.getDeclaredField("paramWithKSQLTimePattern"); // xdb.param.withKSQLTimePattern
		pattern.setAccessible(true);
		// The field is private and static, so it is set by reflection and always cleared in
		// finally.
		pattern.set(null, true);
		try {
			// The two string parameters are written in JDBC escape form; they match only if they
			// bind as a timestamp and a date.
			assertEquals(ids(1), rows(xdb.query("SELECT fid FROM t_x_ts WHERE fdate = ? AND CAST(fdate AS DATE) = ?",
					"{ts '2024-01-02 03:04:05'}", "{d'2024-01-02'}")));
		} finally {
			pattern.set(null, false);
		}
	}

	@Test
	public void plainWritesFollowManageContextRoute() throws Exception {
		for (String route : new String[] { "main", "r2" }) {
			Databases.dropTables(route, "t_x_mng");
			// The table is created with plain JDBC on each route, so XDB has no sharding config
			// for it.
			try (java.sql.Connection con = Routes.open(route)) {
				con.createStatement().execute("CREATE TABLE t_x_mng (fid INT)");
			}
		}
		try (XDBManageContext m = xdb.withManageContext()) {
			// Inside the manage context the insert goes to r2; once it is closed, writes go back
			// to main.
			m.setRoute("r2");
			xdb.update("INSERT INTO t_x_mng (fid) VALUES (?)", 1);
		}
		xdb.update("INSERT INTO t_x_mng (fid) VALUES (?)", 2);
		assertArrayEquals(new int[] { 1, 1 }, xdb.executeBatch("INSERT INTO t_x_mng (fid) VALUES (?)",
				Arrays.asList(new Object[] { 4 }, new Object[] { 5 })));
		// The batch UPDATE turns fid 2 into 3, giving main 3, 4, 5 and leaving r2 with 1.
		assertArrayEquals(new int[] { 1 }, xdb.executeBatch("UPDATE t_x_mng SET fid = 3 WHERE fid = 2"));
		// This single commit also makes the r2 row visible to plain JDBC.
		holder.commit();
		assertEquals(ids(1), rows("r2", "SELECT fid FROM t_x_mng"));
		assertEquals(ids(3, 4, 5), rows("main", "SELECT fid FROM t_x_mng ORDER BY fid"));
	}

	@Test
	public void contextListenerHearsEachShardedStatement() throws Exception {
		shard("t_x_lsn", new HashModStrategy(2));
		List<Integer> heard = new ArrayList<>();
		try (XDBContext ctx = XDB.createContext()) {
			// Each notification records how many ShardingResults it carried.
			ctx.addShardingListener(srs -> heard.add(srs.length));
			xdb.update("INSERT INTO t_x_lsn (fid, fk) VALUES (?, ?)", 1, 1);
			// The three-row batch is heard as one call carrying three results.
			xdb.executeBatch("INSERT INTO t_x_lsn (fid, fk) VALUES (?, ?)",
					Arrays.asList(new Object[] { 2, 2 }, new Object[] { 3, 3 }, new Object[] { 4, 4 }));
			rows(xdb.query("SELECT fid FROM t_x_lsn"));
			// an inner context's statements are heard by the inner context only
			try (XDBContext inner = XDB.createContext()) {
				xdb.update("DELETE FROM t_x_lsn WHERE fid = ?", 4);
			}
		}
		// Runs after the outer context closed, so it adds nothing; heard is therefore insert 1,
		// batch 3, query 1.
		xdb.update("DELETE FROM t_x_lsn");
		assertEquals(Arrays.asList(1, 3, 1), heard);
	}

	@Test
	public void failingStatementRollsBackAndThrowsSQLException() throws Exception {
		shard("t_x_fail", new HashModStrategy(2));
		xdb.update("INSERT INTO t_x_fail (fid, fk) VALUES (?, ?)", 1, 1);
		try {
			// fid 1 already exists, so the second row fails on a duplicate key.
			xdb.executeBatch("INSERT INTO t_x_fail (fid, fk) VALUES (?, ?)",
					Arrays.asList(new Object[] { 2, 2 }, new Object[] { 1, 1 }));
			fail("duplicate key accepted");
		} catch (SQLException e) {
			// expected
		}
		try (ExtContextThreadCloser c = callerContext()) {
			// The bad column fails on the parallel path, and the lent connections must still be
			// closed.
			rows(xdb.query("SELECT nosuchcolumn FROM t_x_fail"));
			fail("bad column accepted");
		} catch (SQLException e) {
			assertLentReleased();
		}
		holder.commit();
		// Both shards are empty after commit: the failure also rolled back the earlier fid 1
		// insert and the fid 2 row of the batch.
		assertEquals(Arrays.asList(), rows("main", "SELECT fid FROM t_x_fail$1"));
		assertEquals(Arrays.asList(), rows("main", "SELECT fid FROM t_x_fail$0"));
	}

	@Test
	public void exceedShardingQueryLimitRefusesWideQueriesInItsScope() throws Exception {
		shard("t_x_lim", new HashModStrategy(3), new long[] { 1, 1 }, new long[] { 2, 2 }, new long[] { 3, 3 });
		Supplier<Boolean> stable = XDBConfig.getMergeStableEnableSupplier();
		// A limit of 2 is below the 3 shard tables, so a query without fk touches too many.
		XDBConfig.get().setExceedShardingtableQueryLimit(2);
		try {
			// Both merge modes, stable and not, must enforce the limit.
			for (boolean st : new boolean[] { true, false }) {
				XDBConfig.setMergeStableEnableSupplier(() -> st);
				try (ExceedShardingQueryLimit l = ExceedShardingQueryLimit.create()) {
					try {
						rows(xdb.query("SELECT fid FROM t_x_lim"));
						fail("limit not applied");
					} catch (SQLException e) {
						// expected
					}
					// fk = 2 touches one table, within the limit.
					assertEquals(ids(2), rows(xdb.query("SELECT fid FROM t_x_lim WHERE fk = ?", 2)));
					l.setSkipExceedLimit(true);
					assertEquals(3, rows(xdb.query("SELECT fid FROM t_x_lim")).size());
				}
				// Outside the scope the limit no longer refuses the wide query.
				assertEquals(3, rows(xdb.query("SELECT fid FROM t_x_lim")).size());
			}
		} finally {
			// Resets the global limit to 12 after the test.
			XDBConfig.get().setExceedShardingtableQueryLimit(12);
			XDBConfig.setMergeStableEnableSupplier(stable);
		}
	}

	@Test
	public void committedDataMoveIsPublishedAndBroadcast() throws Exception {
		List<ShardingDataMoveMeta> fromCluster = new CopyOnWriteArrayList<>();
		CountDownLatch told = new CountDownLatch(1);
		// The overriding strategy keeps the default handling and records only cluster
		// notifications; the latch marks their arrival.
		shard("t_x_move", new HashModStrategy(3) {
			@Override
			public void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> list, boolean cluster) {
				super.onShardingDataMoveCommitted(list, cluster);
				if (cluster) {
					fromCluster.addAll(list);
					told.countDown();
				}
			}
		}, new long[] { 1, 1 }, new long[] { 2, 1 }, new long[] { 3, 2 });
		List<ShardingDataMoveCommittedEvent> published = new CopyOnWriteArrayList<>();
		EventBus.subscribe(ShardingDataMoveCommittedEvent.class, e -> {
			// The event bus is global, so only events for this table are kept.
			if (e.getMainTable().equals("t_x_move")) {
				published.add(e);
			}
		});
		assertEquals(1, xdb.update("UPDATE t_x_move SET fk = ? WHERE fid = ?", 2, 1));
		// Nothing is published before the move is committed.
		assertEquals(0, published.size());
		holder.commit();
		assertEquals(1, published.size());
		assertEquals(1L, ((Number) published.get(0).getShardingDataMoveMetaList().get(0).getPKValue()).longValue());
		// The cluster notification may come on another thread, so the test waits up to 5 s.
		assertTrue(told.await(5, TimeUnit.SECONDS));
		assertEquals(1, fromCluster.size());
		// fid 1 moved from $1 (fk 1) to $2 (fk 2), joining fid 3; fid 2 stays in $1.
		assertEquals(ids(1, 3), rows("main", "SELECT fid FROM t_x_move$2 ORDER BY fid"));
		assertEquals(ids(2), rows("main", "SELECT fid FROM t_x_move$1"));
	}
}
