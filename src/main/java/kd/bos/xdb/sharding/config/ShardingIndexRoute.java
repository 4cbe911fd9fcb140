/*
 * Maps a main table's physical tables to database routes. Data tables are routed by the numeric
 * suffix through indexRoutes, falling back to the main route. Every other table goes to the main
 * route. Routes other than the main one form the archive set, and dbRoutes lists the main route
 * first, then the archives.
 */
package kd.bos.xdb.sharding.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.tablemanager.TableName;

/**
 * 主表各物理表的数据库路由：分表按分片序号路由(未指定的走主路由)，其它路由为归档库；
 * 原型表、原始快照表、索引表等非分表走主路由。
 */
public class ShardingIndexRoute {
	private final String mainRouteKey;
	private final Map<Long, String> indexRoutes;
	private final Set<String> archiveRoutes;
	private final Set<String> dbRoutes;

	/**
	 * @param mainRouteKey 主路由
	 * @param indexRoutes  分片序号到路由，可为null
	 */
	public ShardingIndexRoute(String mainRouteKey, Map<Long, String> indexRoutes) {
		this.mainRouteKey = mainRouteKey;
		// A copy is taken, so later changes to the caller's map have no effect; null becomes an
		// empty map.
		this.indexRoutes = indexRoutes == null ? Collections.<Long, String>emptyMap() : new HashMap<>(indexRoutes);
		Set<String> archives = new LinkedHashSet<>();
		for (String route : this.indexRoutes.values()) {
			// A route equal to the main route is not treated as an archive; a null route value
			// throws NullPointerException.
			if (!route.equals(mainRouteKey)) {
				archives.add(route);
			}
		}
		Set<String> all = new LinkedHashSet<>();
		all.add(mainRouteKey);
		all.addAll(archives);
		this.archiveRoutes = Collections.unmodifiableSet(archives);
		this.dbRoutes = Collections.unmodifiableSet(all);
	}

	public String getRoute(String physicalTable) {
		TableName tn = TableName.of(physicalTable);
		// Example: suffix 3 with indexRoutes {3=arch} gives arch; suffix 4 falls back to the main
		// route.
		if (tn.isDataTable()) {
			return getRoute(Long.parseLong(tn.getSuffix()));
		}
		return mainRouteKey;
	}

	public String getRoute(long shardingIndex) {
		String route = indexRoutes.get(shardingIndex);
		return route == null ? mainRouteKey : route;
	}

	/**
	 * 归档路由(主路由以外的路由)，接收原型表DDL的副本
	 */
	public Set<String> getAllArchiveRoutes() {
		return archiveRoutes;
	}

	/**
	 * 所有存放索引表的路由，主路由在前
	 */
	public Set<String> getDbRoutes() {
		return dbRoutes;
	}

	public String getMainRouteKey() {
		return mainRouteKey;
	}

	@Override
	public String toString() {
		return mainRouteKey + indexRoutes;
	}
}
