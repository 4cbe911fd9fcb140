/*
 * Runs each kind of statement against tables sharded by fk over three physical tables and checks
 * where the rows land. It reads t$0, t$1 and t$2 directly through rows("main", ...) or counts the
 * per-shard statements from extractSQLs. shard builds and fills a table through DbTest's
 * shardedTable. Tests commit before reading the physical tables and roll back after a failure they
 * expect.
 */
package kd.bos.xdb.sharding.sql;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Assume;
import org.junit.Test;

import caller.standin.Routes;
import kd.bos.xdb.DbTest;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

/** Sharding per statement type through XDB.get(): t (fid, fk, fname) sharded by fk % 3. */
public class ShardingSQLTest extends DbTest {

	private final XDB xdb = XDB.get();

	/** Creates t, shards it by fk over 3 tables and inserts rows (fid, fk) = (i, i) for the given i. */
	private MainTableConfig shard(String t, int... fids) throws Exception {
		MainTableConfig c = shardedTable(t, new HashModStrategy(3), false);
		for (int i : fids) {
			// fk equals fid, so 1 and 4 go to $1 (fk % 3 = 1) and 2 goes to $2.
			xdb.update("INSERT INTO " + t + " (fid, fk, fname) VALUES (?, ?, ?)", i, i, "n" + i);
		}
		holder.commit();
		return c;
	}

	private static List<List<Object>> fids(String table) throws Exception {
		return rows("main", "SELECT fid FROM " + table + " ORDER BY fid");
	}

	@Test
	public void selectJoinsMainAndChildOnTheSameSuffixAndShardsSubquery() throws Exception {
		MainTableConfig c = shard("t_s_sel", 1, 2, 4);
		xdb.execute("CREATE TABLE t_s_sel_e (feid BIGINT NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, fqty INT)");
		holder.commit();
		XDBConfig.getShardingConfigProvider().addConfig(new ChildrenTableConfig(c, "t_s_sel_e", "feid", "fid", true));
		XDBConfig.getTableManager().createPrototypeTable("t_s_sel_e");
		for (int i : new int[] { 1, 2, 4 }) {
			// the child row follows its main row's shard: a hint context, or the same hint as the SQL's head comment
			try (ShardingHintContext h = ShardingHintContext.create("t_s_sel", new HintCondition("fk", FilterType.eq, i))) {
				// fid 4 uses the hint string as the SQL's head; 1 and 2 set the context instead.
				if (i == 4) {
					xdb.update(h.toShardingHintString() + " INSERT INTO t_s_sel_e (feid, fid, fqty) VALUES (?, ?, ?)", 10 + i, i, i);
				} else {
					h.set();
					xdb.update("INSERT INTO t_s_sel_e (feid, fid, fqty) VALUES (?, ?, ?)", 10 + i, i, i);
				}
			}
		}
		holder.commit();
		assertEquals(asList(asList(1L), asList(4L)), fids("t_s_sel_e$1"));

		String join = "SELECT a.fid, e.fqty FROM t_s_sel a JOIN t_s_sel_e e ON a.fid = e.fid WHERE a.fk IN (?, ?) ORDER BY a.fid";
		// fk 1 and fk 4 both map to $1, so a single statement joins t_s_sel$1 with t_s_sel_e$1.
		List<SQLInfo> sis = xdb.extractSQLs(join, 1, 4);
		assertEquals(1, sis.size());
		// Quote characters are stripped first, because dialects quote names differently.
		assertTrue(sis.get(0).getSql(), sis.get(0).getSql().replaceAll("[`\"]", "").matches("(?s).*t_s_sel\\$1 a.*t_s_sel_e\\$1 e.*"));
		assertEquals(asList(asList(1L, 1L), asList(4L, 4L)), rows(xdb.query(join, 1, 4)));
		// across all shards, each main shard joins its own child shard
		assertEquals(3, rows(xdb.query("SELECT a.fid FROM t_s_sel a JOIN t_s_sel_e e ON a.fid = e.fid")).size());

		// fk = 2 routes to $2, where the child row of fid 2 has fqty 2 > 0.
		assertEquals(asList(asList(2L)), rows(xdb.query(
				"SELECT fid FROM t_s_sel WHERE fk = ? AND fid IN (SELECT fid FROM t_s_sel_e WHERE fqty > ?)", 2, 0)));
		// an array bound to <> or NOT LIKE excludes each of its values; NOT LIKE's _ is one character
		assertEquals(asList(asList(4L)), rows(xdb.query("SELECT fid FROM t_s_sel WHERE fname <> ? AND fname NOT LIKE ?",
				new Object[] { "n1", "x" }, new Object[] { "n2%", "y%" })));
		// _ matches one character, so 'n_2' needs three characters and excludes neither 'n1' nor
		// 'n2'.
		assertEquals(asList(asList(1L), asList(2L)), rows(xdb.query(
				"SELECT fid FROM t_s_sel WHERE fname IN (?, ?) AND fname NOT LIKE ? ORDER BY fid", "n1", "n2", "n_2")));
	}

