/*
 * Runs PostgreSQL high-batch writes through DBHighBatchContext and checks whether each batch took
 * the COPY path. It also checks that sharded inserts, updates and deletes land in the right shard
 * tables. Ineligible SQL or column types fall back to the normal batch but still apply their rows.
 * Timestamps written by COPY read back as the normal batch writes them. The onlyPostgreSQL hook
 * skips every test on other databases.
 */
package kd.bos.xdb.highbatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import caller.standin.Databases;
import caller.standin.Routes;
import kd.bos.xdb.DbTest;
import kd.bos.xdb.XDB;
import kd.bos.xdb.highbatch.pgseries.PostgreSqlHighBatch;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

public class PgHighBatchTest extends DbTest {

	@Before
	public void onlyPostgreSQL() {
		Assume.assumeTrue(Routes.isPostgreSQL());
	}

	/** Rows from..to: (fid, fk, "n" + fid) to insert, or ("u" + fid, fid, fk) to update. */
	private static List<Object[]> params(int from, int to, boolean update) {
		List<Object[]> ret = new ArrayList<>();
		for (long i = from; i <= to; i++) {
			// Update rows follow the parameter order of SET fname = ? WHERE fid = ? AND fk = ?.
			ret.add(update ? new Object[] { "u" + i, i, i } : new Object[] { i, i, "n" + i });
		}
		return ret;
	}

	private static List<List<Object>> ids(Object... ids) {
		List<List<Object>> ret = new ArrayList<>();
		for (Object id : ids) {
			ret.add(Arrays.asList(id));
		}
		return ret;
	}

	@Test
	public void insertUpdateDeleteOverShardsGoThroughCopy() throws Exception {
		XDB xdb = XDB.get();
		shardedTable("t_hb_rows", new HashModStrategy(3), false);

		// batch size 2: shard 1 gets rows 1,4,7 in two COPY rounds in one transaction
		try (DBHighBatchContext ctx = DBHighBatchContext.createAndSet("fid", 2)) {
			xdb.executeBatch("INSERT INTO t_hb_rows (fid, fk, fname) VALUES (?, ?, ?)", params(1, 7, false));
			// getHighBatchResult reflects the latest batch, so it is checked after each one.
			assertTrue(ctx.toString(), ctx.getHighBatchResult().isHighBatch());
			holder.commit();
			assertEquals(ids(3L, 6L), rows("main", "SELECT fid FROM t_hb_rows$0 ORDER BY fid"));
			assertEquals(ids(1L, 4L, 7L), rows("main", "SELECT fid FROM t_hb_rows$1 ORDER BY fid"));
			assertEquals(ids(2L, 5L), rows("main", "SELECT fid FROM t_hb_rows$2 ORDER BY fid"));

			// Rows 2..5 have fid = fk, so each update row finds its own shard and renames it to
			// u2..u5.
			xdb.executeBatch("UPDATE t_hb_rows SET fname = ? WHERE fid = ? AND fk = ?", params(2, 5, true));
			assertTrue(ctx.toString(), ctx.getHighBatchResult().isHighBatch());
			// no sharding field in the condition: each row goes to every shard table
			xdb.executeBatch("DELETE FROM t_hb_rows WHERE fid = ? AND fname = ?", Arrays.asList(
					new Object[] { 1L, "n1" }, new Object[] { 6L, "n6" }, new Object[] { 7L, "u7" }));
			assertTrue(ctx.toString(), ctx.getHighBatchResult().isHighBatch());
			// Row (7, u7) matches nothing, since row 7 is still named n7, so only fids 1 and 6 are
			// deleted.
			holder.commit();
		}
		assertEquals(Arrays.asList(Arrays.asList(2L, "u2"), Arrays.asList(3L, "u3"), Arrays.asList(4L, "u4"),
				Arrays.asList(5L, "u5"), Arrays.asList(7L, "n7")),
				rows("main", "SELECT fid, fname FROM t_hb_rows$0 UNION ALL SELECT fid, fname FROM t_hb_rows$1"
						+ " UNION ALL SELECT fid, fname FROM t_hb_rows$2 ORDER BY 1"));
	}

