/*
 * Contract that turns a table's sharding config into physical tables for each condition group.
 * Implementations also keep their caches in step after rows move between sharding tables, through
 * the two move callbacks.
 */
package kd.bos.xdb.sharding.strategy;

import java.util.List;

import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;

/**
 * 为一个配置的条件计算物理表，并在数据迁移后保持缓存一致。
 */
public interface ShardingStrategy {

	ShardingConfig getConfig();

	/**
	 * @param fullShardingValueRequired 是否要求全部分片字段有值(如insert)
	 * @return 每个物理表一组
	 */
	ShardingGroupTable[] shardingGroups(ParamsGroup pg, boolean fullShardingValueRequired);

	String[] getAllShardingTables(boolean onlyExists);

	void ensureTableInited();

	void clearCache();

	void onShardingDataMoved(List<ShardingDataMoveMeta> list);

	void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> list, boolean fromCluster);
}
