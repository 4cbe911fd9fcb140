// Stand-in for the caller's data-access layer (not part of this library): runs the library's own
// SQL on a route's own connection, outside the caller's transaction. "requires new" keeps one
// connection per route in a transaction committed at close (rolled back if a call failed);
// "not supported" runs each statement with auto-commit. The default route is the current
// ExtContext's. In KSQL mode on PostgreSQL the connections run the KSQL statements that
// KSQLConnection translates.
package caller.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.ext.ExtContext;

public class JdbcXDBExternal extends XDBExternal {

	private final Map<String, Connection> connections = new HashMap<>();
	private boolean transactional;
	private boolean failed;

	@Override
	protected void begin(boolean requiresNew, String purpose) {
		this.transactional = requiresNew;
	}

	private Connection connection(String dbRoute) throws SQLException {
		Connection con = connections.get(dbRoute);
		if (con == null) {
			con = KSQLConnection.wrap(Routes.open(dbRoute));
			con.setAutoCommit(!transactional);
			connections.put(dbRoute, con);
		}
		return con;
	}

	private PreparedStatement prepare(String dbRoute, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = connection(dbRoute).prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				Object p = params[i];
				if (p instanceof java.util.Date && !(p instanceof java.sql.Date)) {
					p = new Timestamp(((java.util.Date) p).getTime());
				} else if (p instanceof Character) {
					p = p.toString();
				}
				ps.setObject(i + 1, p);
			}
		}
		return ps;
	}

	@Override
	public boolean execute(String dbRoute, String sql) {
		return execute(dbRoute, sql, null);
	}

	@Override
	public boolean execute(String sql) {
		return execute(ExtContext.get().getDBRoute(), sql, null);
	}

	@Override
	public boolean execute(String dbRoute, String sql, Object[] params) {
		try (PreparedStatement ps = prepare(dbRoute, sql, params)) {
			ps.execute();
			return true;
		} catch (SQLException e) {
			failed = true;
			throw new RuntimeException(e.getMessage() + ": " + sql, e);
		}
	}

	@Override
	public void query(String dbRoute, String sql, Object[] params, Consumer<ResultSet> handler) {
		try (PreparedStatement ps = prepare(dbRoute, sql, params); ResultSet rs = ps.executeQuery()) {
			handler.accept(rs);
		} catch (SQLException e) {
			failed = true;
			throw new RuntimeException(e.getMessage() + ": " + sql, e);
		}
	}

	@Override
	public boolean isUseTheSameDatabase(String route, String otherRoute) {
		return Routes.url(route).equals(Routes.url(otherRoute));
	}

	@Override
	public void close() {
		try {
			for (Connection con : connections.values()) {
				if (transactional) {
					if (failed) {
						con.rollback();
					} else {
						con.commit();
					}
				}
				con.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			connections.clear();
		}
	}
}
