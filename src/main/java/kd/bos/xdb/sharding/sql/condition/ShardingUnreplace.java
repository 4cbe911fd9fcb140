/*
 * Callback that restores what was replaced while one sharded statement was produced.
 */
package kd.bos.xdb.sharding.sql.condition;

/**
 * 撤销生成某条分片语句时所做的替换
 */
@FunctionalInterface
public interface ShardingUnreplace {

	void unreplace();
}
