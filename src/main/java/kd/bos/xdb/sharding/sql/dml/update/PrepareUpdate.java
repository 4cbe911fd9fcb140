/*
 * Before a sharded UPDATE runs, keeps two kinds of side data consistent: index columns held in the
 * main table's primary-key table, and rows whose sharding-field values change. The constructor
 * rejects joined updates that reach sharded tables outside one sharding group and decides, from
 * the updated table's config, which of the two steps apply; prepare() then runs them in order.
 * Both steps rebuild the statement's WHERE as a SELECT on the updated table to find the affected
 * rows first, using the bind values that follow those of the SET items. Index columns are then
 * rewritten by primary key in batches on one database route, while sharding-field changes are
 * checked row by row by ShardingDataMover, which performs and announces any move.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.PropertyInfo;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.dml.UpdateShardingSQL;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ConditionVisitor;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.metrics.action.sharding.index.UpdateIndexSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * update语句预处理：处理分片索引和分片字段的更新
 */
public final class PrepareUpdate {
    /* 配置 */
    private ShardingConfig config;
    /* MainTableConfig */
    private MainTableConfig mainConfig;
    /* 语句 */
    private SQLUpdateStatement stmt;
    /* 临时缓存的属性信息 */
    private Map<SQLExpr, PropertyInfo> updateItemPropertyMap;
    /* 语句信息 */
    private StatementInfo stmtInfo;
    /* 参数 */
    private Object[] updateParameters;
    /* 是否要尝试更新分片索引 */
    private boolean tryPrepareUpdateShardingIndex = false;
    /* 是否要尝试更新分片字段 */
    private boolean tryPrepareUpdateShardingField = false;

    /**
     * Reads the statement and its bind values from the UpdateShardingSQL and fixes which prepare
     * steps run. A multi-table statement passes the group check only when every table has an
     * enabled sharding config whose main table, found by walking parent configs, equals that of
     * the updated table. Otherwise any joined table other than the target that is itself sharded
     * causes a LimitedSQLException. Example: a child table joined to its own main table passes,
     * while joining a sharded table of another group fails.
     */
    public PrepareUpdate(UpdateShardingSQL uss) {
        super();
        this.updateParameters = uss.getSQLInfo().getParams();
        this.stmtInfo = uss.getStatementInfo();
        this.stmt = (SQLUpdateStatement) stmtInfo.getSQLStatement();
        final String updateTable = this.stmt.getTableName().toString();
        /* 限制关联表更新数据 */
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(updateTable);
        boolean isAllGroupSame = true;
        // The labelled block lets a failing table leave both the loop and the check at once with
        // isAllGroupSame false; a single-table statement also ends here as false, but the check
        // below then does nothing because it needs more than one table.
        out:
        {
            if (config != null && config.isEnabled() && this.stmtInfo.getTableInfos().size() > 1) {
                final String mainTable = getMainConfig(config).getTable();
                for (TableInfo tableInfo : this.stmtInfo.getTableInfos()) {
                    final String table = tableInfo.toString();
                    final ShardingConfig tableConfig = XDBConfig.getShardingConfigProvider().getConfig(table);
                    if (tableConfig == null || !tableConfig.isEnabled()) {
                        isAllGroupSame = false;
                        break out;
                    }
                    final String tableMainTable = getMainConfig(tableConfig).getTable();
                    if (!mainTable.equals(tableMainTable)) {
                        isAllGroupSame = false;
                        break out;
                    }
                }
            } else {
                isAllGroupSame = false;
                break out;
            }
        }
        if (!isAllGroupSame && this.stmtInfo.getTableInfos().size() > 1) {
            for (TableInfo tableInfo : this.stmtInfo.getTableInfos()) {
                final String table = tableInfo.toString();
                // The target table itself is skipped, so only the other joined tables are checked.
                if (updateTable.equals(table))
                    continue;
                final ShardingConfig tableConfig = XDBConfig.getShardingConfigProvider().getConfig(table);
                if (tableConfig != null && tableConfig.isEnabled()) {
                    throw new LimitedSQLException(XDBErrorCode.xdbShardingCommon,
                            BosRes.get("bos-xdb", "UpdateShardingFields_2", "分片表不支持关联表更新:{0} ", table));
                }
            }
        }
        // A main table gets both steps; a group child table whose parent is a main table gets only
        // the index step, with that parent as mainConfig. The field step casts config to
        // MainTableConfig, so it is enabled only here. Any other config leaves both flags false,
        // so the null map and configs are never read.
        if (config instanceof MainTableConfig) {
            this.config = this.mainConfig = (MainTableConfig) config;
            updateItemPropertyMap = new HashMap<>();
            tryPrepareUpdateShardingIndex = true;
            tryPrepareUpdateShardingField = true;
        } else {
            final ChildrenTableConfig childrenConfig = (ChildrenTableConfig) config;
            if (childrenConfig.isGroupTableConfig() && childrenConfig.getParent() instanceof MainTableConfig) {
                this.mainConfig = (MainTableConfig) childrenConfig.getParent();
                this.config = childrenConfig;
                updateItemPropertyMap = new HashMap<>();
                tryPrepareUpdateShardingIndex = true;
            } else {
                this.mainConfig = null;
                this.config = null;
                updateItemPropertyMap = null;
            }
        }
    }

