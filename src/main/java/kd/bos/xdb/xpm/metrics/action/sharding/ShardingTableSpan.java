package kd.bos.xdb.xpm.metrics.action.sharding;

import java.util.List;

import kd.bos.xdb.xpm.metrics.action.Span;

/**
 * The data tables each sharded SQL of a statement touched.
 */
public final class ShardingTableSpan extends Span {

	public ShardingTableSpan(List<List<String>> shardingGroupTables, boolean subStatement) {
		super((subStatement ? "sub statement, " : "") + shardingGroupTables.size() + " sharded SQL: " + shardingGroupTables);
	}
}
