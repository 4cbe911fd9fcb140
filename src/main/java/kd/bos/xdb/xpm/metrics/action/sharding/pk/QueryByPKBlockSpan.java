package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.Arrays;

import kd.bos.xdb.xpm.metrics.action.Span;

/**
 * Shard indexes looked up for a block of primary keys.
 */
public final class QueryByPKBlockSpan extends Span {

	public QueryByPKBlockSpan(String table, Object[] pks, long[] indexes) {
		super(table + " " + pks.length + " pks " + Arrays.deepToString(pks) + " -> " + Arrays.toString(indexes));
	}
}
