/*
 * Hands out one LRU cache of non-sharding markers keyed by route and SQL. The first time
 * getShardingSQLCache sees a ShardingConfigProvider, it registers the cache as that provider's
 * listener and clears it, so entries cached under an earlier provider are dropped. Every later add
 * or removal of sharding configs clears the cache as well.
 */
package kd.bos.xdb.cache.global;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.SQLStatementImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigListener;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

/**
 * 进程内默认SQL缓存：最近使用的 xdb.cache.sql.size 条，超过 xdb.cache.sql.maxLength 的SQL不缓存。
 * 分片配置增删时清空，不分片标记随配置失效。
 */
public class DefaultShardingSQLCacheFactory implements ShardingSQLCacheFactory {
    private final Cache cache = new Cache();
    /**
     * The provider the cache currently listens to; read without the lock on the fast path.
     */
    private ShardingConfigProvider listened;

    @Override
    public ShardingSQLCache getShardingSQLCache() {
        ShardingConfigProvider scp = ShardingEngineFactory.getShardingConfigProvider();
        // Checked again inside the lock, so a change of provider registers and clears only once
        // even when threads race.
        if (scp != listened) {
            synchronized (this) {
                if (scp != listened) {
                    scp.addShardingConfigListener(cache);
                    cache.clear();
                    listened = scp;
                }
            }
        }
        return cache;
    }

    private static class Cache implements ShardingSQLCache, ShardingConfigListener {
        /**
         * Sentinel compared by identity in isNonSharding; toString only gives it a readable name.
         */
        private static final SQLStatement NON_SHARDING = new SQLStatementImpl() {
            @Override
            public String toString() {
                return "NON_SHARDING";
            }
        };
        private final int maxLength = XDBConfig.get().getCacheSqlMaxLength();
        /**
         * With accessOrder true a get moves its entry to the tail, so removeEldestEntry drops the
         * least recently used one; example with size 2: put A, put B, get A, put C evicts B.
         */
        private final Map<String, SQLStatement> map = new LinkedHashMap<String, SQLStatement>(256, 0.75f, true) {
            private static final long serialVersionUID = 1L;
            // Read once per cache instance from XDBConfig.
            private final int size = XDBConfig.get().getCacheSqlSize();

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, SQLStatement> eldest) {
                return size() > size;
            }
        };

        private static String key(String dbRoute, String sql) {
            // The newline keeps route and SQL apart, so route "a" with SQL "bc" does not share a
            // key with route "ab" and SQL "c".
            return dbRoute + '\n' + sql;
        }

        @Override
        public synchronized SQLStatement get(String dbRoute, String sql) {
            // Synchronized because in an access-ordered map a get also reorders entries.
            return map.get(key(dbRoute, sql));
        }

        @Override
        public synchronized void addNonSharding(String dbRoute, String sql) {
            // Longer SQL is never stored, so get keeps returning null for it.
            if (sql.length() <= maxLength) {
                map.put(key(dbRoute, sql), NON_SHARDING);
            }
        }

        @Override
        public boolean isNonSharding(SQLStatement cached) {
            return cached == NON_SHARDING;
        }

        synchronized void clear() {
            map.clear();
        }

        @Override
        public void onAdded(ShardingConfig... configs) {
            clear();
        }

        @Override
        public void onRemoved(ShardingConfig... configs) {
            clear();
        }
    }
}
