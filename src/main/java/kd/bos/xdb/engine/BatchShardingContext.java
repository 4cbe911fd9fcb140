/*
 * Per-thread marker that a batch is being sharded row by row; create pushes it and close goes back
 * to the previous one.
 */
package kd.bos.xdb.engine;

import kd.bos.util.ThreadLocals;

/**
 * 批量分片第2..N行逐行分片期间打开的线程标记，close()恢复上一层。
 */
public class BatchShardingContext implements AutoCloseable {
    private static final ThreadLocal<BatchShardingContext> th = ThreadLocals.create();
    private final BatchShardingContext parent;

    /**
     * Records the marker that was current as parent, so closing an inner marker leaves the outer
     * one active.
     */
    private BatchShardingContext() {
        parent = th.get();
        th.set(this);
    }

    public static BatchShardingContext create() {
        return new BatchShardingContext();
    }

    @Override
    public void close() {
        th.set(parent);
    }
}