	@Test
	public void unshardedCopyAndFallBackOnIneligibleSql() throws Exception {
		Databases.dropTables("main", "t_hb_plain");
		XDB xdb = XDB.get();
		xdb.execute("CREATE TABLE t_hb_plain (fid BIGINT NOT NULL, fname VARCHAR(20), fday DATE)");
		holder.commit();
		try (DBHighBatchContext ctx = DBHighBatchContext.createAndSet()) {
			xdb.executeBatch("INSERT INTO t_hb_plain (fid, fname) VALUES (?, ?)", Arrays.asList(
					new Object[] { 1L, "a" }, new Object[] { 2L, "b" }));
			// A plain insert with supported columns takes the COPY path without a sharding config.
			assertTrue(ctx.toString(), ctx.getHighBatchResult().isHighBatch());
			// a condition other than col = ?
			xdb.executeBatch("UPDATE t_hb_plain SET fname = ? WHERE fid >= ?", Arrays.asList(
					new Object[] { "x", 1L }, new Object[] { "y", 2L }));
			assertFalse(ctx.getHighBatchResult().isHighBatch());
			// a column type the COPY stream does not write
			xdb.executeBatch("INSERT INTO t_hb_plain (fid, fday) VALUES (?, ?)", Arrays.asList(
					new Object[] { 3L, java.sql.Date.valueOf("2026-01-02") }, new Object[] { 4L, null }));
			assertFalse(ctx.getHighBatchResult().isHighBatch());
			// Both fallback batches still applied: fid >= 1 set x on 1 and 2, then fid >= 2 set y
			// on 2.
			holder.commit();
		}
		// an empty row list is still a whole COPY stream (the count is one total in batch mode)
		HighBatchResult r = HighBatchExecutor.check("INSERT INTO t_hb_plain (fid, fname) VALUES (?, ?)", "main");
		// The batch info and the batch SQL must be built, in this order, before batchByCopyFromTb
		// can use the result.
		PostgreSqlHighBatch.instance.generalPgSqlBatchInfo(r, null);
		PostgreSqlHighBatch.instance.generalBatchSql(r, "t_hb_plain");
		// The empty list still yields one total, 0.
		assertArrayEquals(new int[] { 0 }, PostgreSqlHighBatch.instance.batchByCopyFromTb(holder.getConnection("main"),
				new ArrayList<Object[]>(), r));
		holder.commit();
		assertEquals(Arrays.asList(Arrays.asList(1L, "x", null), Arrays.asList(2L, "y", null),
				Arrays.asList(3L, null, java.sql.Date.valueOf("2026-01-02")), Arrays.asList(4L, null, null)),
				rows("main", "SELECT fid, fname, fday FROM t_hb_plain ORDER BY fid"));
	}

	@Test
	public void copyWritesTimestampsAsTheNormalBatch() throws Exception {
		Databases.dropTables("main", "t_hb_time");
		XDB xdb = XDB.get();
		xdb.execute("CREATE TABLE t_hb_time (fid BIGINT NOT NULL, ft TIMESTAMP)");
		holder.commit();
		java.sql.Timestamp t = java.sql.Timestamp.valueOf("2026-03-04 05:06:07.123");
		String sql = "INSERT INTO t_hb_time (fid, ft) VALUES (?, ?)";
		try (DBHighBatchContext ctx = DBHighBatchContext.createAndSet()) {
			xdb.executeBatch(sql, Arrays.asList(new Object[][] { { 1L, t }, { 2L, null } }));
			assertTrue(ctx.toString(), ctx.getHighBatchResult().isHighBatch());
		}
		// After the context closes, the same SQL runs as a normal batch for comparison.
		xdb.executeBatch(sql, Arrays.asList(new Object[][] { { 3L, t }, { 4L, null } }));
		holder.commit();
		// Rows from both paths compare equal, including the .123 fraction and the nulls.
		assertEquals(Arrays.asList(Arrays.asList(1L, t), Arrays.asList(2L, null), Arrays.asList(3L, t),
				Arrays.asList(4L, null)),
				rows("main", "SELECT fid, ft FROM t_hb_time ORDER BY fid"));
	}
}
