// Stand-in for the caller's data-access layer (not part of this library): one transaction per
// thread over the routes it touches. getConnection gives the route's transaction connection (opened
// on first use, auto-commit off, READ COMMITTED as such a layer sets it: under MariaDB's default
// REPEATABLE READ a transaction cannot use a shard table created after its first read);
// getParallelConnection a separate auto-commit connection that release closes. commit/rollback
// report the end to XDBTransactionHook first, as the library expects. In KSQL mode on PostgreSQL the
// connections run the KSQL statements that KSQLConnection translates.
package caller.standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.transaction.XDBTransactionHook;

public class JdbcConnectionHolder implements ParallelConnectionHolder, AutoCloseable {

	private final Map<String, Connection> txConnections = new LinkedHashMap<>();

	@Override
	public DBType getDBType() {
		return Routes.dbType();
	}

	@Override
	public synchronized Connection getConnection(String dbRoute) throws SQLException {
		Connection con = txConnections.get(dbRoute);
		if (con == null) {
			con = KSQLConnection.wrap(Routes.open(dbRoute));
			con.setAutoCommit(false);
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			txConnections.put(dbRoute, con);
		}
		return con;
	}

	@Override
	public Connection getParallelConnection(String dbRoute) throws SQLException {
		return KSQLConnection.wrap(Routes.open(dbRoute));
	}

	@Override
	public synchronized void release(Connection con) throws SQLException {
		if (!txConnections.containsValue(con)) {
			con.close();
		}
	}

	public void commit() throws SQLException {
		end(false);
	}

	public void rollback() throws SQLException {
		end(true);
	}

	private synchronized void end(boolean rollback) throws SQLException {
		XDBTransactionHook.beforeEnd(rollback);
		for (Connection con : txConnections.values()) {
			if (rollback) {
				con.rollback();
			} else {
				con.commit();
			}
		}
	}

	@Override
	public synchronized void close() throws SQLException {
		for (Connection con : txConnections.values()) {
			con.rollback();
			con.close();
		}
		txConnections.clear();
	}
}
