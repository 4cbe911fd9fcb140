/*
 * Runs a small order table end to end through XDB. It configures XDB globally, then opens a
 * connection holder, a thread ExtContext on route main, and an XDBContext whose listener prints
 * every per-shard SQL. It creates t_order and t_order_entry, registers their sharding configs and
 * prototypes, and then runs inserts, selects, an update, a delete and an SQL extraction. Writes
 * last only through the explicit holder.commit() calls. The three resources close in reverse
 * order, so the listener goes first and the connections last.
 */
package example;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Arrays;

import caller.standin.Databases;
import caller.standin.JdbcConnectionHolder;
import caller.standin.JdbcXDBExternal;
import caller.standin.Routes;
import caller.standin.SequenceIDGenner;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

/**
 * The caller's part, and nothing more: wires the library to the caller's stand-in, shards t_order
 * (and its entry table t_order_entry) by customer over 4 tables, and runs SQL through XDB.get(),
 * printing the SQL each statement produced per shard and the rows that came back.
 * Run against the local MariaDB (or -Dxdb.db=postgresql): see README.
 */
public class XdbExample {

	public static void main(String[] args) throws Exception {
		// Global setup has to run before any XDB.get() or context below; of the five arguments
		// only the JdbcXDBExternal constructor reference is supplied.
		XDBConfig.setup(null, null, null, null, JdbcXDBExternal::new);
		XDBConfig.setupIDGenner(new SequenceIDGenner());
		XDBConfig.setupXDBEnable(() -> true);
		// KSQL mode is on exactly when the configured route is PostgreSQL.
		XDBConfig.get().setUseKSQL(Routes.isPostgreSQL());
		Databases.prepare("main");
		// Removes a t_order left by an earlier run, so the CREATE TABLE below does not meet an
		// existing table.
		Databases.dropTables("main", "t_order");

		try (JdbcConnectionHolder holder = new JdbcConnectionHolder();
				ExtContextThreadCloser closer = new ExtContext("main", holder, null).setupThread();
				XDBContext xctx = XDB.createContext()) {
			// Every sharded statement run while xctx is open reaches printSharding, so each
			// printed heading is followed by the SQL that each shard got.
			xctx.addShardingListener(XdbExample::printSharding);
			XDB xdb = XDB.get();
			xdb.execute("CREATE TABLE t_order (fid BIGINT NOT NULL PRIMARY KEY, fcustomerid BIGINT NOT NULL, "
					+ "fbillno VARCHAR(30), famount DECIMAL(19,2))");
			xdb.execute("CREATE TABLE t_order_entry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, "
					+ "fqty INT)");
			// The DDL is committed while both tables are still plain, before any sharding config
			// exists for them.
			holder.commit();

			ShardingConfigOptions options = new ShardingConfigOptions();
			options.setDbRouteKey("main");
			MainTableConfig order = new MainTableConfig("demo_order", "order", "t_order", "fid",
					new String[] { "fcustomerid" }, new HashModStrategy(4), options, false, true);
			ChildrenTableConfig entry = new ChildrenTableConfig(order, "t_order_entry", "fentryid", "fid", true);
			XDBConfig.getShardingConfigProvider().addConfigs(order, entry);
			XDBConfig.getTableManager().createPrototypeTable("t_order");
			XDBConfig.getTableManager().createPrototypeTable("t_order_entry");

			System.out.println("== insert");
			for (int i = 1; i <= 8; i++) {
				// fcustomerid is i % 5, so i = 1..8 gives customers 1, 2, 3, 4, 0, 1, 2, 3, and
				// famount runs 10 to 80.
				xdb.update("INSERT INTO t_order (fid, fcustomerid, fbillno, famount) VALUES (?, ?, ?, ?)", i, i % 5,
						"SO-" + i, 10 * i);
				// the entry rows follow their order's shard: the caller names the order's sharding value
				try (ShardingHintContext hint = ShardingHintContext.createAndSet("t_order",
						new HintCondition("fcustomerid", FilterType.eq, i % 5))) {
					// The hint's try block covers only this insert, so it never overrides the next
					// order insert, which carries its own fcustomerid.
					xdb.update("INSERT INTO t_order_entry (fentryid, fid, fqty) VALUES (?, ?, ?)", 100 + i, i, i);
				}
			}
			holder.commit();
			System.out.println("shard tables: " + Arrays.toString(xdb.getExistShardingTables("t_order")));

			System.out.println("== select by the sharding field");
			// One customer value selects one shard; customer 3 owns orders 3 and 8.
			print(xdb.query("SELECT fid, fbillno, famount FROM t_order WHERE fcustomerid = ? ORDER BY fid", 3));
			System.out.println("== select across all shards, ORDER BY");
			print(xdb.query("SELECT fid, fcustomerid, famount FROM t_order ORDER BY famount DESC"));
			System.out.println("== GROUP BY with COUNT and SUM");
			// Following the insert trace, customers 1, 2 and 3 count 2 each (customer 1 totals 10
			// + 60 = 70), while customers 0 and 4 count 1 each.
			print(xdb.query("SELECT fcustomerid, COUNT(*) cnt, SUM(famount) total FROM t_order GROUP BY fcustomerid"
					+ " ORDER BY fcustomerid"));
			System.out.println("== update");
			// Customer 1 matches orders 1 and 6, raising their amounts to 11 and 61.
			System.out.println("updated: " + xdb.update("UPDATE t_order SET famount = famount + 1 WHERE fcustomerid = ?", 1));
			System.out.println("== delete");
			// Customers 2 and 4 cover orders 2, 7 and 4.
			System.out.println("deleted: " + xdb.update("DELETE FROM t_order WHERE fcustomerid IN (?, ?)", 2, 4));
			holder.commit();
			// After the commit, orders 1, 3, 5, 6 and 8 remain.
			print(xdb.query("SELECT fid, fcustomerid, famount FROM t_order ORDER BY fid"));
			System.out.println("== extractSQLs");
			for (SQLInfo si : xdb.extractSQLs("SELECT COUNT(*) FROM t_order WHERE fcustomerid IN (?, ?)", 1, 2)) {
				System.out.println("  " + si.getDbRoute() + ": " + si.getSql() + " " + Arrays.deepToString(si.getParams()));
			}
		}
	}

	/**
	 * Besides each result, it follows getUnionShardingResult() until null, so every UNION branch's
	 * SQL is printed too; runs of whitespace collapse to keep each SQL on one line.
	 */
	private static void printSharding(ShardingResult[] srs) {
		for (ShardingResult sr : srs) {
			for (; sr != null; sr = sr.getUnionShardingResult()) {
				for (SQLInfo si : sr.getSQLInfos()) {
					System.out.println("  [" + si.getDbRoute() + "] " + si.getSql().replaceAll("\\s+", " ") + " "
							+ Arrays.deepToString(si.getParams()));
				}
			}
		}
	}

	private static void print(ResultSet rs) throws Exception {
		// The result set is closed on return, also when a read throws.
		try (ResultSet r = rs) {
			ResultSetMetaData md = r.getMetaData();
			while (r.next()) {
				StringBuilder sb = new StringBuilder("  ->");
				// Columns are numbered from 1, and labels are used, so aliases such as cnt and
				// total print as written.
				for (int i = 1; i <= md.getColumnCount(); i++) {
					sb.append(' ').append(md.getColumnLabel(i)).append('=').append(r.getObject(i));
				}
				System.out.println(sb);
			}
		}
	}
}
