/*
 * Spare strategy that finds sharding indexes by querying the index table, without cache, for the
 * values of its single sharding field.
 */
package kd.bos.xdb.sharding.strategy.spare;

import kd.bos.xdb.sharding.indexpk.QueryIndexPKAction;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;

/**
 * 备用策略：主表的分片字段缺失时，按索引表中保存的字段(IndexDefine)值查出分片序号。
 */
public class IndexPKSpareStrategy extends AbstractShardingStrategy {

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		// Only the first sharding field is read; setConfig builds each spare with exactly one
		// field.
		return QueryIndexPKAction._queryShardingIndexWithoutCache(config.getTable(), config.getShardingFields()[0],
				values);
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return FilterTypeUtil.isExplicit(filterType);
	}
}
