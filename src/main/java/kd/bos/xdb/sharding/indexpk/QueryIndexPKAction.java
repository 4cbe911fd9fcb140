/*
 * Finds which shard index a main table's primary key, or another indexed field, maps to, by
 * reading the table's PK table, and finds the key stored for a given index. Each query is wrapped
 * by NoShardingHint and run once per database route in the table's index route configuration. Each
 * route gets its own manage context, and the route is set before the query runs. Bulk lookups
 * split the keys into batches of batchSize and build an IN clause of placeholders through
 * getParamInSQLByDBType. SQLExceptions are rethrown through ExceptionUtil.wrap, and metric spans
 * are recorded only when action metrics are enabled.
 */
package kd.bos.xdb.sharding.indexpk;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.sharding.index.QueryByIndexSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.QueryByPKBlockSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.QueryByPKSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class QueryIndexPKAction {

    /**
     * Read once when the class is initialised, so every batch split in this class uses the value
     * configured at that moment.
     */
    private static final int batchSize = XDBConfig.get().getQueryIndexBatchSize();

    /**
     * Returns the fpk of the first row whose findex equals index, trying routes in the set's
     * iteration order and stopping at the first route that has a row; returns null when no route
     * has one.
     */
    public static Object _queryPk(String tableName, long index) {
        StringBuilder sb = new StringBuilder(NoShardingHint.genNoShardingSQL("select top 1 fpk from " + TableName.of(tableName).getPKTable() + " where findex = ? "));

        MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
        Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
        for (String dbRoute : dbRoutes) {
            // Closing the context at the end of each iteration keeps the route set here from
            // carrying over into the next route or into the caller.
            try (XDBManageContext xm = XDB.get().withManageContext()) {
                xm.setRoute(dbRoute);
                try (ResultSet rs = XDB.get().query(sb.toString(), index)) {
                    if (rs.next()) {
                        return rs.getObject(1);
                    }
                }
            }
            catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }

        return null;
    }

    /**
     * cp is inserted as raw SQL text between fpk and the placeholder, so ">" yields "where fpk
     * >?". Rows from every route are appended to a list, so if two routes each return index 3 the
     * result holds 3 twice.
     */
    public static long[] _queryShardingIndexWithCompare(String tableName, String cp, Object pk) {
        List<Long> ret = new ArrayList<>();
        StringBuilder sb = new StringBuilder(NoShardingHint.genNoShardingSQL("select distinct findex from " + TableName.of(tableName).getPKTable() + " where fpk " + cp + "?"));

        MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
        Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
        for (String dbRoute : dbRoutes) {
            try (XDBManageContext xm = XDB.get().withManageContext()) {
                xm.setRoute(dbRoute);
                try (ResultSet rs = XDB.get().query(sb.toString(), pk)) {
                    while (rs.next()) {
                        ret.add(rs.getLong(1));
                    }
                }
            }
            catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }

        return ArrayUtil.toArray(ret);
    }

    /**
     * Single-key lookup: the first route returning a row decides the result, and null means no
     * route holds the key. The SQL is dialect-converted once before the route loop.
     */
    public static Long _getShardingIndexWithoutCache(String tableName, Object pk) {
        String sql = NoShardingHint.genNoShardingSQL("select findex from " + TableName.of(tableName).getPKTable() + " where fpk=?");
        sql = KSQL.dialect(sql);

        MetricsCollector mc = MetricsCollector.getCurrent();

        MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
        Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
        for (String dbRoute : dbRoutes) {
            try (XDBManageContext xm = XDB.get().withManageContext()) {
                xm.setRoute(dbRoute);
                try (ResultSet rs = XDB.get().query(sql, pk)) {
                    if (rs.next()) {
                        // The span is built only when metrics are on, so the extra read of the
                        // column costs nothing otherwise.
                        if (mc.isActionMetricEnabled()) {
                            long ret = rs.getLong(1);
                            mc.actionMetric().stat(new QueryByPKSpan(tableName, pk, ret));
                        }
                        return rs.getLong(1);
                    }
                }
            }
            catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }

        return null;
    }

    /**
     * Maps each key to its findex, batch by batch; with a batchSize of 500, 1200 keys give batches
     * of 500, 500 and 200. Keys absent from every route are simply missing from the map. If two
     * routes return the same key, the later route's value replaces the earlier one.
     */
    public static Map<Object, Long> _queryShardingIndexWithoutCache(String tableName, List<Object> noCachePKs) {
        Map<Object, Long> ret = new HashMap<>();

        // The database type of the current connection decides how the IN clause is shaped for
        // every batch.
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();

        for (Object[] segpks : ArrayUtil.split(noCachePKs.toArray(), QueryIndexPKAction.batchSize)) {
            StringBuilder sb = new StringBuilder();
            sb.append(NoShardingHint.genNoShardingSQL("select fpk,findex from " + TableName.of(tableName).getPKTable() + " where fpk "));
            String sql = getParamInSQLByDBType(sb, "fpk", segpks.length, dbType);

            MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
            Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
            for (String dbRoute : dbRoutes) {
                try (XDBManageContext xm = XDB.get().withManageContext()) {
                    xm.setRoute(dbRoute);
                    try (ResultSet rs = XDB.get().query(sql, segpks)) {
                        boolean longType = false;
                        // Only the first row's key is inspected; an empty result set leaves
                        // longType false and the loops below do nothing.
                        if (rs.next()) {
                            Object key = rs.getObject(1);
                            if (key instanceof Number) {
                                // Numeric keys are stored as Long whatever JDBC type the driver
                                // returns, so callers must look them up with Long keys for equals
                                // and hashCode to match.
                                ret.put(rs.getLong(1), rs.getLong(2));
                                longType = true;
                            } else {
                                ret.put(rs.getObject(1), rs.getLong(2));
                            }
                        }

                        // 按首行主键的类型决定后续行的读取方式
                        if (longType) {
                            while (rs.next()) {
                                ret.put(rs.getLong(1), rs.getLong(2));
                            }
                        } else {
                            while (rs.next()) {
                                ret.put(rs.getObject(1), rs.getLong(2));
                            }
                        }
                    }
                }
                catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            }
        }

        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new QueryByPKSpan(tableName, ret));
        }

        return ret;
    }

    /**
     * Like the method above but keyed by any column of the PK table, and one key may map to
     * several indexes, so each key gets a set. field is spliced into the SQL as written. indexies
     * gathers every index seen and is used only for the metric span.
     */
    public static Map<Object, Set<Long>> _queryShardingIndexWithoutCache(String tableName, String field, List<Object> noCachePKs) {
        Map<Object, Set<Long>> ret =  new HashMap<>();
        Set<Long> indexies = new HashSet<>(8);

        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();

        for (Object[] segpks : ArrayUtil.split(noCachePKs.toArray(), QueryIndexPKAction.batchSize)) {
            StringBuilder sb = new StringBuilder();
            sb.append(NoShardingHint.genNoShardingSQL("select "+field+",findex from " + TableName.of(tableName).getPKTable() + " where "+field+" "));
            String sql = getParamInSQLByDBType(sb, field, segpks.length, dbType);

            MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
            Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
            for (String dbRoute : dbRoutes) {
                try (XDBManageContext xm = XDB.get().withManageContext()) {
                    xm.setRoute(dbRoute);
                    try (ResultSet rs = XDB.get().query(sql, segpks)) {
                        boolean longType = false;
                        if (rs.next()) {
                            Object firstKey = rs.getObject(1);
                            longType = firstKey instanceof Number;
                            // computeIfAbsent creates the set on a key's first row and reuses it
                            // for later rows, batches and routes, so indexes from all of them
                            // accumulate.
                            Set<Long> longs = longType ?
                                    ret.computeIfAbsent(rs.getLong(1), key -> new HashSet<>()) :
                                    ret.computeIfAbsent(rs.getObject(1), key -> new HashSet<>());
                            long index = rs.getLong(2);
                            longs.add(index);
                            indexies.add(index);
                        }

                        // 按首行键的类型决定后续行的读取方式
                        if (longType) {
                            while (rs.next()) {
                                Set<Long> longs = ret.computeIfAbsent(rs.getLong(1), key -> new HashSet<>());
                                long index = rs.getLong(2);
                                longs.add(index);
                                indexies.add(index);
                            }
                        } else {
                            while (rs.next()) {
                                Set<Long> longs = ret.computeIfAbsent(rs.getObject(1), key -> new HashSet<>());
                                long index = rs.getLong(2);
                                longs.add(index);
                                indexies.add(index);
                            }
                        }
                    }
                }
                catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            }
        }

        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new QueryByIndexSpan(
                    TableName.of(tableName).getPKTable(), field, noCachePKs.toArray(),
                    ArrayUtil.toArray(indexies)));
        }

        return ret;
    }

    public static long[] _queryShardingIndexWithoutCache(String tableName, String indexField, Object... pks) {
        // A single array passed as the only vararg is spread into the key list; the cast requires
        // that array to be an Object[].
        if (pks.length == 1 && pks[0] != null && pks[0].getClass().isArray()) {
            pks = (Object[]) pks[0];
        }

        // A lone fpk key takes the single-row path, which returns at the first route that hits
        // instead of querying every route.
        if (pks.length == 1 && indexField.equalsIgnoreCase("fpk")) {
            Long v = _getShardingIndexWithoutCache(tableName, pks[0]);
            return v == null ? ArrayUtil.EMPTY_INDEXIES : new long[]{v};
        }

        // The set removes duplicate indexes across batches and routes; its initial capacity is
        // capped at 1000 for large inputs.
        Set<Long> ret = new HashSet<>(Math.min(1000, pks.length));

        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();

        for (Object[] segpks : ArrayUtil.split(pks, QueryIndexPKAction.batchSize)) {
            StringBuilder sb = new StringBuilder(NoShardingHint.genNoShardingSQL("select distinct findex from " + TableName.of(tableName).getPKTable() + " where " + indexField + " "));
            String sql = getParamInSQLByDBType(sb, indexField, segpks.length, dbType);

            MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
            Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
            for (String dbRoute : dbRoutes) {
                try (XDBManageContext xm = XDB.get().withManageContext()) {
                    xm.setRoute(dbRoute);
                    try (ResultSet rs = XDB.get().query(sql, segpks)) {
                        while (rs.next()) {
                            ret.add(rs.getLong(1));
                        }
                    }
                }
                catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            }
        }

        // Element order follows the HashSet's iteration order, not the order of pks.
        long[] indexies = ArrayUtil.toArray(ret);
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            // fpk lookups are recorded as a PK block span; any other field is recorded as an index
            // span on the table.
            mc.actionMetric().stat(indexField.equalsIgnoreCase("fpk")?
                    new QueryByPKBlockSpan(tableName, pks, indexies) :
                    new QueryByIndexSpan(tableName, indexField, pks, indexies));
            return indexies;
        }

        return indexies;
    }

    /**
     * Appends an IN clause to sb and returns the dialect-converted SQL. For the first group of
     * databases it splits at 1000 placeholders per IN list: 2500 keys give inListCount 3, producing
     * "in(1000 ?) or fpk in(1000 ?) or fpk  in(500 ?)". The other group gets one IN list. When
     * pksLen is 0, the loop does not run and no IN clause is appended.
     */
    private static String getParamInSQLByDBType(StringBuilder sb, String indexField, int pksLen, DBType dbType) {
        switch (dbType) {
            case dm:
            case oracle:
            case oceanbase_oracle:
            case hana:
            case yasdb:
            case sqlserver:
                int paramLen = pksLen;
                // Ceiling division: 1000 keys give 1 list, 1001 give 2.
                int inListCount = paramLen % 1000 == 0 ? paramLen / 1000 : paramLen / 1000 + 1;
                while (paramLen > 0) {
                    StringBuilder inParam = new StringBuilder(paramLen * 2);
                    // The last, or only, list holds whatever count remains, which is at most 1000.
                    if (inListCount == 1) {
                        toParamArray(inParam, paramLen);
                        paramLen -= 1000;
                        sb.append(" in(");
                        sb.append(inParam);
                        sb.append(')');
                        return KSQL.dialect(sb.toString());
                    }
                    toParamArray(inParam, 1000);
                    paramLen -= 1000;
                    sb.append("in(");
                    sb.append(inParam);
                    // Repeating the field name makes the next iteration's "in(" attach to it,
                    // joining the lists with OR.
                    sb.append(") or ").append(indexField).append(" ");
                    inParam.delete(0, inParam.length());
                    inListCount--;
                }
                break;
            case postgresql:
            case gs:
            case gs100:
            case gaussdb:
            case gaussdb_oracle:
            case gauss200:
            case gbase:
            case kingbase:
            case vastbase:
            case derby:
            case mysql:
            case polardb:
            case tdsql:
            case tidb:
            case goldendb:
                // These databases get a single IN list holding every placeholder of the batch,
                // with no 1000 limit applied here.
                StringBuilder inParam = new StringBuilder(pksLen * 2);
                toParamArray(inParam, pksLen);
                sb.append(" in(");
                sb.append(inParam);
                sb.append(')');
                break;
            default:
                // Any database type not listed above fails before a query is built.
                throw new UnsupportedOperationException("Unsupport dbType: " + dbType);
        }
        return KSQL.dialect(sb.toString());
    }

    /**
     * Appends paramLen comma-separated placeholders; 3 gives "?,?,?", and 0 appends nothing.
     */
    private static void toParamArray(StringBuilder inParam, int paramLen) {
        for (int i = 0; i < paramLen; i++) {
            if (i > 0) {
                inParam.append(',');
            }
            inParam.append('?');
        }
    }
}
