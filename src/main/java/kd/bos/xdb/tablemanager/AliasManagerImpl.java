/*
 * Gives long table and index names short aliases, kept in the table t_cbs_shard_name_map. Each
 * lookup or insert runs in its own new XDB transaction on the "sys" route. Type '0' rows are
 * tables and type '1' rows are indexes. Table aliases are cached in memory in both directions,
 * keyed by the sharding context key plus the name. Index aliases are not cached, so each one
 * queries the database. A missing alias is created by reading first, then re-reading under a lock
 * keyed by the name, and inserting only if it is still absent.
 */
package kd.bos.xdb.tablemanager;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;

/**
 * 别名表管理，对接别名表t_cbs_shard_name_map
 */
public class AliasManagerImpl implements AliasManager {

    /**
     * A single shared instance; the caches are static as well.
     */
    protected static final AliasManagerImpl INSTANCE = new AliasManagerImpl();
    /**
     * Only names longer than this get an alias; a 22-character name is used as is.
     */
    private static final int table_max_length = 22; //超过22才有别名
    private static final String table_alias_prefix = "XDB_"; //别名表固定开头
    public static final String index_alias_prefix = "XDB_IDX_"; //别名索引固定开头

    // 按上下文缓存
    private static final Map<String, String> oriAliCache = new ConcurrentHashMap<>();
    /**
     * The caches are filled through computeIfAbsent, and this class never removes entries.
     */
    private static final Map<String, String> aliOriCache = new ConcurrentHashMap<>();

    @Override
    public String getTableAliasName(String originalName) {
        if (originalName.length() <= table_max_length) {
            return originalName;
        }

        // Prefixing the context key keeps aliases from different sharding contexts apart.
        String key = getContextKey() + '#' + originalName;
        // computeIfAbsent runs the loader at most once per key at a time, so concurrent callers in
        // this JVM share one result.
        return oriAliCache.computeIfAbsent(key, k -> getOrCreateTableAliasName(originalName));
    }

    private String getOrCreateTableAliasName(String originalName) {
        // An unlocked read first avoids taking the lock when the alias already exists.
        String aliasName = loadAliasName(originalName, '0');
        if (aliasName != null) {
            return aliasName;
        }

        // The read is repeated under the lock so that two callers who both missed do not insert
        // two rows for one name.
        return LockCreateAliasCall.lockAndCall(originalName, () -> {
            String ialiasName = loadAliasName(originalName, '0');
            if (ialiasName == null) {
                // For tables, the owning table name and the original name are the same value.
                ialiasName = insertAliasName(originalName, originalName, '0');
            }
            return ialiasName;
        });
    }

