/*
 * Detects top-level UNION selects and shards them branch by branch. specSharding checks the
 * statement and uses collectUnion to flatten the union into ordered branch queries and operators.
 * The SelfSharding it returns later runs unionSharding, which reparses each branch with its own
 * slice of the parameters, shards it, and links the results from last to first into a chain for
 * the merge layer. Any other shape gives an empty Optional, so the caller takes the ordinary path.
 */
package kd.bos.xdb.engine.spec;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionOperator;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.StatementShardingEngine;
import kd.bos.xdb.engine.UnionType;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.visitor.XDBASTVisitorAdapter;

/**
 * 需要特殊分片路径的语句形态。
 */
public class SpecUtil {

    /**
     * 顶层为 UNION / UNION ALL 的SELECT(左深嵌套的union按顺序展开，右侧嵌套或内层带ORDER BY/LIMIT的不处理)：
     * 各分支分别分片，结果按分支顺序串成union链，由合并层按UnionType、父语句(外层ORDER BY/LIMIT)和
     * sf(整条语句的合并特征)合并。其他语句为空。
     */
    public static Optional<SelfSharding> specSharding(StatementInfo stmtInfo, ShardingConfigProvider scp, SelectFeature sf) {
        // Only a SELECT can be a union here.
        if (stmtInfo.getStatementType() != StatementType.select) {
            return Optional.empty();
        }
        SQLSelectStatement stmt = (SQLSelectStatement) stmtInfo.getSQLStatement();
        List<SQLSelectQuery> branches = new ArrayList<>();
        List<UnionType> types = new ArrayList<>();
        // If collectUnion rejects the shape partway, the partly filled lists are dropped along
        // with the empty Optional.
        if (!(stmt.getSelect().getQuery() instanceof SQLUnionQuery)
                || !collectUnion(stmt.getSelect().getQuery(), branches, types, true)) {
            return Optional.empty();
        }
        // The lambda holds the flattened lists, so the union is collected once, when specSharding
        // runs, not at each sharding call.
        return Optional.of((engine, ctx) -> unionSharding(engine, stmtInfo, stmt, branches, types, sf));
    }

    /**
     * Flattens a left-deep union: a plain query block is one branch; a union recurses into its
     * first relation, requires every further relation to be a plain block, and records the
     * operator before each one. Example: (A UNION B) UNION ALL C gives branches A, B, C and types
     * UNION, UNION_ALL, so types has one entry fewer than branches.
     */
    private static boolean collectUnion(SQLSelectQuery q, List<SQLSelectQuery> branches, List<UnionType> types, boolean root) {
        if (q instanceof SQLSelectQueryBlock) {
            branches.add(q);
            return true;
        }
        if (!(q instanceof SQLUnionQuery)) {
            return false;
        }
        SQLUnionQuery union = (SQLUnionQuery) q;
        SQLUnionOperator op = union.getOperator();
        UnionType type = op == SQLUnionOperator.UNION_ALL ? UnionType.UNION_ALL
                : (op == SQLUnionOperator.UNION || op == SQLUnionOperator.DISTINCT ? UnionType.UNION : null);
        // An inner union with its own ORDER BY or LIMIT is rejected; only the root's are allowed,
        // and unionSharding passes the root statement on to the merge layer.
        if (type == null || !root && (union.getOrderBy() != null || union.getLimit() != null)) {
            return false;
        }
        List<SQLSelectQuery> relations = union.getRelations();
        for (int i = 0; i < relations.size(); i++) {
            if (i > 0) {
                // A union nested on the right, as in A UNION (B UNION C), is rejected here.
                if (!(relations.get(i) instanceof SQLSelectQueryBlock)) {
                    return false;
                }
                types.add(type);
            }
            if (!collectUnion(relations.get(i), branches, types, false)) {
                return false;
            }
        }
        return true;
    }

    private static ShardingResult unionSharding(StatementShardingEngine engine, StatementInfo stmtInfo,
                                                SQLSelectStatement stmt, List<SQLSelectQuery> branches,
                                                List<UnionType> types, SelectFeature sf) {
        // 每个分支取自己的一段参数(按?出现顺序)，单独解析成语句
        Object[] params = stmtInfo.getSQLInfo().getParams();
        StatementInfo[] infos = new StatementInfo[branches.size()];
        int from = 0;
        for (int i = 0; i < infos.length; i++) {
            // A one-element array, so the anonymous visitor can count into it.
            int[] n = {0};
            branches.get(i).accept(new XDBASTVisitorAdapter() {
                @Override
                public boolean visit(SQLVariantRefExpr x) {
                    // Counts the ? placeholders of the branch; example: branches with 2, 0 and 1
                    // placeholders over params p0, p1, p2 receive [p0, p1], [] and [p2].
                    if ("?".equals(x.getName())) n[0]++;
                    return true;
                }
            });
            // When the statement has no params, every branch gets null as well.
            Object[] branchParams = params == null ? null : Arrays.copyOfRange(params, from, from + n[0]);
            from += n[0];
            // Each branch is printed back to SQL in the statement's dialect and parsed on its own,
            // so it shards like a standalone select.
            infos[i] = SQLParser.parse(true, SQLUtils.toSQLString(branches.get(i), stmt.getDbType()), branchParams);
        }
        ShardingResult next = null;
        // Built backwards so that each result can point at the one after it; after the loop, next
        // is the first branch's result, the head of the chain.
        for (int i = infos.length - 1; i >= 0; i--) {
            SelectFeature branchFeature = new MergeFeatureVisitor((SQLSelectStatement) infos[i].getSQLStatement()).getSelectFeature();
            ShardingSQL ss = infos[i].shardingSQL();
            // Condition-based branches that support it are optimized before the engine shards
            // them.
            if (ss instanceof ConditionShardingSQL && ((ConditionShardingSQL) ss).isSupportOptimize()) {
                ((ConditionShardingSQL) ss).optimize();
            }
            ShardingSQL[] sss = engine.sharding(infos[i], false);
            SQLInfo[] si = new SQLInfo[sss.length];
            // Each table-level result is finalized into an SQLInfo for this branch.
            for (int j = 0; j < si.length; j++) {
                si[j] = FinalShardingSQL.finallyShardingSQL(sss[j]);
            }
            // 分支的UnionType是它与下一个分支之间的运算，最后一个为null
            next = ShardingResult.shardingResultWithUnion(si, infos[i], i < types.size() ? types.get(i) : null,
                    next, stmt, branchFeature);
        }
        // 外层的分页为参数时，用整条语句的参数取定它的值
        MergeFeatureVisitor.bindLimit(sf, stmt, params);
        // The whole-statement feature, with the LIMIT bound just above, is set on the head of the
        // chain, where the merge layer reads the outer ORDER BY and paging.
        next.setUnionRootSelectFeature(sf);
        return next;
    }
}
