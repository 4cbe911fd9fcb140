/*
 * Collects the statements and connections opened by one XDB call so that close(rollback) can end
 * them together. Statements are closed first. Each connection is then handled in the order it was
 * registered: it is rolled back when rollback is asked and it is open and not auto-commit, then
 * handed back to the holder it came from. Route connections are registered as ordinary connections
 * too, so they are released the same way. Failures from closing, rolling back and releasing are
 * chained onto the first one, which is thrown only after every step has been tried.
 */
package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一次XDB调用打开的连接与语句：close时全部关闭，失败时(rollback)先回滚事务连接，再把连接交还给各自的holder。
 * 查询的集合在合并后的ResultSet关闭时才关闭。并行任务会同时使用，所以方法都同步。
 */
public class AutoCloseSet {
	/**
	 * Process-wide counter that gives each set its own parallelId, starting at 1.
	 */
	private static final AtomicLong ids = new AtomicLong();

	private final long parallelId = ids.incrementAndGet();
	private final List<Statement> statements = new ArrayList<>();
	/**
	 * LinkedHashMap keeps registration order, and close follows that order; registering the same
	 * connection again keeps its first position but replaces its holder.
	 */
	private final Map<Connection, ParallelConnectionHolder> connections = new LinkedHashMap<>();
	/**
	 * Filled only by addRouteConnection, so getRouteConnection returns null for a route whose
	 * transaction connection has not been taken yet.
	 */
	private final Map<String, Connection> routeConnections = new HashMap<>();
	/**
	 * Idle connections stay in connections as well, so close releases them even if no task polls
	 * them again.
	 */
	private final Map<String, Deque<Connection>> idleConnections = new HashMap<>();
	private boolean closed;

	public long parallelId() {
		return parallelId;
	}

	public synchronized void addStatement(Statement stmt) throws SQLException {
		statements.add(stmt);
	}

	/** 本次调用中路由的事务连接，尚未取得时为null */
	public synchronized Connection getRouteConnection(String dbRoute) {
		return routeConnections.get(dbRoute);
	}

	public synchronized void addRouteConnection(String dbRoute, Connection con, ParallelConnectionHolder holder) throws SQLException {
		addConnection(con, holder);
		routeConnections.put(dbRoute, con);
	}

	/** 登记一个额外连接，close时交还holder */
	public synchronized void addConnection(Connection con, ParallelConnectionHolder holder) throws SQLException {
		connections.put(con, holder);
	}

	/** 取一个已用完的额外连接以便复用，没有时为null */
	public synchronized Connection pollIdleConnection(String dbRoute) {
		Deque<Connection> idle = idleConnections.get(dbRoute);
		return idle == null ? null : idle.poll();
	}

	/** 任务用完的额外连接放回，供本次调用的其他任务复用；集合已关闭时直接交还holder */
	public synchronized void addIdleConnection(String dbRoute, Connection con) throws SQLException {
		// After close the pools are gone, so the connection goes straight back to its holder; a
		// connection never registered here is left untouched.
		if (closed) {
			ParallelConnectionHolder holder = connections.remove(con);
			if (holder != null) {
				holder.release(con);
			}
			return;
		}
		idleConnections.computeIfAbsent(dbRoute, k -> new ArrayDeque<>()).add(con);
	}

	public void close(boolean rollback) throws SQLException {
		List<Statement> stmts;
		Map<Connection, ParallelConnectionHolder> cons;
		// Only the flag and the snapshot are taken under the lock, so rollbacks and releases,
		// which may block on the database, run without holding it; a second call returns at once.
		synchronized (this) {
			if (closed) {
				return;
			}
			// Set before the snapshot, so any addIdleConnection that comes after this releases its
			// connection itself instead of pooling it where nothing would release it.
			closed = true;
			stmts = new ArrayList<>(statements);
			cons = new LinkedHashMap<>(connections);
			statements.clear();
			connections.clear();
			routeConnections.clear();
			idleConnections.clear();
		}
		SQLException error = null;
		for (Statement stmt : stmts) {
			try {
				stmt.close();
			} catch (SQLException e) {
				error = chain(error, e);
			}
		}
		for (Map.Entry<Connection, ParallelConnectionHolder> e : cons.entrySet()) {
			Connection con = e.getKey();
			try {
				// Connections that are already closed or in auto-commit are not rolled back.
				if (rollback && !con.isClosed() && !con.getAutoCommit()) {
					con.rollback();
				}
			} catch (SQLException x) {
				error = chain(error, x);
			} finally {
				// In finally, so a connection is still handed back when its rollback fails.
				try {
					e.getValue().release(con);
				} catch (SQLException x) {
					error = chain(error, x);
				}
			}
		}
		if (error != null) {
			throw error;
		}
	}

	/**
	 * setNextException appends to the end of first's chain, so the first failure stays the one
	 * thrown and every later one follows it.
	 */
	private static SQLException chain(SQLException first, SQLException next) {
		if (first == null) {
			return next;
		}
		first.setNextException(next);
		return first;
	}
}
