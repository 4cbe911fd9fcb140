/*
 * Maps the first value, a number or numeric text, to the id divided by step.
 */
package kd.bos.xdb.sharding.strategy.id;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;

/**
 * 按ID序列分段分表：每个分表存放连续的 step 个ID，分片序号为 id / step。
 */
public class IDSequenceStrategy extends AbstractShardingStrategy {

	private final long step;

	public IDSequenceStrategy(long step) {
		this.step = step;
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		Object v = values[0];
		long id = v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim());
		// With step 1000, id 12345 gives index 12, and -12345 also gives 12 because of Math.abs. A
		// step of zero makes this throw ArithmeticException.
		return new long[] { Math.abs(id) / step };
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return FilterTypeUtil.isExplicit(filterType);
	}
}
