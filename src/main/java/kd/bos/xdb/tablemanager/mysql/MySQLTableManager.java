/*
 * Answers table existence and shard listings from the information_schema of the database each
 * route connects to. existTable without a route resolves it through KSQLTableManager.routeOf.
 * getShardingTable scans every route from routesOf and filters rows with putIfDataTable, so rows
 * are selected and ordered the same way as in KSQLTableManager.
 */
package kd.bos.xdb.tablemanager.mysql;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.AbstractTableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.ksql.KSQLTableManager;

/**
 * MySQL类数据库（不启用KSQL）的表管理：从当前库的information_schema判断表是否存在、列出分表（原生SQL，标记dialect）。
 */
public class MySQLTableManager extends AbstractTableManager {

	@Override
	public boolean existTable(String tableName) throws SQLException {
		return existTable(KSQLTableManager.routeOf(tableName), tableName);
	}

	@Override
	public boolean existTable(String dbRoute, String tableName) throws SQLException {
		String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(
				"select 1 from information_schema.tables where table_schema = database() and table_name = ?"));
		// The AtomicBoolean lets the callback hand back the result; any returned row means the
		// table exists.
		AtomicBoolean exist = new AtomicBoolean(false);
		try (XDBExternal xdbe = XDBExternal.requiresNew("existTable")) {
			// table_name is compared by equality, so the exact physical name must be passed.
			xdbe.query(dbRoute, sql, new Object[] { tableName }, rs -> {
				try {
					exist.set(rs.next());
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			});
		}
		return exist.get();
	}

	@Override
	public String[] getShardingTable(String originalTable) throws SQLException {
		TableName tn = TableName.of(originalTable);
		String prefix = tn.getAliasName() + '$';
		String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(
				"select table_name from information_schema.tables where table_schema = database() and table_name like ?"));
		Map<Long, String> tables = new TreeMap<>();
		for (String dbRoute : KSQLTableManager.routesOf(tn)) {
			try (XDBExternal xdbe = XDBExternal.requiresNew("getShardingTable")) {
				// The pattern is not upper-cased here; '_' is still a LIKE wildcard, so
				// putIfDataTable rechecks each row.
				xdbe.query(dbRoute, sql, new Object[] { prefix + '%' }, rs -> {
					try {
						while (rs.next()) {
							KSQLTableManager.putIfDataTable(tables, prefix, rs.getString(1));
						}
					} catch (SQLException e) {
						throw ExceptionUtil.wrap(e);
					}
				});
			}
		}
		// TreeMap keys give numeric order, and the main route's table wins when an index repeats
		// on an archive route.
		return tables.values().toArray(new String[tables.size()]);
	}
}
