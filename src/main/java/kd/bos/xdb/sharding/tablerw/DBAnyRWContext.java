/*
 * Marks the current thread as exempt from table read and write waits. Creating a context links to
 * the one already on the thread and replaces it. close puts that earlier context back, so nested
 * contexts must be closed in reverse order on the same thread, as try-with-resources does.
 */
package kd.bos.xdb.sharding.tablerw;

import kd.bos.util.ThreadLocals;

public class DBAnyRWContext implements AutoCloseable {
    private static final ThreadLocal<DBAnyRWContext> th = ThreadLocals.create();
    private DBAnyRWContext parent;

    private DBAnyRWContext(){
        parent = th.get();
        th.set(this);
    }

    @Override
    public void close() {
        th.set(parent);
    }

    public  static DBAnyRWContext get(){
        return th.get();
    }

    public static DBAnyRWContext create(){
        return new DBAnyRWContext();
    }
}
