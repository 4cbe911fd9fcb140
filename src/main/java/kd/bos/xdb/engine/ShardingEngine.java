/*
 * Turns SQL plus parameters into routed results: one for a single statement, one per row for a
 * batch.
 */
package kd.bos.xdb.engine;

import java.util.List;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;

/**
 * 分片引擎：一条SQL及参数进，路由后的SQLInfo出(批量时每行一个结果)。
 */
public interface ShardingEngine {

    ShardingResult sharding(String sql, Object[] params);

    /**
     * null表示第一行未分片且无需按跳过上下文路由。
     */
    ShardingResult[] batchSharding(String sql, List<Object[]> paramsList);

    ShardingConfigProvider getShardingConfigProvider();
}
