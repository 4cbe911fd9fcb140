/*
 * Describes one physical target table together with the sharding field values that selected it. An
 * optional hint context, naming the original table, marks the statement to run only if the target
 * table exists.
 */
package kd.bos.xdb.sharding;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 一个目标物理表，以及选中它的分片字段值。
 */
public class ShardingGroupTable {
	private final String shardingTable;
	/**
	 * Returned live by getFieldValues, so callers share this list with addShardingFieldValue.
	 */
	private final List<ShardingFieldValue> fieldValues = new ArrayList<>(2);
	/**
	 * Stays null until setIfExistsShardingHintContext is called.
	 */
	private ShardingHintContext shardingHintContext;

	public ShardingGroupTable(String shardingTable) {
		this.shardingTable = shardingTable;
	}

	public String getShardingTable() {
		return shardingTable;
	}

	public List<ShardingFieldValue> getFieldValues() {
		return fieldValues;
	}

	public void addShardingFieldValue(ShardingFieldValue fieldValue) {
		fieldValues.add(fieldValue);
	}

	/**
	 * 附加以原表名为提示表的提示上下文，标记本语句只在目标表存在时执行(由执行方判断)
	 */
	public void setIfExistsShardingHintContext(String originalTableName) {
		// Null conditions: only the original table name is recorded in the hint.
		shardingHintContext = ShardingHintContext.create(originalTableName, (HintCondition[]) null);
	}

	public ShardingHintContext getShardingHintContext() {
		return shardingHintContext;
	}

	@Override
	public String toString() {
		// Example: table t_x_1 with one value fid=100 prints as t_x_1[fid=100].
		return shardingTable + fieldValues;
	}
}
