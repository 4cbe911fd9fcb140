/*
 * Process-wide slot for the connection source; set replaces it for every thread, and get returns
 * null until something has been set.
 */
package kd.bos.xdb.datasource;

import java.sql.Statement;

import kd.bos.xdb.ParallelConnectionHolder;

/**
 * 当前上下文的连接来源，由XDBConfig.setup安装(缺省为kd.bos.xdb.ext中读取ExtContext的实现)。
 */
public abstract class ConnectionProvider {
    /**
     * volatile, so a provider set on one thread is seen by all the others.
     */
    private static volatile ConnectionProvider provider;

    public static ConnectionProvider get() {
        return provider;
    }

    public static void set(ConnectionProvider provider) {
        ConnectionProvider.provider = provider;
    }

    /** 当前上下文的连接持有者 */
    public abstract ParallelConnectionHolder getConnectionHolder();

    /** 登记本上下文中创建的语句，供上下文结束时关闭 */
    public abstract void addStatement(Statement stmt);
}
