/*
 * ConnectionProvider that ExtInit installs by default; both the connection holder and statement
 * registration go through the ExtContext bound to the calling thread.
 */
package kd.bos.xdb.ext;

import java.sql.Statement;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.datasource.ConnectionProvider;

/**
 * 从当前线程的ExtContext取连接持有者，并把语句登记到ExtContext。
 */
class ExtConnectionProvider extends ConnectionProvider {

    @Override
    public ParallelConnectionHolder getConnectionHolder() {
        return ExtContext.get().getConnectionHolder();
    }

    @Override
    public void addStatement(Statement stmt) {
        ExtContext ctx = ExtContext.get();
        // With no thread context the statement goes unregistered.
        if (ctx != null) {
            ctx.addStatement(stmt);
        }
    }
}
