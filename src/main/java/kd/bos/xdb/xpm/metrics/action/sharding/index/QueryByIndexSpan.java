package kd.bos.xdb.xpm.metrics.action.sharding.index;

import java.util.Arrays;

import kd.bos.xdb.xpm.metrics.action.Span;

/**
 * Shard indexes looked up by the values of an index field.
 */
public final class QueryByIndexSpan extends Span {

	public QueryByIndexSpan(String table, String field, Object[] values, long[] indexes) {
		super(table + '.' + field + " in " + Arrays.deepToString(values) + " -> " + Arrays.toString(indexes));
	}
}
