/*
 * Installs ExtConnectionProvider at most once, and only when no ConnectionProvider exists yet, so
 * a provider set up earlier is kept.
 */
package kd.bos.xdb.ext;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;

/**
 * ExtContext加载时的一次性装配：调用方尚未安装ConnectionProvider时，装上读取ExtContext的实现。
 */
class ExtInit {
    private static boolean done;

    static synchronized void init() {
        if (done) {
            return;
        }
        done = true;
        if (ConnectionProvider.get() == null) {
            XDBConfig.setup(null, null, null, new ExtConnectionProvider(), null);
        }
    }
}
