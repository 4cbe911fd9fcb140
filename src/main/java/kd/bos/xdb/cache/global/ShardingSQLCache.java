/*
 * Cache of statements by route and SQL; implementations mark non-sharding SQL with their own
 * sentinel, which only isNonSharding recognises.
 */
package kd.bos.xdb.cache.global;

import com.alibaba.druid.sql.ast.SQLStatement;

/**
 * 按(连接路由, SQL)缓存语句；引擎只存不分片标记。
 */
public interface ShardingSQLCache {

    /**
     * null表示未缓存。
     */
    SQLStatement get(String dbRoute, String sql);

    void addNonSharding(String dbRoute, String sql);

    boolean isNonSharding(SQLStatement cached);
}
