/*
 * Routes each lookup to one sharding table by hashing the filter values and finding the configured
 * hash segment the result falls in. The nested builder collects segment end values mapped to
 * sharding indexes, either one at a time through seg or evenly through batchSplitMaxSeg, and build
 * passes it to the strategy. onInitConfig must run before shardingIndex, because it calls
 * builder.init to copy the sorted map into the parallel arrays that lookups scan. Each
 * shardingIndex call returns exactly one index.
 */
package kd.bos.xdb.sharding.strategy.hash;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * 一致性哈希分片策略
 */

public class ConsistentHashStrategy extends AbstractShardingStrategy {

	private String[] shardingTables;

	private ConsistentHashStrategyBuilder builder;
	
	public static class ConsistentHashStrategyBuilder {

		public static ConsistentHashStrategyBuilder create() {
			return new ConsistentHashStrategyBuilder();
		}
		// 段总长Integer.MAX_VALUE

		private Map<Integer, Long> shardingIndexMap = new TreeMap<Integer, Long>();
		/**
		 * Segment end values in ascending order (TreeMap key order), parallel to indexes.
		 */
		private int[] segs;
		private long[] indexes;
		/**
		 * Index of the highest segment, used for hashes at or above every end value.
		 */
		private long lastIndex;

		private ConsistentHashStrategyBuilder() {

		}

		/**
		 * 配置分段, hashCode &lt; 段结束值的都算是这一段
		 * 
		 * @param hashCode
		 *            分段结束值
		 * @param shardingIndex
		 *            分片索引
		 * @return
		 */
		public ConsistentHashStrategyBuilder seg(int hashCode, long shardingIndex) {
			// Reusing an end value replaces its earlier index.
			shardingIndexMap.put(hashCode, shardingIndex);
			return this;
		}

		/**
		 * 最大区间段切割
		 * 
		 * @param segCount
		 * @param fromShardingIndex
		 * @return
		 */
		public ConsistentHashStrategyBuilder batchSplitMaxSeg(int segCount, long fromShardingIndex) {
			// Worked example: segCount 4 gives interval 536870911 and ends 536870911, 1073741822,
			// 1610612733 and 2147483644, mapped to fromShardingIndex to fromShardingIndex+3. A
			// segCount of 0 fails with ArithmeticException.
			int interval = Integer.MAX_VALUE / segCount;
			for (int i = 0; i < segCount; i++) {
				shardingIndexMap.put(interval * (i + 1), fromShardingIndex + i);
			}
			return this;
		}

		public ConsistentHashStrategy build() {
			return new ConsistentHashStrategy(this);
		}

		private void init() {
			Set<Integer> keySet = shardingIndexMap.keySet();
			// Fewer than two segments is rejected.
			if (keySet.size() < 2) {
				throw ExceptionUtil.wrap(
						BosRes.get("bos-xdb", "ConsistentHashStrategy_0", "一致性哈希段须设置2或以上。"));
			}
			segs = new int[keySet.size()];
			indexes = new long[keySet.size()];
			int i = 0;
			for (Iterator<Integer> iter = keySet.iterator(); iter.hasNext(); i++) {

				segs[i] = iter.next();
				indexes[i] = shardingIndexMap.get(segs[i]);
			}
			lastIndex = indexes[indexes.length - 1];
		}

		/**
		 * The first end strictly greater than the hash wins. With ends {100, 200} and indexes {0,
		 * 1}: -5 gives 0, 100 gives 1, and 250 falls through to lastIndex.
		 */
		private long shardingIndex(int hashCode) {
			for (int i = 0; i < segs.length; i++) {
				if (hashCode < segs[i]) {
					return indexes[i];
				}
			}
			return lastIndex;
		}
	}

	private ConsistentHashStrategy(ConsistentHashStrategyBuilder builder) {
		this.builder = builder;
	}

	@Override
	protected void onInitConfig() {
		builder.init();
		String originalTable = config.getTable();
		// One table name per segment, in segment order.
		shardingTables = new String[builder.indexes.length];
		TableName tn = TableName.of(originalTable);
		for (int i = 0; i < shardingTables.length; i++) {
			shardingTables[i] = tn.getShardingTable(builder.indexes[i]);
		}
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		try {
			return XDBConfig.getTableManager().getShardingTable(config.getTable());
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		// All filter values are folded into one hash; filterTypes is not read.
		int hashCode = HashCodeUtil.getHashCode(values);
		return new long[] { builder.shardingIndex(hashCode) };
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return FilterTypeUtil.isExplicit(filterType);
	}
}
