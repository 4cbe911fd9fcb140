/*
 * Holds one table's sharding options: the expected row range, sharding field definitions, index
 * definitions and routing settings, with lookups derived from them. Setting field or index
 * definitions rebuilds a name map or name set and feeds the shared table:field set that
 * hasIndexDefine checks.
 */
package kd.bos.xdb.sharding.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ShardingConfigOptions {
	private DataRowsRange dataRowsRange = DataRowsRange.less10;
	private FieldDefine[] shardDefines;
	private IndexDefine[] indexDefines;
	// 用table:field作为key进行判断
	private final Set<String> indexDefineCache = new HashSet<>();
	// key是分表字段名
	private Map<String, FieldDefine> shardingFieldNameMap = Collections.emptyMap();
	private Set<String> indexNameSet = Collections.emptySet();
	private String dbRouteKey;
	private ShardingIndexRoute indexRoute;
	private boolean logTable;

	public DataRowsRange getDataRowsRange() {
		return dataRowsRange;
	}

	public void setDataRowsRange(DataRowsRange dataRowsRange) {
		this.dataRowsRange = dataRowsRange;
	}

	public FieldDefine getShardingFieldDefines(String field) {
		// Lower-cases the argument, while the map keys are def.getField() as given; an unknown
		// name gives null.
		return shardingFieldNameMap.get(field.toLowerCase());
	}

	public FieldDefine[] getShardDefines() {
		return shardDefines;
	}

	public void setShardingFieldDefines(FieldDefine[] defines) {
		shardDefines = defines;
		// FieldDefine keeps its field lower-cased, as the lookups lower-case the name they are given.
		Map<String, FieldDefine> map = new HashMap<>(defines.length);
		for (FieldDefine def : defines) {
			indexDefineCache.add(def.getTable() + ':' + def.getField());
			map.put(def.getField(), def);
		}
		shardingFieldNameMap = Collections.unmodifiableMap(map);
	}

	public IndexDefine[] getIndexDefines() {
		return indexDefines;
	}

	public void setIndexDefines(IndexDefine[] indexDefines) {
		this.indexDefines = indexDefines;
		indexDefineCache.clear();
		if (indexDefines != null) {
			// Holds only field names, so the same field on two tables appears once; null
			// definitions give an empty set.
			Set<String> set = new HashSet<>(3);
			for (IndexDefine def : indexDefines) {
				indexDefineCache.add(def.getTable() + ':' + def.getField());
				set.add(def.getField());
			}
			indexNameSet = Collections.unmodifiableSet(set);
		} else {
			indexNameSet = Collections.emptySet();
		}
	}

	public boolean hasIndexDefine(String table, String field) {
		// Keys are "table:field" in lowercase, e.g. ("T_A", "FID") checks "t_a:fid"; FieldDefine
		// and IndexDefine store their names lower-cased, so entries given in upper case match too.
		return indexDefineCache.contains(table.toLowerCase() + ':' + field.toLowerCase());
	}

	public Set<String> getIndexNameSet() {
		return indexNameSet;
	}

	public String getDbRouteKey() {
		return dbRouteKey;
	}

	public void setDbRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	public ShardingIndexRoute getIndexRoute() {
		return indexRoute;
	}

	public void setIndexRoute(ShardingIndexRoute indexRoute) {
		this.indexRoute = indexRoute;
	}

	public boolean isLogTable() {
		return logTable;
	}

	public void setLogTable(boolean logTable) {
		this.logTable = logTable;
	}
}
