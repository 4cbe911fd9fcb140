/*
 * Caches, for one table, the shard index of each primary key, and asks QueryIndexPKAction about
 * keys that are not cached. The map is an access-ordered LinkedHashMap inside a synchronized
 * wrapper, and it evicts the least recently used entry once it grows past the configured PK cache
 * size. A volatile version counter lets incVersion stop lookups already in progress from writing
 * their results back.
 */
package kd.bos.xdb.sharding.indexpk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.XDBConfig;

/**
 * 一个主表的 主键-&gt;分片序号 缓存(LRU，容量为 xdb 的PK缓存大小)，未命中时查询索引表。
 * 删除和数据迁移提交后失效；incVersion 使进行中的查询结果不再写入缓存。
 */
public class IndexPKStore {

    private final String table;
    private final Map<Object, Long> cache;
    private volatile long version;

    public IndexPKStore(String table) {
        this.table = table;
        final int max = XDBConfig.get().getCachePKSize();
        // accessOrder true makes each get move its entry to the end, so the eldest entry is the
        // least recently used key.
        this.cache = Collections.synchronizedMap(new LinkedHashMap<Object, Long>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Long> eldest) {
                // Checked after every put; with max 1000, the 1001st distinct key evicts the least
                // recently used one.
                return size() > max;
            }
        });
    }

    /**
     * 主键所在的分片序号(去重)；索引表中没有的主键不产生序号
     */
    public long[] getShardingIndex(List<Object> pks) {
        // Keeps first-seen order and drops duplicates; keys found in shards 3, 3 and 5 give [3,
        // 5].
        Set<Long> ret = new LinkedHashSet<>();
        List<Object> miss = new ArrayList<>();
        for (Object pk : pks) {
            Long index = cache.get(key(pk));
            if (index == null) {
                miss.add(pk);
            } else {
                ret.add(index);
            }
        }
        if (!miss.isEmpty()) {
            // Snapshot taken before the query. If incVersion runs in the meantime, the found
            // indexes are still returned but are not cached.
            long startVersion = version;
            Map<Object, Long> found = QueryIndexPKAction._queryShardingIndexWithoutCache(table, miss);
            // Keys missing from the index table are missing from found and add no index.
            ret.addAll(found.values());
            if (startVersion == version) {
                for (Map.Entry<Object, Long> e : found.entrySet()) {
                    cache.put(key(e.getKey()), e.getValue());
                }
            }
        }
        long[] indexes = new long[ret.size()];
        int i = 0;
        for (Long index : ret) {
            indexes[i++] = index;
        }
        return indexes;
    }

    /**
     * 整数主键统一为Long(索引表查询的结果如此)
     */
    private static Object key(Object pk) {
        // Integer 7 becomes 7L, so it hits the same entry as the Long key stored from a query;
        // Long, String and other types are used as is.
        if (pk instanceof Integer || pk instanceof Short || pk instanceof Byte) {
            return ((Number) pk).longValue();
        }
        return pk;
    }

    /**
     * 清除这些表(同组表)的缓存
     */
    public void clear(String... tables) {
        for (String t : tables) {
            // Case-insensitive, and one matching name clears the whole cache.
            if (table.equalsIgnoreCase(t)) {
                cache.clear();
                return;
            }
        }
    }

    public void clearParentPk(String table, Object pk) {
        if (this.table.equalsIgnoreCase(table)) {
            cache.remove(key(pk));
        }
    }

    public void incVersion() {
        // Incremented before the clear so a lookup that began earlier sees a changed version and
        // skips caching.
        version++;
        cache.clear();
    }
}
