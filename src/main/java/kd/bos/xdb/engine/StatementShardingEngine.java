/*
 * Narrow view of the engine handed to self-sharding code: split one parsed statement by table, and
 * read the sharding configs.
 */
package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * 按表拆分已解析语句，供 kd.bos.xdb.engine.spec 使用引擎。
 */
public interface StatementShardingEngine {

    /**
     * shardingSubStmt: 子语句在没有数据表时返回空数组。
     */
    ShardingSQL[] sharding(StatementInfo stmtInfo, boolean shardingSubStmt);

    ShardingConfigProvider getShardingConfigProvider();
}
