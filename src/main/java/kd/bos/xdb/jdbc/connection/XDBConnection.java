/*
 * A shared singleton hands out connections for one XDB call. Route connections are cached per
 * route in the call's AutoCloseSet, under a lock on that set. Extra parallel connections are
 * recorded in lent while a task holds them, and releaseConnectionForQuery moves them to the set's
 * idle pool. The semaphore's permit count is read from XDBConfig once, when the class initializes.
 */
package kd.bos.xdb.jdbc.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.util.StringUtils;
import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelTag;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.ext.ExtContext;

/**
 * 为一次XDB调用取连接，登记在它的AutoCloseSet中，由AutoCloseSet关闭时交还。
 * 事务连接：每个路由一次调用只取一次；并行查询的额外连接：任务用完即放回集合，供同一次调用的其他任务复用。
 */
public class XDBConnection {
	private static final XDBConnection instance = new XDBConnection();
	private static final Semaphore globalParallelSizeSemaphore = new Semaphore(XDBConfig.get().getGlobalParallelSize());

	private static final class Lent {
		final AutoCloseSet acs;
		final String dbRoute;

		Lent(AutoCloseSet acs, String dbRoute) {
			this.acs = acs;
			this.dbRoute = dbRoute;
		}
	}

	/** 借给并行任务、尚未放回的额外连接 */
	private final Map<Connection, Lent> lent = new ConcurrentHashMap<>();

	public static XDBConnection get() {
		return instance;
	}

	/** 所有并行查询共用的并发上限 */
	public static Semaphore getGlobalParallelSizeSemaphore() {
		return globalParallelSizeSemaphore;
	}

	/**
	 * 查询用连接。管理模式、无并行标记、或须看到本事务未提交写入(writtenInTX，且未配置强制多连接)时用事务连接，
	 * 否则用额外连接。路由取标记中SQL的路由，没有时取当前上下文的路由。
	 */
	public Connection requireConnection(ParallelTag tag, boolean forManager, AutoCloseSet acs, boolean writtenInTX,
			String originalSQL) throws SQLException {
		String dbRoute = tag != null && tag.getSqlInfo() != null && !StringUtils.isEmpty(tag.getSqlInfo().getDbRoute())
				? tag.getSqlInfo().getDbRoute() : ExtContext.get().getDBRoute();
		ParallelConnectionHolder holder = ConnectionProvider.get().getConnectionHolder();
		// Route connections see the call's uncommitted writes; with forceParallelConn, a
		// transaction that has written still reads on extra connections.
		if (forManager || tag == null || (writtenInTX && !XDBConfig.get().isForceParallelConn())) {
			return routeConnection(acs, holder, dbRoute);
		}
		// Reuses an idle extra connection that another task of this call released; only a newly
		// obtained one is registered with the set.
		Connection con = acs.pollIdleConnection(dbRoute);
		if (con == null) {
			con = holder.getParallelConnection(dbRoute);
			acs.addConnection(con, holder);
		}
		// Owner and route are kept so that release can return the connection to the right pool
		// without the caller passing them.
		lent.put(con, new Lent(acs, dbRoute));
		return con;
	}

	/**
	 * 写用连接：路由curRoute(为空时取主路由mainRoute)的事务连接。
	 */
	public Connection requireConnection(AutoCloseSet acs, boolean forManager, String mainRoute, String curRoute)
			throws SQLException {
		String dbRoute = StringUtils.isEmpty(curRoute) ? mainRoute : curRoute;
		return routeConnection(acs, ConnectionProvider.get().getConnectionHolder(), dbRoute);
	}

	/**
	 * 查询执行完后调用：额外连接放回它的AutoCloseSet供复用；事务连接留到AutoCloseSet关闭。
	 */
	public void releaseConnectionForQuery(Connection con) throws SQLException {
		// Route connections never enter lent, so for them this does nothing.
		Lent l = lent.remove(con);
		if (l != null) {
			l.acs.addIdleConnection(l.dbRoute, con);
		}
	}

	private Connection routeConnection(AutoCloseSet acs, ParallelConnectionHolder holder, String dbRoute)
			throws SQLException {
		// Locking the set stops parallel tasks of one call from opening two route connections for
		// the same route.
		synchronized (acs) {
			Connection con = acs.getRouteConnection(dbRoute);
			if (con == null) {
				con = holder.getConnection(dbRoute);
				acs.addRouteConnection(dbRoute, con, holder);
			}
			return con;
		}
	}
}
