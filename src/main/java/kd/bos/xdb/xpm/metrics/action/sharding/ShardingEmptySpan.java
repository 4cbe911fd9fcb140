package kd.bos.xdb.xpm.metrics.action.sharding;

import kd.bos.xdb.xpm.metrics.action.Span;

/**
 * No data table existed, so the statement ran on the prototype tables.
 */
public final class ShardingEmptySpan extends Span {

	public ShardingEmptySpan(String prototypeTables) {
		super("no data table, prototype tables used: " + prototypeTables);
	}
}
