/*
 * Decides how a SQL statement is routed to sharded physical tables and rewrites it accordingly.
 * The private sharding method trims and reads the head comment, checks a parse cache keyed by
 * connection route and SQL text, and returns an unsharded result when no referenced table has an
 * enabled config. Otherwise it rewrites selects so rows from several shards can be merged, then
 * hands the statement to the table-by-table splitter, whose ShardingSQL pieces are finalised into
 * SQLInfo entries. Batch entry parses the first row fully and reuses that result for later rows
 * when hints or index lookups allow. State is shared through the two provider fields and through
 * thread-bound hint, sharding and metrics contexts.
 */
package kd.bos.xdb.engine;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.KSQLIfExistsStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlCreateTableStatement;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.exception.XDBErrorCode;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.cache.global.DefaultShardingSQLCacheFactory;
import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.context.XDBContextImpl;
import kd.bos.xdb.engine.spec.SelfSharding;
import kd.bos.xdb.engine.spec.SelfShardingSQL;
import kd.bos.xdb.engine.spec.SpecUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.exception.UnsupportedStatementException;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.hint.ExtractHeadCommentAndTrim;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.indexpk.BatchInsertIndexPKAction;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.indexpk.QueryIndexPKAction;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.DDLShardingSQL;
import kd.bos.xdb.sharding.sql.dml.DeleteShardingSQL;
import kd.bos.xdb.sharding.sql.dml.IfExistsShardingSQL;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.ExtractParameterPosition;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.ShardingParseSkipContext;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ConditionVisitor;
import kd.bos.xdb.sharding.sql.visitor.ResolvePropertyOwnerVisitor;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.Ternary;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingEmptySpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingTableSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;

/**
 * 分库分表引擎
 *
 */
class ShardingEngineImpl implements ShardingEngine, StatementShardingEngine, XDBLogable {
    /**
     * Read once when the class loads; the isUseKSQL checks in the core sharding method read this
     * copy.
     */
    private static final XDBConfig config = XDBConfig.get();
    /**
     * Cache factory whose cache is fetched again on each public call; setup can replace it.
     */
    private ShardingSQLCacheFactory ssf = new DefaultShardingSQLCacheFactory();
    /**
     * Config provider used for most config lookups here; the batch index lookup and the
     * skip-context routing go through XDBConfig.getShardingConfigProvider() instead.
     */
    private ShardingConfigProvider scp = new DefaultShardingConfigProvider();

    /**
     * A null argument keeps the current provider, so a caller can replace just one of the two.
     */
    void setup(ShardingSQLCacheFactory ssf, ShardingConfigProvider scp) {
        if (ssf != null) {
            this.ssf = ssf;
        }
        if (scp != null) {
            this.scp = scp;
        }
    }

    @Override
    public ShardingResult sharding(String sql, Object[] params) {
        // The thread's metrics collector gets the raw SQL before any trimming, and the core method
        // records parse and sharding time into the same collector.
        MetricsCollector mc = MetricsCollector.getCurrent();
        mc.sqlFeature().setSql(sql);
        // Passing a null extractor makes the core method trim the head comment itself; no
        // parameter-position record is kept because no later rows reuse this parse.
        ShardingResult sr = sharding(null, sql, params,
                ssf.getShardingSQLCache(), null, mc);
        // The sharded SQL count is recorded only when the statement was marked as sharding and
        // performance metrics are on.
        if (mc.sqlFeature().isSharding() && mc.isPerformanceMetricEnabled()) {
            mc.performanceMetric().setShardingSQLCount(sr.getSQLInfos().length);
        }
        // Post-processing runs only for sharded results; the length check guards the read of
        // element 0 when the result holds no SQLInfo.
        if (sr.getSQLInfos().length > 0 && sr.getSQLInfos()[0].isShardingSQL()) {
            // For every statement type except select, any pending batch index-PK insert action is
            // committed before listeners are told about the result.
            if (sr.getStatementInfo() != null &&
                    sr.getStatementInfo().getStatementType() != StatementType.select) {
                BatchInsertIndexPKAction.commitActionIfPresent();
            }
            XDBContextImpl ctx = XDBContextImpl.get();
            if (ctx != null) {
                ctx.fireOnSharding(sr);
            }
        }
        return sr;
    }

