package kd.bos.xdb.xpm.metrics.action.sharding.index;

import java.util.List;

import kd.bos.xdb.xpm.metrics.action.Span;

/**
 * An update of the index fields kept in a PK index table.
 */
public final class UpdateIndexSpan extends Span {

	public UpdateIndexSpan(String pkTable, String sql, List<Object> params) {
		super(pkTable + ": " + sql + " " + params);
	}
}