	@Test
	public void insertNeedsEveryShardingFieldAndOneShardPerStatement() throws Exception {
		shard("t_s_ins");
		// fk 1 and fk 4 share $1, so one statement inserts both rows.
		assertEquals(2, xdb.update("INSERT INTO t_s_ins (fid, fk, fname) VALUES (?, ?, ?), (?, ?, ?)", 1, 1, "a", 4, 4, "b"));
		holder.commit();
		assertEquals(asList(asList(1L), asList(4L)), fids("t_s_ins$1"));
		// The first statement lacks fk; the second puts fk 2 and fk 3 in different shards.
		for (String sql : new String[] { "INSERT INTO t_s_ins (fid, fname) VALUES (?, ?)",
				"INSERT INTO t_s_ins (fid, fk, fname) VALUES (?, 2, ?), (?, 3, ?)" }) {
			try {
				xdb.update(sql, 7, "x", 8, "y");
				fail(sql);
			} catch (Exception expected) {
				holder.rollback();
			}
		}
		// Only the two earlier rows exist, so neither refused insert left a row.
		assertEquals(asList(asList(2L)), rows(xdb.query("SELECT COUNT(*) FROM t_s_ins")));
	}

	@Test
	public void updateAndDeleteByShardingFieldTouchOneShard() throws Exception {
		shard("t_s_upd", 1, 2, 4);
		assertEquals(1, xdb.extractSQLs("UPDATE t_s_upd SET fname = ? WHERE fk = ?", "u", 4).size());
		assertEquals(1, xdb.update("UPDATE t_s_upd SET fname = ? WHERE fk = ?", "u", 4));
		assertEquals(1, xdb.update("DELETE FROM t_s_upd WHERE fk = ?", 1));
		holder.commit();
		assertEquals(asList(asList(4L, "u")), rows("main", "SELECT fid, fname FROM t_s_upd$1"));
		// With no fk condition, every shard is updated, which reaches fid 2 in $2 and fid 4 in $1.
		assertEquals(2, xdb.update("UPDATE t_s_upd SET fname = ?", "all"));
		assertEquals(2, xdb.update("DELETE FROM t_s_upd WHERE fname = ?", "all"));
	}

	@Test
	public void updateOfTheShardingFieldMovesTheRowWithTheTransaction() throws Exception {
		shard("t_s_mov", 1, 2);
		// fk 1 → 5 moves the row from $1 to $2 (5 % 3 = 2).
		assertEquals(1, xdb.update("UPDATE t_s_mov SET fk = ?, fname = ? WHERE fid = ?", 5, "moved", 1));
		// The rollback undoes both sides of the move.
		holder.rollback();
		assertEquals(asList(asList(1L)), fids("t_s_mov$1"));
		assertEquals(asList(asList(2L)), fids("t_s_mov$2"));

		assertEquals(1, xdb.update("UPDATE t_s_mov SET fk = ?, fname = ? WHERE fid = ?", 5, "moved", 1));
		holder.commit();
		assertEquals(0, fids("t_s_mov$1").size());
		assertEquals(asList(asList(1L, 5L, "moved"), asList(2L, 2L, "n2")), rows("main", "SELECT fid, fk, fname FROM t_s_mov$2 ORDER BY fid"));
		assertEquals(asList(asList(1L, "moved")), rows(xdb.query("SELECT fid, fname FROM t_s_mov WHERE fk = ?", 5)));
	}