    // 准备update信息
    public void prepare() {
        // The index step runs before the field step; neither alters the statement's WHERE, since
        // each works on a clone of it.
        if (tryPrepareUpdateShardingIndex)
            prepareUpdateShardingIndex();
        if (tryPrepareUpdateShardingField)
            prepareUpdateShardingField();
    }

    // 准备更新分片索引的信息
    private void prepareUpdateShardingIndex() {
        // With no index columns configured on the main table, nothing in the primary-key table
        // needs rewriting.
        final Set<String> indexSet = mainConfig.getOptions().getIndexNameSet();
        if (indexSet.isEmpty())
            return;
        final String pkField = ((AbstractShardingStrategy) mainConfig.getShardingStrategy()).getPKField();
        AtomicInteger pc = new AtomicInteger();
        // Collects only SET items that assign index columns, allowing expressions; pc ends up
        // holding the bind-value count of all SET items, not only these. An empty map means the
        // UPDATE touches no index column.
        Map<String, UpdateItemValue> updateIndexFieldValueMap = getUpdateFieldValueMap(indexSet, pc, true);
        if (updateIndexFieldValueMap.isEmpty())
            return;

        // 设置指标
        MetricsCollector mc = MetricsCollector.getCurrent();
        mc.sqlFeature().setWithUpdateIndexField(true);

        // Example: for UPDATE t SET FA=?, FB=? WHERE FID=? with values [a, b, 7], pc is 2, so
        // WHERE values start at index 2 and the SELECT receives [7].
        final int parameterFrom = pc.get();
        // The SELECT reads the primary key of every row the UPDATE will hit, from the updated
        // table, which may be a group child table.
        StringBuilder sql = new StringBuilder(256).append("SELECT ").append(pkField).append(" FROM ")
                .append(this.config.getTable());

        Object[] queryParameters = buildWhereAndQueryParameter(sql, parameterFrom);
        // Index values live in the primary-key table derived from the main table's name and keyed
        // by FPK, not in the updated table.
        final String pkTable = TableName.of(mainConfig.getTable()).getPKTable();
        StringBuilder updateSQL = new StringBuilder(256).append("UPDATE ").append(pkTable).append(" SET ");
        List<Object> updateParams = new ArrayList<>(updateIndexFieldValueMap.size() + 8);
        // 开始构建参数
        int k = 0;
        // The SET clause copies each index column's own expression and adds its bind values in map
        // order; the later WHERE loop walks the same unchanged map, so placeholders and values
        // stay aligned. SINGLE adds one value, MULTI each element of an array, other types none.
        for (Map.Entry<String, UpdateItemValue> entry : updateIndexFieldValueMap.entrySet()) {
            if (k > 0)
                updateSQL.append(',');
            UpdateItemValue uv = entry.getValue();
            updateSQL.append(entry.getKey()).append('=').append(uv.getExpr());
            switch (uv.getValueType()) {
                case SINGLE:
                    updateParams.add(uv.getParam());
                    break;
                case MULTI:
                    for (Object p : (Object[]) uv.getParam()) {
                        updateParams.add(p);
                    }
                    break;
                default:
                    break;
            }
            k++;
        }

        /* 先查找PK */
        List<Object> pkParams = new ArrayList<>(8);
        Set<String> routes = new HashSet<>();
        Set<String> archiveRoutes = new HashSet<>();
        // The listener sees how the SELECT was sharded: each generated SQL's database route,
        // defaulting to the current route, is recorded, and a route that isUseTheSameDatabase
        // reports as a different database from the current one is also marked as archive.
        try (XDBContext ctx = XDB.createContext()) {
            ctx.addShardingListener((srs) -> {
                final ShardingResult sr = srs[0];
                final SQLInfo sis[] = sr.getSQLInfos();
                for (SQLInfo si : sis) {
                    final String route = StringUtils.isNotEmpty(si.getDbRoute()) ? si.getDbRoute()
                            : ExtContext.get().getDBRoute();
                    routes.add(route);
                    if (!route.equals(ExtContext.get().getDBRoute())) {
                        try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.isUseTheSameDatabase")) {
                            boolean isUseTheSameDatabase = xdbe.isUseTheSameDatabase(route,
                                    ExtContext.get().getDBRoute());
                            if (!isUseTheSameDatabase) {
                                archiveRoutes.add(route);
                            }
                        }
                    }
                }
            });
            try (XDBManageContext manageContext = XDB.get().withManageContext()) {
                try (ResultSet rs = XDB.get().query(sql.toString(), queryParameters)) {
                    while (rs.next()) {
                        pkParams.add(rs.getObject(1));
                    }
                }
            } catch (SQLException ex) {
                throw ExceptionUtil.wrap(ex);
            }
        }
        // These checks follow the SELECT because the routes are known only once it has been
        // sharded. Archive databases may be written only when archive writes are enabled, and all
        // matched rows must sit on one database, since the index update below goes to a single
        // route.
        if (XDBConfig.get().isArchiveWriteable() == false && archiveRoutes.size() > 0) {
            StringBuilder msg = new StringBuilder(1024);
            msg.append("Can't write archived data, database: ").append(String.join(",", archiveRoutes));
            throw new LimitedSQLException(XDBErrorCode.xdbArchiveWritedUnmodifiable, msg.toString());
        }
        /* 禁止跨库 */
        if (routes.size() > 1) {
            StringBuilder msg = new StringBuilder(1024);
            msg.append("Can not write more than one database: ").append(String.join(",", routes));
            throw new LimitedSQLException(XDBErrorCode.xdbMultiDBWrited, msg.toString());
        }

