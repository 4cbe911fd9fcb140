package kd.bos.xdb.xpm.metrics.action.sharding.spec;

import java.util.Arrays;

import kd.bos.xdb.xpm.metrics.action.Span;

/**
 * An IF EXISTS statement whose table-name parameters were replaced by a shard's name.
 */
public final class IfExistsSpan extends Span {

	public IfExistsSpan(String sql, Object[] paramsBefore, Object[] paramsAfter) {
		super(sql + " " + Arrays.deepToString(paramsBefore) + " -> " + Arrays.deepToString(paramsAfter));
	}
}
