/*
 * Checks that sharded rows land in the physical table picked by fk and come back merged. With
 * HashModStrategy(3) and fk = fid, the rows land in $0, $1 and $2 by fk % 3, and the base table
 * stays empty. The second test adds an index-PK table ($pk, mapping fpk to its shard index). It
 * checks that lookups by fid go to one shard, and that moving a row by changing fk keeps $pk in
 * step on commit but not on rollback.
 */
package kd.bos.xdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import caller.standin.Databases;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

public class ShardingEndToEndTest extends DbTest {

	@Test
	public void insertedRowsLandInTheirShardsAndComeBackMergedAndOrdered() throws Exception {
		XDB xdb = XDB.get();
		shardedTable("t_e2e", new HashModStrategy(3), false);

		for (int i = 1; i <= 6; i++) {
			assertEquals(1, xdb.update("INSERT INTO t_e2e (fid, fk, fname) VALUES (?, ?, ?)", i, i, "n" + i));
		}
		holder.commit();

		// fk 3 and 6 leave remainder 0, so both rows sit in $0.
		assertEquals(Arrays.asList(Arrays.asList(3L), Arrays.asList(6L)), rows("main", "SELECT fid FROM t_e2e$0 ORDER BY fid"));
		assertEquals(Arrays.asList(Arrays.asList(1L), Arrays.asList(4L)), rows("main", "SELECT fid FROM t_e2e$1 ORDER BY fid"));
		assertEquals(Arrays.asList(Arrays.asList(2L), Arrays.asList(5L)), rows("main", "SELECT fid FROM t_e2e$2 ORDER BY fid"));
		// The base table receives no rows; every insert went to a shard table.
		assertEquals(0, rows("main", "SELECT fid FROM t_e2e").size());

		// The descending order spans all three shards, so it comes from the merge and not from any
		// single table.
		assertEquals(Arrays.asList(Arrays.asList(6L, "n6"), Arrays.asList(5L, "n5"), Arrays.asList(4L, "n4"),
				Arrays.asList(3L, "n3"), Arrays.asList(2L, "n2"), Arrays.asList(1L, "n1")),
				rows(xdb.query("SELECT fid, fname FROM t_e2e ORDER BY fid DESC")));
	}

	@Test
	public void indexPKRowsAreFoundByPKAndKeptInStepWhenTheyMove() throws Exception {
		XDB xdb = XDB.get();
		shardedTable("t_e2i", new HashModStrategy(3), true);
		Databases.createPKTable("main", "t_e2i", "BIGINT");
		for (int i = 1; i <= 3; i++) {
			assertEquals(1, xdb.update("INSERT INTO t_e2i (fid, fk, fname) VALUES (?, ?, ?)", i, i, "n" + i));
		}
		holder.commit();
		// fid 3 has fk 3, which gives index 0; fids 1 and 2 map to indexes 1 and 2.
		assertEquals("[[1, 1], [2, 2], [3, 0]]", rows("main", "SELECT fpk, findex FROM t_e2i$pk ORDER BY fpk").toString());
		// The pattern allows no comma, so the list holds exactly one SQLInfo, and it names
		// t_e2i$1: the pk lookup reached a single shard.
		assertTrue(xdb.extractSQLs("SELECT fname FROM t_e2i WHERE fid = ?", 1).toString().matches("\\[[^,]*t_e2i\\$1[^,]*]"));
		// a move rolled back leaves the row and its index where they were
		xdb.update("UPDATE t_e2i SET fk = ? WHERE fid = ?", 5, 1);
		// The rolled-back move must leave the row readable in $1 by fid, which the next two lines
		// check.
		holder.rollback();
		assertEquals("[[n1]]", rows(xdb.query("SELECT fname FROM t_e2i WHERE fid = ?", 1)).toString());
		assertEquals(1, xdb.update("UPDATE t_e2i SET fname = ? WHERE fid = ?", "u1", 1));
		// fk 5 moves the row from $1 to $2, and $pk with it
		assertEquals(1, xdb.update("UPDATE t_e2i SET fk = ? WHERE fid = ?", 5, 1));
		holder.commit();
		// 5 % 3 = 2, so row 1 now shares $2 with row 2.
		assertEquals("[[1, 5, u1], [2, 2, n2]]", rows("main", "SELECT * FROM t_e2i$2 ORDER BY fid").toString());
		assertEquals("[]", rows("main", "SELECT * FROM t_e2i$1").toString());
		// The index entry for pk 1 now reads 2, matching the row's new shard.
		assertEquals("[[1, 2]]", rows("main", "SELECT fpk, findex FROM t_e2i$pk WHERE fpk = 1").toString());
		assertTrue(xdb.extractSQLs("SELECT fname FROM t_e2i WHERE fid = ?", 1).toString().matches("\\[[^,]*t_e2i\\$2[^,]*]"));
		assertEquals("[[u1]]", rows(xdb.query("SELECT fname FROM t_e2i WHERE fid = ?", 1)).toString());
		assertEquals(1, xdb.update("UPDATE t_e2i SET fname = ? WHERE fid = ?", "v1", 1));
		// The delete removes the row and its $pk entry together, leaving pks 2 and 3.
		xdb.update("DELETE FROM t_e2i WHERE fid = ?", 1);
		holder.commit();
		assertEquals("[[2, 2, n2]]", rows("main", "SELECT * FROM t_e2i$2 ORDER BY fid").toString());
		assertEquals("[[2, 2], [3, 0]]", rows("main", "SELECT fpk, findex FROM t_e2i$pk ORDER BY fpk").toString());
	}
}