        // With no matching rows nothing is written; otherwise the one recorded route is forced so
        // the unsharded index update reaches the database that holds the rows.
        if (pkParams.size() > 0) {
            try (XDBManageContext xmc = XDB.get().withManageContext()) {
                xmc.setRoute(routes.iterator().next());
                updateSQL.append(" WHERE FPK IN (");
                List<Object> doUpdateParams = new ArrayList<>(8);
                StringBuilder doUpdateSQL = new StringBuilder();
                // Keys are split into segments of the configured batch size, each sent as its own
                // statement to bound the IN list; the buffers are reset and refilled with the
                // shared SET part each time. Example with FA set to ? and two keys per segment:
                // UPDATE <pkTable> SET FA=? WHERE FPK IN (?,?) AND (FA!=?) with values [v, pk1,
                // pk2, v].
                for (Object[] segpks : ArrayUtil.split(pkParams.toArray(), XDBConfig.get().getUpdateIndexBatchSize())) {
                    doUpdateParams.clear();
                    doUpdateSQL.setLength(0);
                    doUpdateSQL.append(updateSQL);
                    doUpdateParams.addAll(updateParams);
                    for (int i = 0, m = segpks.length; i < m; i++) {
                        if (i > 0) {
                            doUpdateSQL.append(',');
                        }
                        doUpdateSQL.append('?');
                        doUpdateParams.add(segpks[i]);
                    }
                    // The trailing condition skips rows whose index columns already hold the new
                    // values; the parts are joined by OR, so a row is written when any one column
                    // differs.
                    doUpdateSQL.append(") AND (");
                    int i = 0;
                    for (Map.Entry<String, UpdateItemValue> entry : updateIndexFieldValueMap.entrySet()) {
                        if (i > 0) {
                            doUpdateSQL.append(" OR ");
                        }
                        UpdateItemValue uv = entry.getValue();
                        doUpdateSQL.append(entry.getKey()).append("!=").append(uv.getExpr());
                        switch (uv.getValueType()) {
                            case SINGLE:
                                doUpdateParams.add(uv.getParam());
                                // For a plain bind variable, NULL != ? is never true in SQL, so
                                // rows whose column is NULL would be skipped without the extra
                                // test; the example condition becomes (FA!=? OR FA IS NULL).
                                if (uv.isOnlyVarRef()) {
                                    // 避免NULL值无法参与比较
                                    doUpdateSQL.append(" OR ").append(entry.getKey()).append(" IS NULL");
                                }
                                break;
                            case MULTI:
                                for (Object p : (Object[]) uv.getParam()) {
                                    doUpdateParams.add(p);
                                }
                                break;
                            default:
                                break;
                        }
                        i++;
                    }
                    doUpdateSQL.append(')');

                    if (mc.isActionMetricEnabled()) {
                        mc.actionMetric().stat(new UpdateIndexSpan(pkTable, doUpdateSQL.toString(), doUpdateParams));
                    }
                    mc.sqlFeature().setDoUpdateIndexField(true);
                    // Marked as not to be sharded, since it already targets the primary-key table
                    // on the chosen route.
                    XDB.get().update(NoShardingHint.genNoShardingSQL(doUpdateSQL.toString()), doUpdateParams.toArray());
                }
            } catch (SQLException ex) {
                throw ExceptionUtil.wrap(ex);
            }
        }
    }

    // 准备更新分片字段
    private void prepareUpdateShardingField() {
        // Finds SET items that assign any sharding field of the main table and returns early if
        // none do.
        final String[] fields = config.getShardingFields();
        Set<String> fieldSet = new HashSet<>(Arrays.asList(fields));
        List<SQLUpdateSetItem> items = stmt.getItems();

        Set<SQLUpdateSetItem> updateShardingFieldSet = new HashSet<>();// 更新的分片字段
        for (SQLUpdateSetItem updateItem : items) {
            PropertyInfo pi = parsePropertyInfo(updateItem.getColumn());
            if (fieldSet.contains(pi.getField())) {
                updateShardingFieldSet.add(updateItem);
            }
        }
        if (updateShardingFieldSet.isEmpty()) {
            return;
        }
        // xpm告警
        MetricsCollector mc = MetricsCollector.getCurrent();
        mc.sqlFeature().setWithUpdateShardingField(true);
        // With performance metrics on, flags the call; if the alarm switch is also set, logs the
        // call stack with the changed fields, sorted by the TreeSet, and the indented SQL.
        if (mc.isPerformanceMetricEnabled()) {
            PerformanceMetric pm = mc.performanceMetric();
                pm.setUpdateShardingField(true);
            // 联动告警
            if (XpmConfig.isAlarmupdateShardingField()) {
                    Set<String> updateFields = new TreeSet<>();// 变更的分片字段
                    for (SQLUpdateSetItem updateItem : updateShardingFieldSet) {
                        updateFields.add(parsePropertyInfo(updateItem.getColumn()).getField());
                    }
                    pm.logCallStack("Update sharding field: " + updateFields + "\n\tSQL:\n\t"
                            + stmtInfo.toString().replaceAll("\n", "\n\t"));
                    pm.setMetricFlag(MetricFlagEnum.updateSharingField);
                }
        }

        final String pkField = ((AbstractShardingStrategy) config.getShardingStrategy()).getPKField();
        AtomicInteger pc = new AtomicInteger();// 记录SET部分占用的bind参数个数
        // Here expressions are rejected for sharding fields, because each new value is taken
        // straight from the item's bind value when compared with the old row; pc again counts all
        // SET bind values.
        Map<String, UpdateItemValue> updateShardingFieldValueMap = getUpdateFieldValueMap(fieldSet, pc, false);
        final int parameterFrom = pc.get();
        StringBuilder sql = new StringBuilder(256).append("SELECT ");
        int k = 0;
        // 需要把原分片键查询出来
        for (String field : fields) {
            if (k > 0)
                sql.append(',');
            sql.append(field);
            k++;
        }
        // 记录分片字段与pk字段分序，避免后续动态构建
        boolean shardingFieldWithPK = fieldSet.contains(pkField);
        // If the primary key is a sharding field its place in fields is reused, otherwise it is
        // appended as one extra column. Example: fields [FORGID, FID] with pk FID gives index 1
        // and no extra column; fields [FORGID] gives SELECT FORGID,FID with the key read from
        // column 2.
        int pkColumnIndex = -1;
        if (shardingFieldWithPK) {
            for (int i = 0; i < fields.length; i++) {
                if (pkField.equals(fields[i])) {
                    pkColumnIndex = i;
                    break;
                }
            }
        } else {
            sql.append(',').append(pkField);
            pkColumnIndex = fields.length;
        }
        sql.append(" FROM ").append(stmt.getTableName());
        Object[] queryParameters = buildWhereAndQueryParameter(sql, parameterFrom);
        // 尝试迁移数据，如果有迁移的需求则进行数据迁移通知
        ShardingDataMover mover = new ShardingDataMover((MainTableConfig) config);
        final int N = fields.length;
        try (XDBManageContext xmc = XDB.get().withManageContext()) {
            try (ResultSet rs = XDB.get().query(sql.toString(), queryParameters)) {
                Object oldValues[] = new Object[N];
                Object newValues[] = new Object[N];
                boolean doUpdate = false;
                // For each matched row, newValues keeps the old value of fields the SET leaves
                // alone and the bound value of those it sets, so the mover compares complete old
                // and new sharding keys.
                while (rs.next()) {
                    if (!doUpdate) {// 检测到订正数据
                        mc.sqlFeature().setDoUpdateShardingField(true);
                        doUpdate = true;
                    }
                    for (int i = 0; i < N; i++) {
                        oldValues[i] = rs.getObject(i + 1);
                        if (updateShardingFieldValueMap.containsKey(fields[i])) {
                            newValues[i] = updateShardingFieldValueMap.get(fields[i]).getParam();
                        } else {
                            newValues[i] = oldValues[i];
                        }
                    }
                    // 判断是否需要移动
                    final Object pk = shardingFieldWithPK ? newValues[pkColumnIndex] : rs.getObject(N + 1);
                    // When the primary key is a sharding field, its new value is passed; otherwise
                    // the current key from the extra column.
                    mover.checkMoveLimitRow(pk, oldValues, newValues);
                }
                // Moving and notifying happen only after every row is checked and only when some
                // row must move, with the move before the notification.
                boolean hasMoveData = mover.isHasMoveData();
                if (hasMoveData) {
                    // 执行数据迁移
                    mover.moveRow();
                    // 通知进行数据迁移
                    mover.onShardingDataMoved();
                }
            }
        } catch (java.sql.SQLException ex) {
            throw ExceptionUtil.wrap(ex);
        }
    }

    // 获取属性查询字段
    private PropertyInfo parsePropertyInfo(SQLExpr updateItemExpr) {
        // Caches the parsed column per SET-item expression, so repeated loops over the items parse
        // each column once.
        return updateItemPropertyMap.computeIfAbsent(updateItemExpr, (k) -> PropertyInfo.of(k, true));
    }

    // 获取更新字段值
    private Map<String, UpdateItemValue> getUpdateFieldValueMap(Set<String> fieldSet, AtomicInteger parameterFrom,
                                                                boolean allowExpress) {
        // Walks every SET item in order. Bind values of all items are added to the counter,
        // matching or not, because WHERE values follow all of them. An item is kept when its
        // column is in fieldSet; a later item for the same column replaces an earlier one.
        Map<String, UpdateItemValue> updateValueMap = new HashMap<>(2);
        UpdateItemRefVisitor visitor = new UpdateItemRefVisitor(updateParameters);
        for (SQLUpdateSetItem updateItem : stmt.getItems()) {
            PropertyInfo pp = parsePropertyInfo(updateItem.getColumn());
            UpdateItemValue uv = visitor.visitUpdateItemValue(updateItem.getValue());
            final int varRefCount = uv.getVarRefCount();
            if (varRefCount > 0) {
                parameterFrom.set(parameterFrom.get() + varRefCount);
            }
            if (fieldSet.contains(pp.getField())) {
                // When expressions are not allowed, a binary-operator value such as FORGID+1 is
                // rejected with LimitedSQLException.
                if (!allowExpress && updateItem.getValue() instanceof SQLBinaryOpExpr) {
                    throw new LimitedSQLException(XDBErrorCode.xdbShardingCommon,
                            BosRes.get("bos-xdb", "UpdateShardingFields_1", "更新分片属性不支持表达式{0}:{1}。 ",
                                    updateItem.getColumn(), updateItem));
                }
                updateValueMap.put(pp.getField(), uv);
            }
        }
        return updateValueMap;
    }

    // 从指定位置获取bind参数
    private Object[] buildWhereAndQueryParameter(StringBuilder sql, final int parameterFrom) {
        // Without a WHERE the SELECT gets no condition and null parameters, so it covers every row
        // of the table.
        if (stmt.getWhere() == null) {
            return null;
        }
        // Works on a copy because the IN/LIKE expansion below rewrites condition expressions,
        // leaving the statement's own WHERE unchanged.
        SQLExpr where = stmt.getWhere().clone();
        ConditionVisitor cv = new ConditionVisitor();
        where.accept(cv);
        // Values from parameterFrom on belong to the WHERE; each condition's posIndex counts from
        // that start, so its value sits at parameterFrom + posIndex.
        List<Object> queryParameters = new ArrayList<>(updateParameters.length - parameterFrom);
        for (int i = parameterFrom; i < updateParameters.length; i++) {
            queryParameters.add(updateParameters[i]);
        }
        for (ConditionInfo condition : cv.getConditionInfos()) {
            final SQLExpr conditionExp = condition.getSQLExpr();
            SQLUtil.expandInOrLike(conditionExp, updateParameters[parameterFrom + condition.getPosIndex()]);
        }
        final StringBuilder wsql = new StringBuilder(64);
        final SQLASTOutputVisitor visitor = new SQLASTOutputVisitor(wsql);
        where.accept(visitor);
        sql.append(" WHERE ").append(wsql.toString());
        List<Object> ret = new ArrayList<>(queryParameters.size());
        for (Object param : queryParameters) {
            // Array values are flattened in order: WHERE values [[1, 2, 3], 'x'] become [1, 2, 3,
            // 'x'].
            if (param != null && param.getClass().isArray()) {
                final int n = Array.getLength(param);
                for (int i = 0; i < n; i++) {
                    ret.add(Array.get(param, i));
                }
            } else {
                ret.add(param);
            }
        }
        return ret.toArray();
    }

    /**
     * Follows parent links until a MainTableConfig is reached, so a child config at any depth
     * resolves to its group's main table.
     */
    private MainTableConfig getMainConfig(ShardingConfig config) {
        if (config instanceof MainTableConfig) {
            return (MainTableConfig) config;
        }
        return getMainConfig(((ChildrenTableConfig) config).getParent());
    }
}