    /**
     * 从t_cbs_shard_name_map查别名，在新的XDB事务中执行.
     */
    private String loadAliasName(String originalName, char type) {
        // Names are stored lowercase, so the lookup lowercases its argument to match.
        String sql = "select falias_name from t_cbs_shard_name_map where ftype = ? and foriginal_name  = ? ";
        sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
        AtomicReference<String> aliasName = new AtomicReference<>();
        try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.getAliasName")) {
            xdbe.query("sys", sql, new Object[]{type, originalName.toLowerCase()},
                    rs -> {
                        try {
                            // Only the first matching row is used.
                            if (rs.next()) {
                                aliasName.set(rs.getString(1));
                            }
                        } catch (SQLException e) {
                            throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "AliasManagerImpl_0", "获取别名失败:") + originalName + "," + e.getMessage(), e);
                        }
                    });
        }
        // Returns null when no row exists.
        return aliasName.get();
    }

    /**
     * 插入别名库, 在新的XDB事务中执行.
     *
     * @param table_name   指定表名，别名表另存一份
     * @param originalName 原始名
     */
    private String insertAliasName(String table_name, String originalName, char type) {
        String sql = "insert into t_cbs_shard_name_map (fid,ftable_name,foriginal_name,falias_name,ftype,fcreatetime) values (?,?,?,?,?,?) ";
        sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
        // The prefix depends on type, for example XDB_IDX_ plus a generated id for an index. The
        // whole alias is lowercased when stored.
        String aliasName = ('1' == type ? index_alias_prefix : table_alias_prefix) + IDUtil.stringId();

        try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.insertAliasName")) {
            // For an index alias, ftable_name records the original name of its owning table.
            xdbe.execute("sys", sql, new Object[]{IDUtil.id(), table_name.toLowerCase(), originalName.toLowerCase(), aliasName.toLowerCase(), type, new Date()});
        }

        return aliasName;
    }


    @Override
    public String getTableOriginalName(String aliasName) {
        // The prefix test uppercases the name, so lowercase stored aliases such as "xdb_..." are
        // still recognized.
        if (!aliasName.toUpperCase().startsWith(table_alias_prefix)) {
            return aliasName;
        }

        String key = getContextKey() + '#' + aliasName;
        // If no row exists the loader returns null, so ConcurrentHashMap stores nothing, the
        // caller gets null and the next call queries again.
        return aliOriCache.computeIfAbsent(key, k -> loadOriginalName(aliasName, '0'));
    }

    private String loadOriginalName(String aliasName, char type) {
        String sql = "select foriginal_name from t_cbs_shard_name_map where ftype = ? and falias_name = ?";
        sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
        AtomicReference<String> originalName = new AtomicReference<>();
        try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.getAliasName")) {
            xdbe.query("sys", sql, new Object[]{type, aliasName.toLowerCase()},
                    rs -> {
                        try {
                            if (rs.next()) {
                                originalName.set(rs.getString(1));
                            }
                        } catch (SQLException e) {
                            throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "AliasManagerImpl_1", "获取原表名失败:") + aliasName + "," + e.getMessage(), e);
                        }
                    });
        }
        return originalName.get();
    }


    @Override
    public String getIndexAliasName(String tableName, String oriIndexName) {
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        // On MySQL, index names are returned unchanged.
        if (dbType.getId().equals(DBType.mysql.getId())) {
            return oriIndexName;
        }
        TableName tn = TableName.of(tableName);
        // Any existing "$" suffix is stripped first, so "idx_a$3" becomes "idx_a". A "$" at
        // position 0 is left in place.
        if(oriIndexName.indexOf("$")>0)
        {
            oriIndexName = oriIndexName.substring(0,oriIndexName.indexOf("$"));
        }
        // Prototype, original snapshot, PK and PK temp tables append their suffix without
        // aliasing.
        if (tn.isPrototypeTable() || tn.isOriginalSnapTable() || tn.isPKTable() || tn.isPKTempTable()) {
            return oriIndexName + '$' + tn.getSuffix();
        }

        if (tn.isOriginalTable()) {
            return oriIndexName;
        }

        // On a sharded table, an index name over 22 characters is replaced by its alias, keyed
        // under the original table name, and the table's suffix is appended.
        if (oriIndexName.length() > table_max_length) {
            String originalName = tn.getOriginalName();
            String aliIndexName = getOrCreateIndexAliasName(originalName, oriIndexName);
            return aliIndexName + '$' + tn.getSuffix(); //原分表后缀
        } else {
            return oriIndexName + '$' + tn.getSuffix();
        }
    }

    /**
     * The same read, lock, re-read and insert steps as for tables, using type '1'.
     */
    private String getOrCreateIndexAliasName(String originalName, String oriIndexName) {
        String aliasName = loadAliasName(oriIndexName, '1');
        if (aliasName != null) {
            return aliasName;
        }

        return LockCreateAliasCall.lockAndCall(oriIndexName, () -> {
            String ialiasName = loadAliasName(oriIndexName, '1');
            if (ialiasName == null) {
                ialiasName = insertAliasName(originalName, oriIndexName, '1');
            }
            return ialiasName;
        });
    }


    /**
     * The context key comes from the current sharding config provider, so cache entries follow
     * that provider's context.
     */
    private static String getContextKey() {
        return ShardingEngineFactory.get().getShardingConfigProvider().getContextKey();
    }
}
