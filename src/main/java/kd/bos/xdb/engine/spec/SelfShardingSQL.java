/*
 * A SelfSharding whose use is decided per instance by isSelfSharding.
 */
package kd.bos.xdb.engine.spec;

/**
 * 可自行分片的ShardingSQL，是否自行分片在运行时由isSelfSharding决定。
 */
public interface SelfShardingSQL extends SelfSharding {

    boolean isSelfSharding();
}
