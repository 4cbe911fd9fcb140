/*
 * Process-wide settings for high-performance batching, with a batch size defaulting to 50000 and
 * batch mode defaulting to on. Both are kept current by configuration observers.
 * getCurrentContextBatchSize lets the context bound to the current thread override the size.
 */
package kd.bos.xdb.highbatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

public class HighBatchConfig {

    private static final Log log = LogFactory.getLog(HighBatchConfig.class);

    private static int batchSize;

    private static boolean batchMode;

    static {
        batchSize = 50000;
        batchMode = true;

        // A configured value of 80 is replaced by 50000 with a warning, while 100 or more is used
        // as given.
        ConfigurationUtil.observeInteger("db.high.batchExecuteSize", batchSize, value -> {
            if (value < 100) {
                value = 50000;
                log.warn("db.high.batchExecuteSize value is less than 100, will be reset to 50000.");
            }

            batchSize = value;
        });

        ConfigurationUtil.observeBoolean("db.high.batchMode", batchMode, value -> {
            batchMode = value;
        });
    }

    public static int getBatchSize() {
        return batchSize;
    }

    public static int getCurrentContextBatchSize() {
        // 如果在上下文中指定,则使用上下文中的值
        DBHighBatchContext dbHighBatchContext = DBHighBatchContext.get();
        int contextBatchSize =  dbHighBatchContext != null ? dbHighBatchContext.getBatchSize():0;
        // If the bound context has size 2000, the result is 2000; with no context or a size of 0,
        // the configured size is returned.
        return contextBatchSize > 0 ? contextBatchSize : batchSize;
    }

    public static boolean isBatchMode() {
        return batchMode;
    }

}
