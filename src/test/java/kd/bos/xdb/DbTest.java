package kd.bos.xdb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import caller.standin.Databases;
import caller.standin.JdbcConnectionHolder;
import caller.standin.JdbcXDBExternal;
import caller.standin.Routes;
import caller.standin.SequenceIDGenner;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

/**
 * Base of the tests that run on a database: the caller's wiring with the stand-in (MariaDB, or
 * PostgreSQL in KSQL mode with -Dxdb.db=postgresql), an ExtContext on route "main" per test, and
 * plain JDBC to look at the physical tables.
 */
public abstract class DbTest {

	private static boolean wired;
	protected JdbcConnectionHolder holder;
	private ExtContextThreadCloser closer;

	protected static synchronized void wire() throws Exception {
		if (!wired) {
			XDBConfig.setup(null, null, null, null, JdbcXDBExternal::new);
			XDBConfig.setupIDGenner(new SequenceIDGenner());
			XDBConfig.setupXDBEnable(() -> true);
			XDBConfig.get().setUseKSQL(Routes.isPostgreSQL());
			Databases.prepare("main", "r2");
			wired = true;
		}
	}

	@Before
	public void openContext() throws Exception {
		wire();
		holder = new JdbcConnectionHolder();
		closer = new ExtContext("main", holder, null).setupThread();
	}

	@After
	public void closeContext() throws Exception {
		closer.close();
		holder.close();
		XDBConfig.getShardingConfigProvider().clearConfig();
	}

	/** Creates t (fid the key, fk, fname) on route main, shards it by fk with the strategy (index-PK if asked) and makes its prototype. */
	protected MainTableConfig shardedTable(String t, HashModStrategy strategy, boolean indexPK) throws Exception {
		Databases.dropTables("main", t);
		XDB.get().execute("CREATE TABLE " + t + " (fid BIGINT NOT NULL PRIMARY KEY, fk BIGINT NOT NULL, fname VARCHAR(20))");
		holder.commit();
		ShardingConfigOptions options = new ShardingConfigOptions();
		options.setDbRouteKey("main");
		MainTableConfig c = new MainTableConfig(t, t, t, "fid", new String[] { "fk" }, strategy, options, indexPK, true);
		XDBConfig.getShardingConfigProvider().addConfig(c);
		XDBConfig.getTableManager().createPrototypeTable(t);
		return c;
	}

	/** Rows of a query run with plain JDBC on a route, each row as a list. */
	protected static List<List<Object>> rows(String route, String sql) throws SQLException {
		try (Connection con = Routes.open(route); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rows(rs);
		}
	}

	protected static List<List<Object>> rows(ResultSet rs) throws SQLException {
		List<List<Object>> ret = new ArrayList<>();
		try (ResultSet r = rs) {
			int n = r.getMetaData().getColumnCount();
			while (r.next()) {
				List<Object> row = new ArrayList<>(n);
				for (int i = 1; i <= n; i++) {
					Object v = r.getObject(i);
					row.add(v instanceof Number ? (Object) ((Number) v).longValue() : v);
				}
				ret.add(row);
			}
		}
		return ret;
	}
}
