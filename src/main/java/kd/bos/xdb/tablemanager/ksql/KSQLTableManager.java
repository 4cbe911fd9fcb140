/*
 * Finds tables through KSQL_USERTABLES on the route or routes where a logical table's shards may
 * live. getShardingTable asks each route from routesOf with a LIKE on the upper-cased alias
 * prefix. putIfDataTable then keeps only data tables and orders them by index. routeOf, routesOf
 * and putIfDataTable are static and also serve MySQLTableManager and VersionedTableManager.
 */
package kd.bos.xdb.tablemanager.ksql;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingIndexRoute;
import kd.bos.xdb.tablemanager.AbstractTableManager;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 启用KSQL时（非MySQL类数据库）的表管理：通过KSQL_USERTABLES判断表是否存在、列出分表。
 */
public class KSQLTableManager extends AbstractTableManager {

	@Override
	public boolean existTable(String tableName) throws SQLException {
		return existTable(routeOf(tableName), tableName);
	}

	@Override
	public String[] getShardingTable(String originalTable) throws SQLException {
		TableName tn = TableName.of(originalTable);
		// Example: alias t_sal gives prefix t_sal$, matched as T_SAL$% against the upper-cased
		// catalog name.
		String prefix = tn.getAliasName() + '$';
		String sql = NoShardingHint.genNoShardingSQL("SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE UPPER(KSQL_TABNAME) LIKE ?");
		Map<Long, String> tables = new TreeMap<>();
		for (String dbRoute : routesOf(tn)) {
			try (XDBExternal xdbe = XDBExternal.requiresNew("getShardingTable")) {
				xdbe.query(dbRoute, sql, new Object[] { prefix.toUpperCase(Locale.ENGLISH) + '%' }, rs -> {
					try {
						while (rs.next()) {
							// '_' in the pattern matches any character under LIKE, so
							// putIfDataTable checks each row again before it counts.
							putIfDataTable(tables, prefix, rs.getString(1));
						}
					} catch (SQLException e) {
						throw ExceptionUtil.wrap(e);
					}
				});
			}
		}
		// TreeMap keys are shard indexes, so the array comes out in numeric order, such as 1, 2,
		// 10.
		return tables.values().toArray(new String[tables.size()]);
	}

	/**
	 * 分表所在路由：有分表配置时按其索引路由，否则为当前上下文路由
	 */
	public static String routeOf(String tableName) {
		MainTableConfig config = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
		// Without sharding config the table lives on the current context's route.
		return config == null ? ExtContext.get().getDBRoute() : config.getOptions().getIndexRoute().getRoute(tableName);
	}

	/**
	 * 逻辑表的分表可能所在的全部路由：主路由和归档路由
	 */
	public static Set<String> routesOf(TableName tn) {
		// LinkedHashSet keeps the main route first and drops repeated routes, so a shard index
		// found on both main and archive routes is taken from the main route.
		Set<String> routes = new LinkedHashSet<>();
		MainTableConfig config = XDBConfig.getShardingConfigProvider().getMainConfig(tn.getOriginalName());
		if (config == null) {
			routes.add(ExtContext.get().getDBRoute());
		} else {
			ShardingIndexRoute route = config.getOptions().getIndexRoute();
			routes.add(route.getMainRouteKey());
			routes.addAll(route.getAllArchiveRoutes());
		}
		return routes;
	}

	/**
	 * 名称以prefix（不区分大小写）开头的数据表按分表序号放入tables，同名只取一次
	 */
	public static void putIfDataTable(Map<Long, String> tables, String prefix, String table) {
		// regionMatches with ignoreCase compares only the first prefix.length() characters.
		if (table != null && table.regionMatches(true, 0, prefix, 0, prefix.length())) {
			TableName tn = TableName.of(table);
			if (tn.isDataTable()) {
				// Example: with prefix t_sal$, T_SAL$5 is put under key 5. t_sal$proto is not a
				// data table and is skipped. A second T_SAL$5 from a later route is ignored.
				tables.putIfAbsent(Long.parseLong(tn.getSuffix()), table);
			}
		}
	}
}
