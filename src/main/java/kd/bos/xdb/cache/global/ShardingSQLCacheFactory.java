/*
 * Source of the SQL cache used by the sharding engine.
 */
package kd.bos.xdb.cache.global;

/**
 * 提供SQL缓存；返回null时不做分片。
 */
public interface ShardingSQLCacheFactory {

    ShardingSQLCache getShardingSQLCache();
}
