/*
 * Static facade over the single ShardingEngineImpl created when the class loads; setup and the
 * getters forward to it.
 */
package kd.bos.xdb.engine;

import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

/**
 * 持有唯一的分片引擎。
 */
public class ShardingEngineFactory {
    /**
     * Created eagerly, so get never returns null.
     */
    private static final ShardingEngineImpl engine = new ShardingEngineImpl();

    public static ShardingEngine get() {
        return engine;
    }

    /**
     * null参数保留当前值。
     */
    public static void setup(ShardingSQLCacheFactory ssf, ShardingConfigProvider scp) {
        engine.setup(ssf, scp);
    }

    public static ShardingSQLCache getShardingSQLCache() {
        return engine.getShardingSQLCache();
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return engine.getShardingConfigProvider();
    }
}