	@Test
	public void extractSQLsOfAShardingFieldUpdateLeavesTheRows() throws Exception {
		shard("t_s_ext", 1, 2);
		// extractSQLs only produces the statements, so the commit after it finds nothing changed.
		assertTrue(xdb.extractSQLs("UPDATE t_s_ext SET fk = ? WHERE fid = ?", 5, 1).size() > 0);
		holder.commit();
		assertEquals(asList(asList(1L, 1L)), rows("main", "SELECT fid, fk FROM t_s_ext$1"));
		assertEquals(asList(asList(2L, 2L)), rows("main", "SELECT fid, fk FROM t_s_ext$2"));
	}

	@Test
	public void ddlReachesPrototypeAndEveryShard() throws Exception {
		shard("t_s_ddl", 1, 2, 3);
		xdb.execute("ALTER TABLE t_s_ddl ADD fqty INT");
		xdb.execute("CREATE INDEX idx_t_s_ddl_fk ON t_s_ddl (fk)");
		holder.commit();
		for (String t : new String[] { "t_s_ddl$proto", "t_s_ddl$0", "t_s_ddl$1", "t_s_ddl$2" }) {
			// The SELECT fails unless the table has the new column; none of its values is set yet.
			assertEquals(t, 0, rows("main", "SELECT fqty FROM " + t + " WHERE fqty IS NOT NULL").size());
		}
		assertEquals(5, indexCount("t_s_ddl")); // prototype, snapshot and 3 shards
		xdb.execute("TRUNCATE TABLE t_s_ddl");
		holder.commit();
		// TRUNCATE empties every shard.
		assertEquals(0, fids("t_s_ddl$0").size() + fids("t_s_ddl$1").size() + fids("t_s_ddl$2").size());
		try {
			xdb.execute("DROP TABLE t_s_ddl");
			fail();
		} catch (java.sql.SQLException expected) {
			// DROP is refused with an SQLException whose cause is an IllegalArgumentException.
			assertTrue(expected.getMessage(), expected.getCause() instanceof IllegalArgumentException);
			holder.rollback();
		}
		assertEquals(0, fids("t_s_ddl$0").size());
	}

	private static int indexCount(String table) throws Exception {
		// Counts indexes named idx_t_s_ddl_fk…, from pg_indexes on PostgreSQL and from
		// information_schema.statistics otherwise.
		return rows("main", Routes.isPostgreSQL() ? "SELECT indexname FROM pg_indexes WHERE indexname LIKE 'idx_t_s_ddl_fk%'"
				: "SELECT index_name FROM information_schema.statistics WHERE table_schema = DATABASE() AND table_name LIKE '"
						+ table + "%' AND index_name LIKE 'idx_t_s_ddl_fk%'").size();
	}

	@Test
	public void commentReachesEveryShard() throws Exception {
		// COMMENT ON is PostgreSQL syntax, so the test is skipped elsewhere.
		Assume.assumeTrue(Routes.isPostgreSQL());
		shard("t_s_cmt", 1, 2, 3);
		xdb.execute("COMMENT ON COLUMN t_s_cmt.fname IS 'name'");
		holder.commit();
		// Five tables with that comment, the same count that the index test expects.
		assertEquals(5, rows("main", "SELECT c.relname FROM pg_description d JOIN pg_class c ON c.oid = d.objoid"
				+ " WHERE c.relname LIKE 't_s_cmt%' AND d.description = 'name'").size());
	}
}
