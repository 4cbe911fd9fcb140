/*
 * Functional hook that shards a whole statement by itself, given the table-level engine and the
 * current ShardingContext.
 */
package kd.bos.xdb.engine.spec;

import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.StatementShardingEngine;

/**
 * 自行完成整条语句的分片并给出最终结果，不走按表拆分的通用路径。
 */
@FunctionalInterface
public interface SelfSharding {

    ShardingResult sharding(StatementShardingEngine engine, ShardingContext ctx);
}
