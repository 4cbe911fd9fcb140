/*
 * Implements XDBContext as a per-thread stack: the constructor records the current context as
 * parent and becomes current, and close restores that parent. close sets the parent directly
 * without checking which context is current, so contexts must close innermost first.
 */
package kd.bos.xdb.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.engine.ShardingResult;

/**
 * 线程当前的XDBContext：create()压入，close()恢复上一层；分片结果只通知当前上下文的监听器。
 */
public class XDBContextImpl implements XDBContext {
    private static final ThreadLocal<XDBContextImpl> th = ThreadLocals.create();
    private final XDBContextImpl parent;
    /**
     * Copy-on-write, so a listener can be added while fireOnSharding is iterating.
     */
    private final List<ShardingListener> listeners = new CopyOnWriteArrayList<>();

    private XDBContextImpl() {
        parent = th.get();
        th.set(this);
    }

    public static XDBContextImpl create() {
        return new XDBContextImpl();
    }

    public static XDBContextImpl get() {
        return th.get();
    }

    @Override
    public void addShardingListener(ShardingListener listener) {
        listeners.add(listener);
    }

    /**
     * Only this context's listeners are called; the parent's listeners are not.
     */
    public void fireOnSharding(ShardingResult... srs) {
        for (ShardingListener l : listeners) {
            l.onSharding(srs);
        }
    }

    @Override
    public void close() {
        th.set(parent);
    }
}
