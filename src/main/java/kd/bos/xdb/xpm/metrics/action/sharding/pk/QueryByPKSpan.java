/*
 * Records a shard lookup, either for one key and its index or for a map of keys to indexes.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.Map;

import kd.bos.xdb.xpm.metrics.action.Span;

/**
 * Shard indexes looked up by primary key.
 */
public final class QueryByPKSpan extends Span {

	public QueryByPKSpan(String table, Object pk, long index) {
		super(table + " pk " + pk + " -> " + index);
	}

	public QueryByPKSpan(String table, Map<Object, Long> pkIndexMap) {
		// The map's own toString lists each key with its index.
		super(table + " " + pkIndexMap.size() + " pks " + pkIndexMap);
	}
}
