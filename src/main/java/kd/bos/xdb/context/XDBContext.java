/*
 * Thread-scoped receiver of sharding results: listeners added while it is open are called with the
 * results of each sharded statement.
 */
package kd.bos.xdb.context;

import kd.bos.xdb.engine.ShardingResult;

/**
 * 打开期间接收本线程每条已分片语句的分片结果。
 */
public interface XDBContext extends AutoCloseable {

    void addShardingListener(ShardingListener listener);

    @Override
    void close();

    @FunctionalInterface
    interface ShardingListener {
        /**
         * 单条语句一个结果，批量时每行一个。
         */
        void onSharding(ShardingResult[] srs);
    }
}