    /**
     * Fills srs[1..N-1] from one index lookup instead of parsing each row again, and returns true
     * only when it did so. It applies to an update or delete over a single main table that keeps a
     * PK index, whose where clause holds exactly one equality condition on the strategy's PK field
     * or, for updates only, on an indexed field. The condition value of each row is taken from
     * that row's last parameter. Example: update t set a=? where fid=? with rows [1,10] and [2,11]
     * gives seg 1 and keys [10,11].
     */
    private boolean batchLoadShardingTableByPK(StatementInfo stmtInfo,
                                               List<Object[]> paramsList, ShardingResult[] srs) {
        // Any other statement type returns false at once so the caller falls back to sharing or
        // re-parsing rows.
        if (stmtInfo.getStatementType() != StatementType.update &&
                stmtInfo.getStatementType() != StatementType.delete) {
            return false;
        }
        String updateTable;
        SQLExpr conditionExp;
        if (stmtInfo.getStatementType() == StatementType.update) {
            SQLUpdateStatement stmt = (SQLUpdateStatement) stmtInfo.getSQLStatement();
            updateTable = stmt.getTableName().toString();
            conditionExp = stmt.getWhere();
        } else {
            SQLDeleteStatement stmt = (SQLDeleteStatement) stmtInfo.getSQLStatement();
            updateTable = stmt.getTableName().toString();
            conditionExp = stmt.getWhere();
        }

        //获取表配置
        ShardingConfig config = XDBConfig.getShardingConfigProvider()
                .getConfig(updateTable);
        //获取参数列表长度
        int N = paramsList.size();
        //判断是否维护主键索引表的主表，且有where条件(条件值从索引表批量查分片)
        if (conditionExp != null && config instanceof MainTableConfig && config.isIndexPK()
                && stmtInfo.getTableInfos().size() == 1) {
            //解析where条件
            ConditionVisitor cv = new ConditionVisitor();
            // The visitor collects one ConditionInfo per filter it finds, so where a=? and b=?
            // yields two and is rejected below.
            conditionExp.accept(cv);
            //获取条件列表
            List<ConditionInfo> cis = cv.getConditionInfos();
            //判断条件是否只有一个
            if (cis.size() == 1) {
                //获取分表策略的主键字段
                String pkField = ((AbstractShardingStrategy) config.getShardingStrategy()).getPKField();
                //获取作为过滤的字段
                String field = cis.get(0).getField();
                // Becomes true only when the filtered field can be looked up in the index store.
                boolean isEffective = false;
                //判断分表策略跟where条件中的字段是否一致，一致则直接在pk索引上批量获取
                if (pkField.equals(field)) {
                    //将字段设置为fpk
                    field = "fpk";
                    //设置条件有效
                    isEffective = true;
                } else if (config.getOptions().getIndexNameSet().contains(field)
                        && stmtInfo.getStatementType() == StatementType.update) {
                    isEffective = true;
                }
                //获取过滤类型
                FilterType filterType = cis.get(0).getFilterType();
                //判断是否等值过滤
                if (filterType == FilterType.eq && isEffective) {
                    List<Object> pks = new ArrayList<>(paramsList.size());
                    // The key is assumed to be the last parameter of every row, with all rows the
                    // same length as row 0.
                    int seg = paramsList.get(0).length - 1;
                    for (int i = 0; i < N; i++) {
                        // Row 0's key is included in the lookup even though srs[0] is already
                        // filled, so the map covers every row.
                        pks.add(paramsList.get(i)[seg]);
                    }

                    // One query for all keys, bypassing any index cache; the map sends each key to
                    // the set of shard indexes holding it.
                    Map<Object, Set<Long>> pkIndexMap = QueryIndexPKAction._queryShardingIndexWithoutCache(updateTable, field, pks);
                    // Starts at 1 because the caller already placed row 0's own result in srs[0].
                    for (int i = 1; i < N; i++) {
                        Object pk = paramsList.get(i)[seg];
                        // Rows whose key has no entry in the map get the single value -1L instead
                        // of an empty array.
                        Long[] pkIndexs = new Long[]{-1L};
                        if (null != pkIndexMap.get(pk)) {
                            Set<Long> pkIndexSet = pkIndexMap.get(pk);
                            pkIndexs = pkIndexSet.toArray(new Long[pkIndexSet.size()]);
                        }

                        // Reuses row 0's parsed result with this row's parameters and its own
                        // shard indexes, so no per-row parse is done.
                        srs[i] = srs[0].shareShardingResult(paramsList.get(i), pkIndexs);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public ShardingResult[] batchSharding(String sql, List<Object[]> paramsList) {
        MetricsCollector mc = MetricsCollector.getCurrent();
        mc.sqlFeature().setSql(sql);
        int N = paramsList.size();
        // An empty batch returns before any parsing or metrics work.
        if (N == 0) {
            return new ShardingResult[0];
        }
        // The head comment is trimmed once for the whole batch and the same extractor is passed to
        // every per-row call, so its hint is read only once.
        ExtractHeadCommentAndTrim ec = new ExtractHeadCommentAndTrim(mc);
        ec.extract(sql);
        sql = ec.getSql();
        // Records how parameters were moved while parsing row 0, so sameExtract can apply the same
        // moves to later rows.
        ExtractParameterPosition ep = new ExtractParameterPosition();
        ShardingSQLCache sqlStmtCache = ssf.getShardingSQLCache();
        ShardingResult sr = sharding(ec, sql, paramsList.get(0), sqlStmtCache, ep, mc);
        if (sr.getSQLInfos()[0].isShardingSQL()) {
            try {
                ShardingResult[] srs = new ShardingResult[N];
                srs[0] = sr;
                ShardingHintContext hintCtx = ec.getShardingHintContext();
                if (hintCtx == null) {
                    hintCtx = ShardingHintContext.get();
                }
                // The index batch lookup is tried only with no hint at all, when parsing left row
                // 0's parameter count unchanged, and when no index or sharding field is being
                // updated; the lookup call runs last because of short-circuit evaluation.
                boolean batchLoad = hintCtx == null
                        && sr.getSQLInfos()[0].getParams().length == paramsList.get(0).length
                        && !mc.sqlFeature().isWithUpdateIndexField()
                        && !mc.sqlFeature().isWithUpdateShardingField()
                        && batchLoadShardingTableByPK(sr.getStatementInfo(), paramsList, srs);
                //不能批量分表：批量加载直接返回；不是insert语句，就是单表插入，可以共享分表结果
                boolean allowBatch = !batchLoad && (sr.getSQLInfos().length == 1
                        || sr.getStatementInfo().getStatementType() != StatementType.insert);
                //能批量分表的情况（并且能共享分表结果）
                boolean shareBatchSharding = allowBatch && hintCtx != null && !hintCtx.isSkipHint()
                        && hintCtx.isBatchShardingEnabled()
                        && !mc.sqlFeature().isWithUpdateIndexField()
                        && !mc.sqlFeature().isWithUpdateShardingField();
                if (shareBatchSharding) {
                    SQLInfo si0 = sr.getSQLInfos()[0];
                    Object[] params0 = si0.getParams();
                    // 不修改原始paramsList，使用副本
                    if (!(paramsList instanceof ArrayList) || ep.hasExtract()) {
                        paramsList = new ArrayList<>(paramsList);
                    }
                    if (ep.hasExtract()) {
                        // Applies row 0's parameter extraction to rows 1..N-1, starting at index 1
                        // because row 0 was already handled during parsing.
                        ep.sameExtract(params0, paramsList, 1);
                    }
                    for (int i = 1; i < N; i++) {
                        // Every later row gets row 0's routing with its own parameters; no per-row
                        // routing is computed.
                        srs[i] = sr.shareShardingResult(paramsList.get(i));
                    }
                } else if (!batchLoad) {
                    // 批量分表SQL复用
                    Iterator<Object[]> iter = paramsList.iterator();
                    iter.next(); // skip first paramList
                    try (
                            BatchShardingContext bctx = BatchShardingContext.create()
                    ) {
                        for (int i = 1; i < N; i++) {
                            // A null extractor here means later rows record no parameter positions
                            // of their own.
                            srs[i] = sharding(ec, sql, iter.next(), sqlStmtCache, null, mc);
                        }
                    }
                }
                // The count recorded is row 0's number of SQLInfo entries, not a total across
                // rows.
                if (mc.isPerformanceMetricEnabled()) {
                    mc.performanceMetric().setShardingSQLCount(sr.getSQLInfos().length);
                }
                XDBContextImpl ctx = XDBContextImpl.get();
                if (ctx != null) {
                    // Listeners receive the whole array of per-row results in one call.
                    ctx.fireOnSharding(srs);
                }
                return srs;
            } finally {
                // The finally block commits any pending batch index-PK insert for non-select
                // statements even when a row fails part way.
                if (sr.getStatementInfo() != null &&
                        sr.getStatementInfo().getStatementType() != StatementType.select) {
                    BatchInsertIndexPKAction.commitActionIfPresent();
                }
            }
        }

        // Reached only when row 0 was not sharded; a skip context naming a sharding table routes
        // every row to that table's index route.
        ShardingParseSkipContext skipContext = ShardingParseSkipContext.get();
        if (skipContext != null && !StringUtils.isEmpty(skipContext.getShardingTableName())) {
            ShardingResult[] srs = new ShardingResult[N];
            srs[0] = sr;
            String shardingTableName = skipContext.getShardingTableName();
            // The route comes from the main config of the table's original name; srs[0] keeps row
            // 0's own result from the core method.
            String dbRoute = XDBConfig.getShardingConfigProvider().getMainConfig(TableName.of(shardingTableName).getOriginalName())
                    .getOptions().getIndexRoute().getRoute(shardingTableName);
            for (int i = 1; i < N; i++) {
                srs[i] = ShardingResult.noShardingResult(new SQLInfo[]{
                        new SQLInfo(dbRoute, sql, paramsList.get(i), false, shardingTableName)});
            }
            return srs;
        }
        // No per-row results are built when the statement is not sharded and no skip context
        // applies.
        return null;
    }

    /**
     * Core single-statement path shared by both public entries. It returns unsharded results early
     * for a missing cache, archive routing, cached non-sharding SQL, quick KSQL checks and tables
     * without enabled configs; otherwise it parses, rewrites selects for merging, and splits by
     * table. A non-null extractor means the SQL was already trimmed by the caller. The ep
     * argument, when non-null, records parameter moves for later batch rows.
     */
    private ShardingResult sharding(ExtractHeadCommentAndTrim ec, String sql, Object[] params,
                                    ShardingSQLCache sqlStmtCache,
                                    ExtractParameterPosition ep, MetricsCollector mc) {
        // Stays null until parsing ends, so the finally block charges the whole call to parse time
        // on early returns and failures.
        Long tsEndParse = null;
        long tsBeginParse = System.currentTimeMillis();
        try {
            // Without a cache no sharding is attempted at all.
            if (sqlStmtCache == null) return ShardingResult.noShardingResult(new SQLInfo[]{new SQLInfo(sql, params, false)});
            // A null extractor comes only from the public single entry; under archive routing the
            // SQL is returned untouched, before trimming.
            if (ec == null) {
                if (ExtContext.useArchiveRoute()) {
                    return ShardingResult.noShardingResult(new SQLInfo[]{new SQLInfo(sql, params, false)});
                }
                ec = new ExtractHeadCommentAndTrim(mc);
                ec.extract(sql);
                sql = ec.getSql();
            }

            // The cache key pairs the connection's database route with the trimmed SQL, so the
            // same text on two routes is cached separately.
            String connDbRoute = ExtContext.get().getDBRoute();
            SQLStatement cachedSQLStmt = sqlStmtCache.get(connDbRoute, sql);
            if (cachedSQLStmt == null) {
                if (mc.isActionMetricEnabled()) mc.actionMetric().incMissParseCacheTimes();

                // With KSQL enabled, dialect SQL, a no-sharding hint or having no enabled sharding
                // config at all skip parsing entirely.
                if (config.isUseKSQL()) {
                    SQLFeature sqlFeature = mc.sqlFeature();
                    boolean noSharding = sqlFeature.isDialect() || sqlFeature.isWithNoShardingHint()
                            || !scp.hasEnabledShardingConfig();
                    if (noSharding) {
                        // A no-sharding hint with a skip context naming a table still routes to
                        // that table's index route; this result is not cached, unlike the plain
                        // case below.
                        if (sqlFeature.isWithNoShardingHint()) {
                            ShardingParseSkipContext skipContext = ShardingParseSkipContext.get();
                            if (skipContext != null && !StringUtils.isEmpty(skipContext.getShardingTableName())) {
                                String shardingTableName = skipContext.getShardingTableName();
                                String dbRoute = XDBConfig.getShardingConfigProvider().getMainConfig(TableName.of(shardingTableName).getOriginalName())
                                        .getOptions().getIndexRoute().getRoute(shardingTableName);
                                return ShardingResult.noShardingResult(new SQLInfo[]{
                                        new SQLInfo(dbRoute, sql, params, false, shardingTableName)});
                            }
                        }

                        // Caching the SQL as non-sharding makes later calls on this route return
                        // at the isNonSharding check without parsing.
                        sqlStmtCache.addNonSharding(connDbRoute, sql); // 缓存为不分片SQL
                        return ShardingResult.noShardingResult(new SQLInfo[]{new SQLInfo(sql, params, false)});
                    }
                }
            } else {
                if (mc.isActionMetricEnabled()) mc.actionMetric().incHitParseCacheTimes();

                if (sqlStmtCache.isNonSharding(cachedSQLStmt)) {
                    return ShardingResult.noShardingResult(new SQLInfo[]{new SQLInfo(sql, params, false)});
                }
            }
            try {
                // First parse stage with the given parameters; later stages below replace
                // stmtInfo.
                StatementInfo stmtInfo = SQLParser.parse1_stmtInfo(false, sql, params);
                boolean withoutSharding = true;
                ShardingConfig tableConfig = null;
                // The first table with an enabled config decides the outcome and ends the loop; a
                // log-table config ends it too.
                for (TableInfo ti : stmtInfo.getTableInfos()) {
                    tableConfig = scp.getConfig(ti.getName());
                    if (tableConfig != null && tableConfig.isEnabled()) {
                        withoutSharding = false;
                        String dbRoute = tableConfig.getOptions().getDbRouteKey();
                        // When the table's configured route differs from the connection's, the
                        // statement is left unsharded unless both routes are reported to use the
                        // same database.
                        if (!StringUtils.isEmpty(dbRoute) && !dbRoute.equalsIgnoreCase(connDbRoute)) {
                            // The external helper is closed by try-with-resources after the single
                            // check.
                            try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.isUseTheSameDatabase")) {
                                boolean isUseTheSameDatabase = xdbe.isUseTheSameDatabase(dbRoute, connDbRoute);
                                if (!isUseTheSameDatabase) {
                                    withoutSharding = true;
                                }
                            }
                        }
                        // Only the first sharded table's route is checked; later tables are not
                        // looked at here.
                        break;
                    } else {
                        // 日志表迁移期间阻止更新和删除操作，查询和新增不做更改
                        if (tableConfig != null && tableConfig.getOptions().isLogTable()) {
                            StatementType logStmtType = stmtInfo.getStatementType();
                            if (logStmtType == StatementType.update || logStmtType == StatementType.delete) {
                                throw new LimitedSQLException(XDBErrorCode.xdbLogTableWritedUnmodifiable,
                                        "[XDB] Table '" + ti.getName() + "' is in ENABLING_LOG state, " +
                                                logStmtType  + " is not allowed during log table migration.");
                            }
                            withoutSharding = true;
                            break;
                        }
                    }
                }
                // When the loop ends without a break, tableConfig holds the config of the last
                // table looked up, possibly null.
                if (withoutSharding) {
                    // Log-table results are not cached, so the migration state is checked again on
                    // the next call.
                    if (tableConfig == null || !tableConfig.getOptions().isLogTable()) {
                        sqlStmtCache.addNonSharding(connDbRoute, sql);
                    }
                    return ShardingResult.noShardingResult(new SQLInfo[]{new SQLInfo(sql, params, false)});
                }
                mc.sqlFeature().setSharding(true);
                mc.sqlFeature().setStatementType(stmtInfo.getStatementType());
                // hintContext comes from the head comment, while shCtx is the thread's hint read
                // before that head-comment hint is set, so the skip toggle below acts on the
                // caller's hint.
                ShardingHintContext hintContext = ec.getShardingHintContext();
                ShardingHintContext shCtx = ShardingHintContext.get();
                boolean skipHint = false;
                try {
                    // The sharding context lives for this statement only and is closed when the
                    // block ends, including on the early returns inside.
                    try (ShardingContext ctx = ShardingContext.create()) {
                        if (hintContext != null) {
                            hintContext.set();
                        }
                        // The hint current on the thread: the head comment's, else the caller's.
                        if (ShardingHintContext.get() != null && ShardingHintContext.get().isPrepareShardingIndex()) {
                            ctx.setGenShardingIndexWhenSharding(true);
                        }
                        // The statement type is stored on the context before any strategy runs.
                        ctx.setStatementType(stmtInfo.getStatementType());
                        SelectFeature sf = null;
                        // Select rewriting below changes the parsed tree and the SelectFeature so
                        // rows from several shards can be merged in order.
                        if (stmtInfo.getStatementType() == StatementType.select) {
                            MergeFeatureVisitor mfvisitor = new MergeFeatureVisitor((SQLSelectStatement) stmtInfo.getSQLStatement());
                            sf = mfvisitor.getSelectFeature();

                            // With a limit, the SQLInfo text is replaced by the text printed from
                            // the parsed statement tree.
                            if (sf.hasLimit()) {
                                stmtInfo.getSQLInfo().setSql(stmtInfo.getSQLStatement().toString());
                            }
                            // For a plain ordered select, any order-by column missing from the
                            // select list is appended so each shard returns the values the merge
                            // step sorts on.
                            if (sf.hasOrderBy() && !sf.hasGroupBy() && !sf.hasDistinct()) {
                                final List<OrderByInfo.OrderByItem> orderItems = sf.getOrderByInfo().getOrderByItems();
                                List<SQLSelectItem> selectItems = sf.getSelectItems();

                                boolean added = false;
                                //判断是否 select *
                                if (selectItems.size() != 1 || !(selectItems.get(0).getExpr() instanceof SQLAllColumnExpr)) {
                                    for (OrderByInfo.OrderByItem item : orderItems) {
                                        String orderByName = item.getField();
                                        // Matching is by lowercased expression text or alias
                                        // against the order-by field name.
                                        boolean fieldNameMiss = isOrderByMiss(orderByName, selectItems);

                                        if (fieldNameMiss) {
                                            // One new item object is added to every union branch,
                                            // to the query block and to the feature's list.
                                            SQLSelectItem selectItem = new SQLSelectItem(item.getExpr());
                                            SQLSelect select = ((SQLSelectStatement) stmtInfo.getSQLStatement()).getSelect();
                                            if (select.getQuery() instanceof SQLUnionQuery) {
                                                SQLUnionQuery union = ((SQLUnionQuery) select.getQuery());
                                                List<SQLSelectQuery> children = union.getChildren();
                                                for (SQLSelectQuery q : children) {
                                                    ((SQLSelectQueryBlock) q).addSelectItem(selectItem);
                                                }
                                            } else {
                                                select.getQueryBlock().addSelectItem(selectItem);
                                            }
                                            sf.addSQLSelectItem(selectItem);
                                            if (!added) {
                                                added = true;
                                            }
                                        }
                                    }
                                }

                                // The order-by info is rebuilt against the enlarged select list
                                // only when at least one column was appended.
                                if (added) {
                                    sf.getOrderByInfo().resetSelectItemsAddOrderBy(sf.getSelectItems());
                                }
                            } else if (sf.hasDistinct() && !sf.hasGroupBy() && !sf.hasAggregate()) {
                                /*
                                 * distinct into groupby + orderby
                                 */
                                SQLSelect select = ((SQLSelectStatement) stmtInfo.getSQLStatement()).getSelect();
                                if (!(select.getQuery() instanceof SQLUnionQuery)) {

                                    final List<SQLSelectItem> selectItems = sf.getSelectItems();
                                    SQLOrderBy orderBy;
                                    // Turned into group by plus order by only when the switch is
                                    // on and every item is a plain or table-qualified column;
                                    // otherwise the distinct stays and only an order by is added.
                                    if (XDBConfig.isDistinctTransGroupby() && isAllFieldsCanTransform(selectItems)) {
                                        SQLSelectGroupByClause groupByClause = new SQLSelectGroupByClause();
                                        //将原来排序里面的字段加到group by里
                                        if (sf.hasOrderBy()) {
                                            orderBy = select.getQueryBlock().getOrderBy();
                                            for (SQLSelectOrderByItem item : orderBy.getItems()) {
                                                groupByClause.addItem(item.getExpr());
                                            }
                                        } else {
                                            orderBy = new SQLOrderBy();
                                        }
                                        //将distinct里面的字段加到排序里
                                        for (SQLSelectItem item : selectItems) {
                                            if (!isOrderByExist(orderBy, item)) {
                                                orderBy.addItem(item.getExpr());
                                                groupByClause.addItem(item.getExpr());
                                            }
                                        }
                                        //把distinct改成group by
                                        select.getQueryBlock().setDistionOption(0);
                                        select.getQueryBlock().setOrderBy(orderBy);
                                        select.getQueryBlock().setGroupBy(groupByClause);
                                        sf.resetDistinct();
                                        sf.setOrderByInfo(new OrderByInfo(orderBy.getItems(), selectItems));
                                        sf.setGroupByInfo(new GroupByInfo(groupByClause, selectItems));
                                        // The feature is marked as grouping and ordering on the
                                        // same keys, matching the clauses just built.
                                        sf.setGroupbyAndOrderbySame();
                                    } else {
                                        // upgrade distinct sql
                                        orderBy = sf.hasOrderBy() ? select.getQueryBlock().getOrderBy() : new SQLOrderBy();
                                        //将distinct里面的字段加到排序里
                                        for (SQLSelectItem item : selectItems) {
                                            // The walk starts from the item's parent and climbs
                                            // the ancestors; an item under an IN subquery
                                            // expression is not added to the order by.
                                            SQLObject parent = item.getParent();
                                            boolean isSubQueryItem = false;
                                            while (parent != null) {
                                                parent = parent.getParent();
                                                if (parent instanceof SQLInSubQueryExpr) {
                                                    isSubQueryItem = true;
                                                    break;
                                                }
                                            }
                                            if (!isSubQueryItem && !isOrderByExist(orderBy, item)) {
                                                orderBy.addItem(item.getExpr());
                                            }
                                        }
                                        // The query block receives the order by, whether it was
                                        // the existing one or newly created.
                                        select.getQueryBlock().setOrderBy(orderBy);
                                        sf.setOrderByInfo(new OrderByInfo(orderBy.getItems(), selectItems));
                                    }
                                }
                            } else if (sf.hasGroupBy()) {
                                // upgrade groupby sql
                                SQLSelect select = ((SQLSelectStatement) stmtInfo.getSQLStatement()).getSelect();
                                if (!(select.getQuery() instanceof SQLUnionQuery)) {
                                    if (sf.hasOrderBy()) {
                                        // When order by and group by already match, no original
                                        // order info is kept.
                                        if (isGroupByAndOrderByItemsSame(sf)) {
                                            sf.setGroupbyAndOrderbySame();
                                        } else {
                                            sf.setOriginalOrderByInfo(new OrderByInfo(select.getQueryBlock().getOrderBy().getItems(), sf.getSelectItems()));
                                        }
                                    } else {
                                        // only groupby without orderBy
                                        sf.setGroupbyAndOrderbySame();
                                    }
                                    // The new order by lists the group-by expressions in their
                                    // group-by order.
                                    SQLOrderBy orderBy = new SQLOrderBy();
                                    for (GroupByInfo.GroupByItem item : sf.getGroupByInfo().getGroupByItems()) {
                                        orderBy.addItem(item.getExpr());
                                    }
                                    select.getQueryBlock().setOrderBy(orderBy);
                                    sf.setOrderByInfo(new OrderByInfo(orderBy.getItems(), sf.getSelectItems()));
                                    final List<OrderByInfo.OrderByItem> orderItems = sf.getOrderByInfo().getOrderByItems();
                                    List<SQLSelectItem> selectItems = sf.getSelectItems();

                                    boolean added = false;
                                    //判断是否 select *
                                    if (selectItems.size() != 1 || !(selectItems.get(0).getExpr() instanceof SQLAllColumnExpr)) {
                                        for (OrderByInfo.OrderByItem item : orderItems) {
                                            String orderByName = item.getField();
                                            boolean fieldNameMiss = isOrderByMiss(orderByName, selectItems);

                                            if (fieldNameMiss) {
                                                SQLSelectItem selectItem = new SQLSelectItem(item.getExpr());
                                                if (select.getQuery() instanceof SQLUnionQuery) {
                                                    SQLUnionQuery union = ((SQLUnionQuery) select.getQuery());
                                                    List<SQLSelectQuery> children = union.getChildren();
                                                    for (SQLSelectQuery q : children) {
                                                        ((SQLSelectQueryBlock) q).addSelectItem(selectItem);
                                                    }
                                                } else {
                                                    select.getQueryBlock().addSelectItem(selectItem);
                                                }
                                                sf.addSQLSelectItem(selectItem);
                                                if (!added) {
                                                    added = true;
                                                }
                                            }
                                        }
                                    }

                                    if (added) {
                                        sf.getOrderByInfo().resetSelectItemsAddOrderBy(sf.getSelectItems());
                                    }
                                }
                            }
                        }

                        // Second and third parse stages extract parameters, recording moves in ep
                        // when given, and resolve objects into a new StatementInfo that replaces
                        // the first one.
                        Ternary<SQLStatement, SQLInfo, Boolean> ternary = SQLParser.parse2_extractParameter(ep, stmtInfo.getSQLStatement(), sql, params);
                        stmtInfo = SQLParser.parse3_resolveObject(ternary.getV1(), ternary.getV2());
                        stmtInfo.getSQLInfo().setShardingSQL(true);
                        // Parse time ends here; the time after this point is charged as sharding
                        // time.
                        tsEndParse = System.currentTimeMillis();
                        ShardingSQL shardingSQL = stmtInfo.shardingSQL();
                        // Condition-based statements that support it are optimised before any
                        // splitting.
                        if (shardingSQL instanceof ConditionShardingSQL && ((ConditionShardingSQL) shardingSQL).isSupportOptimize()) {
                            ((ConditionShardingSQL) shardingSQL).optimize();
                        }
                        // Special and self-sharding handlers return directly, skipping the generic
                        // split below and the hint-skip toggle.
                        Optional<SelfSharding> specSharding = SpecUtil.specSharding(stmtInfo, scp, sf);
                        if (specSharding.isPresent()) {
                            return specSharding.get().sharding(this, ctx);
                        }
                        if (shardingSQL instanceof SelfShardingSQL) {
                            SelfShardingSQL selfShardingSQL = (SelfShardingSQL) shardingSQL;
                            if (selfShardingSQL.isSelfSharding()) {
                                return selfShardingSQL.sharding(this, ctx);
                            }
                        }
                        // 主单插入时临时跳过Hint配置
                        if (shCtx != null && stmtInfo.getStatementType() == StatementType.insert
                                && (tableConfig instanceof MainTableConfig)) {
                            skipHint = !shCtx.isSkipHint();
                            if (skipHint) {
                                shCtx.setSkipHint(true);
                            }
                        }
                        // false marks a top-level statement, so an all-empty split still yields
                        // one statement against prototype tables.
                        ShardingSQL[] sss = sharding(stmtInfo, false);
                        SQLInfo[] ret = new SQLInfo[sss.length];
                        for (int i = 0; i < ret.length; i++) {
                            // Each split piece is finalised into its SQLInfo in the order the
                            // splitter returned.
                            ret[i] = FinalShardingSQL.finallyShardingSQL(sss[i]);
                        }
                        if (mc.isPerformanceMetricEnabled())
                            mc.performanceMetric().incShardingSpent(System.currentTimeMillis() - tsEndParse);
                        return ShardingResult.shardingResult(ret, stmtInfo, sf);
                    }
                } finally {
                    // The head-comment hint is closed and the caller's skip flag restored on every
                    // exit, including exceptions.
                    if (hintContext != null) hintContext.close();
                    if (skipHint) {
                        shCtx.setSkipHint(false);
                    }
                }
            } catch (UnsupportedStatementException e) {
                // With the ignore flag set, the SQL is run again through the public entry with a
                // no-sharding hint added, using the same parameters. Otherwise the exception
                // propagates. Without KSQL the hint is not read, so the SQL is left unsharded here.
                if (XDBConfig.get().isIgnoreUnsupportedStatement()) {
                    log.warn(e.getMessage(), e);
                    if (!config.isUseKSQL()) {
                        sqlStmtCache.addNonSharding(connDbRoute, sql);
                        return ShardingResult.noShardingResult(new SQLInfo[]{new SQLInfo(sql, params, false)});
                    }
                    // The retry goes through the public entry, so it fetches the metrics collector
                    // again, records the hinted SQL and runs that entry's post-processing.
                    return sharding(NoShardingHint.genNoShardingSQL(sql), params);
                } else {
                    throw e;
                }
            } catch (Throwable e) {
                log.error(String.format("ShardingEngine sharding error,sql:%s, params len:%s",
                        sql, params == null ? 0 : params.length), e);
                throw e;
            }
        } finally {
            // Parse time runs from entry to the end of the parse stages, or to now when parsing
            // never finished.
            if (mc.isPerformanceMetricEnabled()) {
                mc.performanceMetric().incParseSpent((tsEndParse == null ? System.currentTimeMillis() : tsEndParse) - tsBeginParse);
            }
        }
    }

    /**
     * orderbyitem是否在selectItems中找到，没找到返回true，表示缺失
     */
    private boolean isOrderByMiss(String orderByName, List<SQLSelectItem> selectItems) {
        //遍历selectItems，查找orderItem是否在selectItems中
        for (SQLSelectItem item : selectItems) {
            String selectName = item.getExpr().toString().toLowerCase();

            if (selectName.equals(orderByName)) {
                return false;
            }

            if (null != item.getAlias() && item.getAlias().toLowerCase().equals(orderByName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 可以去重的字段都是普通字段，如果包含函数，case when 控制流语句等复杂语句不支持去重
     */
    private boolean isAllFieldsCanTransform(final List<SQLSelectItem> selectItems) {
        for (SQLSelectItem item : selectItems) {
            if (!(item.getExpr() instanceof SQLIdentifierExpr) && !(item.getExpr() instanceof SQLPropertyExpr)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null order by counts as not containing the item.
     */
    private boolean isOrderByExist(SQLOrderBy orderBy, SQLSelectItem item) {
        if (orderBy == null) return false;
        for (SQLSelectOrderByItem orderByItem : orderBy.getItems()) {

            // Both sides are lowercased, so a and A match; the item's alias is also tried.
            // Example: select x as y ... order by y finds y through the alias.
            String orderByName = orderByItem.getExpr().toString().toLowerCase();
            String selectName = item.getExpr().toString().toLowerCase();
            if (selectName.equals(orderByName)) {
                return true;
            }
            if (null != item.getAlias() && item.getAlias().toLowerCase().equals(orderByName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks position by position that order by and group by name the same select columns. Names
     * that differ still match when both resolve, by alias first and then by expression text, to
     * the same select position. Example: select a as x ... group by a order by x maps both to
     * position 0. When two select items share text, the later position wins in the maps.
     */
    private boolean isGroupByAndOrderByItemsSame(SelectFeature sf) {

        Map<String, Integer> aliasMap = new HashMap<String, Integer>(16);
        Map<String, Integer> exprNameMap = new HashMap<String, Integer>(16);

        int k = 0;
        List<SQLSelectItem> selectItems = sf.getSelectItems();
        for (SQLSelectItem selectItem : selectItems) {
            String exprName = selectItem.getExpr().toString();
            exprNameMap.put(exprName.toLowerCase(), k);
            String alias = selectItem.getAlias();
            if (alias != null) {
                aliasMap.put(alias.toLowerCase(), k);
            }
            k++;
        }


        List<OrderByInfo.OrderByItem> orderByItems = sf.getOrderByInfo().getOrderByItems();
        List<GroupByInfo.GroupByItem> groupByItems = sf.getGroupByInfo().getGroupByItems();
        // No order-by items, or a different count of items, means they are not the same.
        if (orderByItems.size() <= 0 || orderByItems.size() != groupByItems.size()) {
            return false;
        }

        for (int i = 0; i < orderByItems.size(); i++) {
            String orderByField = orderByItems.get(i).getField().toLowerCase();
            String groupByField = groupByItems.get(i).getField().toLowerCase();
            // Equal names match at once without any lookup.
            if (!orderByField.equalsIgnoreCase(groupByField)) {
                Integer orderIndex, groupIndex;
                // 字段名不同时，按别名或表达式对应的查询列序号比较
                orderIndex = aliasMap.get(orderByField);
                if (orderIndex == null) {
                    orderIndex = exprNameMap.get(orderByField);
                }
                if (orderIndex == null) {
                    return false;
                }

                groupIndex = aliasMap.get(groupByField);
                if (groupIndex == null) {
                    groupIndex = exprNameMap.get(groupByField);
                }
                if (groupIndex == null) {
                    return false;
                }

                if (!groupIndex.equals(orderIndex)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public ShardingSQL[] sharding(StatementInfo stmtInfo, boolean shardingSubStmt) {
        ShardingSQL originalShardingSQL = stmtInfo.shardingSQL();
        StatementType stmtType = stmtInfo.getStatementType();
        // DDL looks only at the statement's first table.
        if (originalShardingSQL instanceof DDLShardingSQL) { // 处理表分库分表的DDL语句
            TableInfo ti = stmtInfo.getTableInfos().get(0);
            String tableName = ti.getName();
            ShardingConfig tableConfig = scp.getConfig(tableName);
            if (tableConfig != null && tableConfig.isEnabled()) {
                switch (stmtType) {
                    // Dropping a sharded table is refused outright, and any DDL type not listed
                    // below is refused as unsupported.
                    case drop_table:
                        throw new IllegalArgumentException("Can not drop table directly under sharding: " + tableName);
                    case truncate:
                    case create_index:
                    case drop_index:
                    case alter_table:
                    case create_table: {
                        return originalShardingSQL.sharding(ti, tableConfig.getShardingStrategy());
                    }
                    default:
                        throw new UnsupportedOperationException("Unsupport sharding DDL statement type: " + stmtType);
                }
            } else {
                // DDL on a table without an enabled config runs unchanged.
                return new ShardingSQL[]{originalShardingSQL};
            }
        }

        if (originalShardingSQL instanceof IfExistsShardingSQL) {
            KSQLIfExistsStatement ifStmt = (KSQLIfExistsStatement) stmtInfo.getSQLStatement();
            SQLStatement execStmt = ifStmt.getStatements().get(0);
            // Only an if-exists wrapping a create table is split here; the table name is
            // lowercased and matched case-insensitively to the statement's tables, and anything
            // else falls through to the general split.
            if (execStmt instanceof MySqlCreateTableStatement) {
                String tableName = ((MySqlCreateTableStatement) execStmt).getTableSource().toString().toLowerCase();
                ShardingConfig tableConfig = scp.getConfig(tableName);
                TableInfo ti = null;
                for (TableInfo oti : stmtInfo.getTableInfos()) {
                    if (oti.getName().equalsIgnoreCase(tableName)) {
                        ti = oti;
                        break;
                    }
                }
                if (tableConfig != null && tableConfig.isEnabled() && ti != null) {
                    return originalShardingSQL.sharding(ti, tableConfig.getShardingStrategy());
                }
            }
        }

        List<ShardingSQL> shardings = new ArrayList<>();
        boolean withShardingTable = false;
        // A copy is sorted, so stmtInfo's own table list keeps its order.
        List<TableInfo> tis = new ArrayList<>(stmtInfo.getTableInfos());
        ChildrenStrategy.sortTable(tis, scp);
        List<SQLExprTableSource> sameTableSourceList = new ArrayList<>(tis.size());
        Set<ShardingConfig> configs = new HashSet<>(16);
        Map<String, ShardingConfig> tableConfigMap = new HashMap<>(16);
        // Every enabled config is mapped by table name before splitting starts, so child-table
        // matching can see tables not yet reached.
        for (TableInfo originalShardingSQLti : tis) {
            ShardingConfig tableConfig = scp.getConfig(originalShardingSQLti.getName());
            if (tableConfig != null && tableConfig.isEnabled()) {
                tableConfigMap.put(originalShardingSQLti.getName(), tableConfig);
            }
        }

        for (TableInfo originalShardingSQLti : tis) {
            ShardingConfig tableConfig = scp.getConfig(originalShardingSQLti.getName());
            if (tableConfig != null && tableConfig.isEnabled()) {
                boolean sharded = false;
                for (SQLExprTableSource ts : sameTableSourceList) {
                    if (ts == originalShardingSQLti.getSQLTableSource()) {
                        sharded = true;
                        break;
                    }
                }
                sameTableSourceList.add(originalShardingSQLti.getSQLTableSource());

                // configs holds every config met so far, including this table's own, before
                // shardingTable is called.
                configs.add(tableConfig);
                if (!withShardingTable) {
                    withShardingTable = true;
                }
                // The strategy prepares its tables before any split uses it.
                tableConfig.getShardingStrategy().ensureTableInited();

                MetricsCollector mc = MetricsCollector.getCurrent();
                // The first sharded table splits the original statement; each later table splits
                // every piece produced so far. Example: three pieces that each split in two give
                // six.
                if (shardings.isEmpty()) { // 首次进行拆分
                    shardings.addAll(Arrays.asList(shardingTable(originalShardingSQL,
                            originalShardingSQLti, tableConfig, configs,
                            tableConfigMap, mc)));
                } else { // 再次以上一次拆分的结果再拆分
                    // Iterates over a copy because pieces are removed and added during the loop;
                    // pieces that cannot be split further stay as they are.
                    for (ShardingSQL shardingSQL : new ArrayList<>(shardings)) {
                        if (shardingSQL.canSharding()) {
                            shardings.remove(shardingSQL);
                            // Earlier rewrites renamed table sources, so the piece's table list is
                            // refreshed and the table is found by its position index rather than
                            // by name.
                            shardingSQL.getStatementInfo().refreshTableInfo();
                            TableInfo shardingTable = null; // 使用位置索引定位同一个表
                            for (TableInfo ti : shardingSQL.getStatementInfo().getTableInfos()) {
                                if (ti.getPosIndex() == originalShardingSQLti.getPosIndex()) {
                                    shardingTable = ti;
                                    break;
                                }
                            }
                            ShardingSQL[] subShardings = shardingTable(shardingSQL, shardingTable,
                                    tableConfig, configs, tableConfigMap, mc);
                            for (ShardingSQL subSharding : subShardings) {
                                shardings.add(subSharding);
                            }
                        }
                    }
                }
            }
        }

        if (!withShardingTable) {
            return new ShardingSQL[]{originalShardingSQL};
        }
        MetricsCollector mc = MetricsCollector.getCurrent();
        // When no piece remains, every configured table is pointed at its prototype table so the
        // statement runs against those.
        if (shardings.size() == 0) { // 没有分表后的数据，都是空表
            List<String> prototypeTables = new ArrayList<>(16);
            for (TableInfo ti : tis) {
                ShardingConfig tableConfig = scp.getConfig(ti.getName());
                // Only tables with a config are renamed; others keep their names.
                if (tableConfig == null) continue; // 未分表
                String prototypeTable = TableName.of(ti.getName()).getPrototypeTable();
                ti.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(prototypeTable));
                prototypeTables.add(prototypeTable);
            }
            if (mc.isActionMetricEnabled()) {
                ShardingEmptySpan sts = new ShardingEmptySpan(prototypeTables.toString());
                mc.actionMetric().stat(sts);
                if (log.isInfoEnabled()) log.info(sts.toString());
            }
            // A sub-statement with nothing to query yields no pieces at all.
            if (shardingSubStmt) {
                return new ShardingSQL[0];
            }
            return new ShardingSQL[]{new FinalShardingSQL(stmtInfo)};
        } else { // 分表的表名都查找完成
            ShardingSQL[] ret = new ShardingSQL[shardings.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = shardings.get(i);
            }
            // The extra step runs only when the first table after sorting is also the first table
            // of the statement and has a main config that keeps a PK index.
            if (stmtInfo.isDelete()) {
                TableInfo shardingSourceTable = tis.get(0);
                ShardingConfig sc = scp.getConfig(shardingSourceTable.getName());
                if (shardingSourceTable == stmtInfo.getTableInfos().get(0) &&
                        null != sc && sc.isIndexPK() && sc instanceof MainTableConfig) {
                    List<ShardingSQL> all = new ArrayList<>(ret.length * 2);
                    for (ShardingSQL ss : ret) {
                        // Each piece is cast to a delete piece and gives one index-deletion piece.
                        // Example: two data pieces give four, two index deletions then two data
                        // deletions.
                        ShardingSQL del = ((DeleteShardingSQL) ss).genDeleteShardingIndexPK(shardingSourceTable,
                                sc.getShardingStrategy());
                        all.add(del);
                    }
                    if (!all.isEmpty()) {
                        for (ShardingSQL ss : ret) {
                            all.add(ss);
                        }
                        ret = all.toArray(new ShardingSQL[all.size()]);
                        // And we must delete related index PK items.
                        IndexPKStore indexPKStore = ((AbstractShardingStrategy) sc.getShardingStrategy()).getIndexPKStore();
                        if (indexPKStore != null) {
                            indexPKStore.clear(((MainTableConfig) sc).getGroupTables().toArray(new String[0]));
                        }
                    }
                }
            }
            if (mc.isActionMetricEnabled()) {
                // Metrics get one list of physical table names per split piece.
                List<List<String>> shardingGroupTables = new ArrayList<>(shardings.size());
                for (ShardingSQL ss : shardings) {
                    shardingGroupTables.add(ss.getShardingTables());
                }
                ShardingTableSpan sts = new ShardingTableSpan(shardingGroupTables, shardingSubStmt);
                mc.actionMetric().stat(sts);
            }
            return ret;
        }
    }

    /**
     * Splits one table within one piece. It first tries to reuse the suffix of a related table
     * already rewritten in the piece, for child tables and then for the same config; only when
     * neither matches does it ask the table's strategy, which may return several pieces.
     */
    private ShardingSQL[] shardingTable(ShardingSQL shardingSQL,
                                        TableInfo shardingTable,
                                        ShardingConfig tableConfig,
                                        Set<ShardingConfig> configs,
                                        Map<String, ShardingConfig> tableConfigMap,
                                        MetricsCollector mc) {
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().getShardingTables().add(shardingTable.getName());
        }
        // The bill number is set once per collector, taken from the root main config reached by
        // climbing child configs.
        if (mc.isPerformanceMetricEnabled() && mc.performanceMetric().getBillNumber() == null) {
            if (!(tableConfig instanceof MainTableConfig)) {
                ShardingConfig parent = ((ChildrenTableConfig) tableConfig).getParent();
                while (parent instanceof ChildrenTableConfig) parent = ((ChildrenTableConfig) parent).getParent();
                mc.performanceMetric().setBillNumber(parent.getName());
            } else {
                mc.performanceMetric().setBillNumber(tableConfig.getName());
            }
        }

        // A null result means no related rewritten table was found and the next attempt runs.
        if (tableConfig instanceof ChildrenTableConfig) { // shardingTable是有父表的，必然是多层分库分表
            ShardingSQL[] childrenShardingSQLs = shardingChildrenTable(shardingSQL, shardingTable,
                    tableConfig, configs, tableConfigMap);
            if (childrenShardingSQLs != null) {
                return childrenShardingSQLs;
            }
        }

        if (configs.contains(tableConfig)) {
            ShardingSQL[] sameLevelShardingSQLs = shardingSameConfigTable(shardingSQL, shardingTable,
                    tableConfig, configs, tableConfigMap);
            if (sameLevelShardingSQLs != null) {
                return sameLevelShardingSQLs;
            }
        }
        // Fallback: the strategy itself decides the shards for this table.
        return shardingSQL.sharding(shardingTable, tableConfig.getShardingStrategy());
    }

    /**
     * Looks in the piece for a table already rewritten to a data or prototype table whose original
     * name equals this table's name, such as the other side of a self join, and gives this table
     * the same target. Returns null when none is found.
     */
    private ShardingSQL[] shardingSameConfigTable(ShardingSQL shardingSQL,
                                                  TableInfo shardingTable,
                                                  ShardingConfig tableConfig,
                                                  Set<ShardingConfig> configs,
                                                  Map<String, ShardingConfig> tableConfigMap) {
        List<TableInfo> tables = shardingSQL.getStatementInfo().getTableInfos();
        for (TableInfo tableInfo : tables) {
            TableName tableName = TableName.of(tableInfo.getName());
            if ((tableName.isDataTable() || tableName.isPrototypeTable())
                    && tableName.getOriginalName().equals(shardingTable.getName())) {
                return new ShardingSQL[]{shardingWithTheSameTableInfo(shardingSQL, shardingTable, tableInfo)};
            }
        }
        return null;
    }

    /**
     * Matches a child table to an already rewritten related table so both land in the same shard.
     * It tries, in order: a joined table with the same root main config; a table joined to the
     * parent config's table, going up one extra level when the parent is not in use; and, when the
     * same-group switch is on, any rewritten table of the root's group. Returns null when none
     * applies.
     */
    private ShardingSQL[] shardingChildrenTable(ShardingSQL shardingSQL,
                                                TableInfo shardingTable,
                                                ShardingConfig tableConfig,
                                                Set<ShardingConfig> configs,
                                                Map<String, ShardingConfig> tableConfigMap) {
        List<TableInfo> tables = shardingSQL.getStatementInfo().getTableInfos();
        for (TableInfo sameTI : tables) {
            boolean hasRef = false;
            // Tables with no join partner are skipped.
            TableInfo findTI = findJoinParentTableInfo(sameTI.getSQLTableSource(), tables);
            if (findTI == null) continue;
            // Either side of the pair may be the table being sharded; sameTI is made to point at
            // the other side.
            if (sameTI == shardingTable) {
                sameTI = findTI;
                hasRef = true;
            } else if (findTI == shardingTable) {
                hasRef = true;
            }
            if (hasRef) {
                TableName sameTN = TableName
                        .of(sameTI.getSQLTableSource().getTableName());
                String originalName = TableName.of(sameTI.getName()).getOriginalName();
                // The other side must already have been rewritten to a data or prototype table to
                // give a suffix.
                if (!(sameTN.isDataTable() || sameTN.isPrototypeTable())) {
                    continue;
                }
                if (hasSameMainShardingConfig(tableConfig, tableConfigMap.get(originalName))) {
                    return new ShardingSQL[]{shardingWithTheSameTableInfo(shardingSQL, shardingTable, sameTI)};
                }
            }
        }
        // 用父表关联
        ShardingConfig parentConfig = ((ChildrenTableConfig) tableConfig).getParent();
        // Climbs only one extra level, to the grandparent, when the parent config is not among
        // those in use.
        if (!configs.contains(parentConfig) && parentConfig instanceof ChildrenTableConfig) {
            parentConfig = ((ChildrenTableConfig) parentConfig).getParent(); // 父父辈
        }
        if (configs.contains(parentConfig)) {
            TableInfo parentTI = null;
            for (TableInfo ti : tables) {
                TableInfo findTI = findJoinParentTableInfo(ti.getSQLTableSource(), tables);
                // Only a table that appears as the join partner of some table and names the parent
                // config's table can serve as the parent.
                if (findTI != null
                        && TableName.of(findTI.getName()).getOriginalName()
                        .equals(parentConfig.getTable())) {
                    parentTI = findTI;
                    break;
                }
            }
            if (parentTI != null) {
                return new ShardingSQL[]{shardingWithTheSameTableInfo(shardingSQL, shardingTable, parentTI)};
            } else if (XDBConfig.get().isShardingSameGroupTable()) { // 用同组表中的任意表关联
                ShardingConfig root = tableConfig;
                // Climbs to the root main config, whose group tables define the group.
                while (root instanceof ChildrenTableConfig) {
                    root = ((ChildrenTableConfig) root).getParent();
                }
                Set<String> groupTables = ((MainTableConfig) root).getGroupTables();
                for (TableInfo sameTI : tables) {
                    TableName sameTN = TableName
                            .of(sameTI.getSQLTableSource().getTableName());
                    if ((sameTN.isDataTable() || sameTN.isPrototypeTable())
                            && groupTables.contains(sameTN.getOriginalName())) {
                        return new ShardingSQL[]{shardingWithTheSameTableInfo(shardingSQL, shardingTable, sameTI)};
                    }
                }
            }
        }

        return null;
    }

    /**
     * Renames this table's source to the physical table matching the related table and reprints
     * the SQL, changing the given piece in place and returning it. A prototype partner gives this
     * table's prototype; a data partner gives the data table with the same suffix. For select,
     * update and delete, a data table that does not exist is replaced by the prototype; insert and
     * other types keep the data table name.
     */
    private ShardingSQL shardingWithTheSameTableInfo(ShardingSQL shardingSQL, TableInfo shardingTable, TableInfo sameTI) {
        TableName sameTN = TableName.of(sameTI.getName());
        TableName tn = TableName.of(shardingTable.getName());
        String curShardingTableName;
        if (sameTN.isPrototypeTable()) {
            curShardingTableName = tn.getPrototypeTable();
        } else {
            String suffix = sameTN.getSuffix();
            curShardingTableName = tn.getShardingTable(suffix);

            // 查询、更新、删除语句中分表不存在则使用原型表
            StatementType type = shardingSQL.getStatementInfo().getStatementType();
            if (type == StatementType.select || type == StatementType.update
                    || type == StatementType.delete) {
                try {
                    if (!XDBConfig.getTableManager().existTable(curShardingTableName)) {
                        curShardingTableName = tn.getPrototypeTable();
                    }
                } catch (SQLException e) {
                    // SQLException from the existence check is rethrown unchecked through
                    // ExceptionUtil.
                    throw ExceptionUtil.wrap(e);
                }
            }
        }
        shardingTable.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(curShardingTableName));
        // Property owners are resolved again over the renamed statement before its text is
        // printed.
        resolveSQLPropertyExprOwner(shardingSQL.getStatementInfo().getSQLStatement());
        // The piece's SQL text is reprinted from the updated tree so text and tree agree.
        shardingSQL.getSQLInfo().setSql(shardingSQL.getStatementInfo().getSQLStatement().toString());
        return shardingSQL;
    }

    /**
     * 比较两个配置的主单配置是否相同
     */
    private boolean hasSameMainShardingConfig(ShardingConfig tableConfig1, ShardingConfig tableConfig2) {
        while (tableConfig1 instanceof ChildrenTableConfig) {
            tableConfig1 = ((ChildrenTableConfig) tableConfig1).getParent();
        }
        while (tableConfig2 instanceof ChildrenTableConfig) {
            tableConfig2 = ((ChildrenTableConfig) tableConfig2).getParent();
        }
        return tableConfig1 == tableConfig2 ||
                tableConfig1.getEntitynumber().equalsIgnoreCase(tableConfig2.getEntitynumber());
    }

    /**
     * Finds the TableInfo of the table this source is paired with, or null. A source directly
     * under a statement, or without a parent, has none. Under a query block, its single from
     * table, when it is a data or prototype table, is matched to a TableInfo by original name.
     * Otherwise the parent is treated as a join and the other side is used.
     */
    private TableInfo findJoinParentTableInfo(SQLExprTableSource curTableSource, List<TableInfo> tables) {
        SQLObject parentSQLObject = curTableSource.getParent();
        if (parentSQLObject == null) {
            return null;
        } else if (parentSQLObject instanceof SQLStatement) {
            return null;
        } else {
            SQLTableSource parentFrom = null;

            if (parentSQLObject instanceof SQLSelectQueryBlock) {
                parentFrom = ((SQLSelectQueryBlock) parentSQLObject).getFrom();
            }
            if (parentSQLObject instanceof SQLDeleteStatement) {
                parentFrom = ((SQLDeleteStatement) parentSQLObject).getFrom();
            }
            if (parentSQLObject instanceof SQLUpdateStatement) {
                parentFrom = ((SQLUpdateStatement) parentSQLObject).getFrom();
            }

            if (parentFrom != null) {
                if (parentFrom instanceof SQLExprTableSource) {
                    TableName tn = TableName.of(((SQLExprTableSource) parentFrom).getTableName());
                    if (tn.isDataTable() || tn.isPrototypeTable()) {
                        for (TableInfo ti : tables) {
                            if (TableName.of(ti.getName()).getOriginalName().equals(tn.getOriginalName())) {
                                return ti;
                            }
                        }
                    }
                }
                return null;
            }
        }

        // Example: in a join b, the source a is paired with b and b with a.
        SQLJoinTableSource join = (SQLJoinTableSource) curTableSource.getParent();
        SQLTableSource parent = curTableSource == join.getLeft() ? join.getRight() : join.getLeft();
        if (!(parent instanceof SQLExprTableSource)) {
            // When the other side is itself a join, the ON condition picks the table on the far
            // side of an equality that involves this source.
            if (parent instanceof SQLJoinTableSource) {
                SQLExpr condition = join.getCondition();
                parent = condition instanceof SQLBinaryOpExpr
                        ? findJoinTableSourceByCondition((SQLBinaryOpExpr) condition, curTableSource) : null;
            }
        }
        // The chosen source is mapped back to its TableInfo by object identity.
        for (TableInfo ti : tables) {
            if (ti.getSQLTableSource() == parent) {
                return ti;
            }
        }
        return null;
    }

    /**
     * Finds the table source compared to the current one by equality in a join condition. An
     * equality between two qualified columns returns the other column's source when one side
     * belongs to the current source; an AND searches its left side, then its right; any other
     * operator returns null. Example: on t1.fid = t2.fid and t2.x = 1 gives t1 for t2.
     */
    private SQLTableSource findJoinTableSourceByCondition(SQLBinaryOpExpr condition,
                                                          SQLTableSource curTableSource) {
        if (SQLBinaryOperator.Equality == condition.getOperator()) {
            SQLExpr left = condition.getLeft();
            if (left instanceof SQLPropertyExpr) {
                SQLTableSource leftTableSource = ((SQLPropertyExpr) left).getResolvedTableSource();
                SQLExpr right = condition.getRight();
                if (right instanceof SQLPropertyExpr) {
                    SQLTableSource rightTableSource = ((SQLPropertyExpr) right).getResolvedTableSource();
                    if (leftTableSource == curTableSource) {
                        return rightTableSource;
                    } else if (rightTableSource == curTableSource) {
                        return leftTableSource;
                    }
                }
            }
        } else if (SQLBinaryOperator.BooleanAnd == condition.getOperator()) {
            // Both sides of an AND are cast to binary expressions before searching.
            SQLTableSource ret = findJoinTableSourceByCondition((SQLBinaryOpExpr) condition.getLeft(), curTableSource);
            if (ret == null) {
                ret = findJoinTableSourceByCondition((SQLBinaryOpExpr) condition.getRight(), curTableSource);
            }
            return ret;
        }
        return null;
    }

    private void resolveSQLPropertyExprOwner(SQLStatement stmt) {
        // A fresh visitor is used on each call.
        stmt.accept(new ResolvePropertyOwnerVisitor());
    }

    @Override
    public ShardingConfigProvider getShardingConfigProvider() {
        // Returns the provider currently in use, which setup may have replaced.
        return scp;
    }

    ShardingSQLCache getShardingSQLCache() {
        // Fetches the cache from the factory on each call rather than holding it.
        return ssf.getShardingSQLCache();
    }
}
