/*
 * Splits a parsed SQL statement into one statement per sharding table, based on the parameter
 * values bound to its conditions. Subclasses supply the condition expressions, and
 * `mapParamsGroup` turns them into a `ParamsGroup` of field, value and position entries.
 * `sharding` gives that group to the strategy, logs metrics when the conditions are weak or too
 * many tables match, and builds a per-table statement for each group with `genSQL` and
 * `genShardingSQL`. `genSQL` temporarily rewrites the shared statement tree and always restores
 * it, so the same parsed statement can be reused for every group.
 */
package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ConditionVisitor;
import kd.bos.xdb.sharding.sql.visitor.ExplanSQLVariantVisitor;
import kd.bos.xdb.sharding.sql.visitor.ResolvePropertyOwnerVisitor;
import kd.bos.xdb.sharding.sql.visitor.XDBASTVisitorAdapter;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

public abstract class ConditionShardingSQL extends ShardingSQL {
	/**
	 * Offset in the parameter array where the condition parameters begin. It is only reassigned
	 * when the array holds more values than `invalidIndex` plus the condition count, so otherwise
	 * it keeps its previous value, initially 0.
	 */
	private int paramsFromPos;

	/**
	 * Immutable two-value holder; only code in this package can create one, through the
	 * package-private constructor.
	 */
	public static class Pair<K, V> {
		private K key;
		private V value;

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		Pair(K key, V value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Statements whose variants were already expanded, so `expandSQLVariant` expands each
	 * statement at most once.
	 */
	private List<SQLStatement> expandedStmts = new ArrayList<>();

	public ConditionShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	/**
	 * Passed to `strategy.shardingGroups`; it decides whether every sharding field must have a
	 * value.
	 */
	abstract protected boolean isFullShardingValueRequired();

	/**
	 * Only runs when the conditions are not constant. For every table and condition expression, it
	 * records the parameter keys that affect more than one parameter, then merges each recorded
	 * key list into an IN condition. Identical key lists collapse to one map entry.
	 */
	public void optimize() {
		ConditionExprList ce = collectConditionExprs();
		Pair<ParamsGroup, List<ConditionInfo>> pair = mapParamsGroup(ce);
		List<ConditionInfo> allCI = pair.value;
		ParamsGroup pg = pair.key;
		List<TableInfo> tableInfos = stmtInfo.getTableInfos();
		if (pg.getAlwaysValue() == AlwaysValue.always_none) {
			Map<List<ParamsGroup.ParameterKey>, SQLExpr> tobeMergeMap = new HashMap<>(8);
			EffectiveParametersTester tester = fields -> {
				for (TableInfo tableInfo : tableInfos) {
					for (SQLExpr expr : ce.getExprList()) {
						EffectiveConditionTester cet = new EffectiveConditionTester(expr);
						List<ParamsGroup.ParameterKey> effectiveParameters = cet.testEffectiveParameters(pg, tableInfo, fields);
						if (effectiveParameters.size() > 1) {
							tobeMergeMap.put(effectiveParameters, expr);
						}
					}
				}
			};
			pg.setEffectiveParametersTester(tester);

			Set<String> fieldSet = new HashSet<>(8);
			for (ConditionInfo ci : allCI) {
				String field = ci.getField().toLowerCase();
				// Lowercasing means a field written in different cases is tested only once.
				if (fieldSet.add(field)) {
					tester.testEffectiveParameters(field);
				}
			}
			for (Map.Entry<List<ParamsGroup.ParameterKey>, SQLExpr> entry : tobeMergeMap.entrySet()) {
				List<ParamsGroup.ParameterKey> pks = entry.getKey();
				ConditionOptimize conditionOptimize = new ConditionOptimize(stmtInfo, pks, allCI);
				conditionOptimize.optimizeMergeIn();
			}
		}
	}

	/**
	 * Rebuilds the group from scratch on every call and installs no effective-parameter tester.
	 */
	public Pair<ParamsGroup, List<ConditionInfo>> paramsGroup() {
		ConditionExprList ce = collectConditionExprs();
		return mapParamsGroup(ce);
	}

	public boolean isSupportOptimize() {
		return true;
	}

	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		ConditionExprList ce = collectConditionExprs();
		Pair<ParamsGroup, List<ConditionInfo>> pair = mapParamsGroup(ce);
		List<ConditionInfo> allCI = pair.value;
		ParamsGroup pg = pair.key;

		if (pg.getAlwaysValue() == AlwaysValue.always_none) {
			// All flags are cleared first, so after each call only the keys that affect the given
			// sharding fields remain marked.
			EffectiveParametersTester tester = shardingFields -> {
				for (ParamsGroup.ParameterKey key : pg.keys()) {
					key.setShardingEffective(false);
				}
				for (SQLExpr expr : ce.getExprList()) {
					EffectiveConditionTester cet = new EffectiveConditionTester(expr);
					List<ParamsGroup.ParameterKey> effectiveParameters = cet.testEffectiveParameters(pg,
							shardingSourceTable, shardingFields);
					for (ParamsGroup.ParameterKey pk : effectiveParameters) {
						pk.setShardingEffective(true);
					}
				}
			};
			pg.setEffectiveParametersTester(tester);
		}

		ShardingGroupTable[] groups = strategy.shardingGroups(pg, isFullShardingValueRequired());

		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isPerformanceMetricEnabled()) {
			PerformanceMetric pm = mc.performanceMetric();
			// Flags the statement when it has no full sharding condition and no hint, primary key
			// or index to make up for it; a partial condition gets its own tag.
			if (!pm.isFullShardingCondition() && !pm.isUseHint() && !pm.isUsePK() && !pm.isUseIndex()) {
				ShardingConfig config = strategy.getConfig();
				String tag = pm.isPartShardingCondition() ? "WithoutFullShardingCondition" : "WithoutShardingCondition";
				pm.logCallStack(tag + ' ' + config.getName() + '@' + strategy.getClass().getSimpleName() + ": "
						+ config.getTable() + Arrays.asList(config.getShardingFields()) + "\n\tSQL:\n\t"
						+ stmtInfo.toString().replaceAll("\n", "\n\t"));
				pm.setMetricFlag(pm.isPartShardingCondition() ? MetricFlagEnum.withoutFullShardingCondition
						: MetricFlagEnum.withoutShardingCondition);
			}
			// For example, with an alarm count of 2 and three matched groups, this logs the three
			// table suffixes. The original name is taken from the last group's table.
			if (groups.length > XpmConfig.getAlarmShardingTableCount()) {
				List<String> shardingTables = new ArrayList<>(groups.length);
				TableName tn = null;
				for (ShardingGroupTable group : groups) {
					tn = TableName.of(group.getShardingTable());
					shardingTables.add(tn.getSuffix());
				}
				pm.logCallStack("TooManyShardingTables(" + groups.length + '>' + XpmConfig.getAlarmShardingTableCount()
						+ "): " + (tn == null ? "" : tn.getOriginalName()) + '$' + shardingTables + "\n\tSQL:\n\t"
						+ stmtInfo.toString().replaceAll("\n", "\n\t"));
				pm.setMetricFlag(MetricFlagEnum.tooManyShardingTables);
			}
		}

		// Subclass hook that can add groups before the SQL is generated.
		groups = appendGroups(groups);
		return sharding(shardingSourceTable, allCI, groups);
	}

	/**
	 * Produces one sharded statement per group, in the same order as the groups.
	 */
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, List<ConditionInfo> allCI,
			ShardingGroupTable[] groups) {
		List<ShardingSQL> ret = new ArrayList<>(16);
		for (ShardingGroupTable group : groups) {
			SQLInfo shardedSQLInfo = genSQL(group, allCI, shardingSourceTable);
			ShardingSQL shardingSQL = genShardingSQL(shardedSQLInfo, group.getShardingTable());
			ret.add(shardingSQL);
		}
		return ret.toArray(new ShardingSQL[ret.size()]);
	}

	protected ShardingGroupTable[] appendGroups(ShardingGroupTable[] groups) {
		return groups;
	}

	/**
	 * Requires the concrete subclass to have a public constructor taking a `StatementInfo`. The
	 * new instance inherits this instance's sharding tables plus the one for this group, and any
	 * reflective failure is wrapped.
	 */
	protected final ConditionShardingSQL genShardingSQL(SQLInfo shardedSQLInfo, String shardingTable) {
		StatementInfo shardedStmt = SQLParser.parse(shardedSQLInfo);
		shardedStmt.getSQLInfo().setShardingHintContext(shardedSQLInfo.getShardingHintContext());
		try {
			ConditionShardingSQL shardingSQL = getClass().getConstructor(StatementInfo.class).newInstance(shardedStmt);
			shardingSQL.addShardingTables(getShardingTables());
			shardingSQL.addShardingTable(shardingTable);
			return shardingSQL;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "ConditionShardingSQL_0", "生成分片语句错误:{0}。", e.getMessage()),
					e);
		}
	}

	protected abstract ConditionExprList collectConditionExprs();

	/**
	 * `posIndex` carries over between expressions, so condition positions are numbered
	 * continuously across all expressions. `invalidIndex` keeps only the value from the last
	 * visitor. Example: 5 params, `invalidIndex` 1 and 3 conditions gives 5 > 4, so
	 * `paramsFromPos` becomes 2 and the condition at position 0 binds `params[2]`. Placeholders after
	 * the conditions (LIMIT, HAVING ...) are not counted as leading ones.
	 */
	protected Pair<ParamsGroup, List<ConditionInfo>> mapParamsGroup(ConditionExprList ce) {
		ParamsGroup group = new ParamsGroup(stmtInfo.getStatementType(), stmtInfo.getSQLInfo());
		List<ConditionInfo> allCI = new ArrayList<>();
		int invalidIndex = 0;
		int posIndex = 0;
		for (SQLExpr exp : ce.getExprList()) {
			ConditionVisitor cv = new ConditionVisitor();
			cv.setPosIndex(posIndex);
			exp.accept(cv);
			List<ConditionInfo> cis = cv.getConditionInfos();
			allCI.addAll(cis);
			invalidIndex = cv.getInvalidIndex();
			posIndex = cv.getPosIndex();
		}
		if (!allCI.isEmpty()) {
			Object[] params = getSQLInfo().getParams();
			if (params.length > invalidIndex + allCI.size()) {
				this.paramsFromPos = params.length - allCI.size() - placeholdersAfter(ce);
			}
			for (ConditionInfo ci : allCI) {
				String field = ci.getField();
				FilterType filterType = ci.getFilterType();
				SQLObject owner = ci.getOwner();
				group.add(field, paramsFromPos, params[paramsFromPos + ci.getPosIndex()], paramsFromPos + ci.getPosIndex(),
						filterType, ci.getSQLExpr(), owner);
			}
		}
		// Evaluated after all parameters are added, so variable references can resolve to the
		// bound values.
		group.setAlwaysValue(AlwaysValue.of(ce, group.asVarRefValueProvider()));
		return new Pair<>(group, allCI);
	}

	/**
	 * The "?" that follow the last condition placeholder in the statement (LIMIT, ORDER BY,
	 * HAVING ...): their parameters come after the conditions' parameters, not before them.
	 */
	private int placeholdersAfter(ConditionExprList ce) {
		int[] last = { -1 }, after = { 0 };
		for (SQLExpr exp : ce.getExprList()) {
			exp.accept(new XDBASTVisitorAdapter() {
				@Override
				public boolean visit(SQLVariantRefExpr x) {
					last[0] = Math.max(last[0], x.getIndex());
					return true;
				}
			});
		}
		if (last[0] >= 0) {
			stmtInfo.getSQLStatement().accept(new XDBASTVisitorAdapter() {
				@Override
				public boolean visit(SQLVariantRefExpr x) {
					after[0] += "?".equals(x.getName()) && x.getIndex() > last[0] ? 1 : 0;
					return true;
				}
			});
		}
		return after[0];
	}

	/**
	 * Changes the shared statement tree in place while rendering it, so calls must not overlap on
	 * one instance.
	 */
	protected SQLInfo genSQL(ShardingGroupTable group, List<ConditionInfo> allCI, TableInfo shardingTable) {
		SQLInfo sqlInfo = stmtInfo.getSQLInfo();
		SQLStatement stmt = stmtInfo.getSQLStatement();
		Object[] params = sqlInfo.getParams();
		ShardingUnreplace unreplace = null;
		SQLExpr originTableExpr = shardingTable.getSQLTableSource().getExpr();
		try {
			// Points the table source at the physical sharding table, then re-resolves property
			// owners so column references follow the new table.
			shardingTable.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(group.getShardingTable()));
			resolveSQLPropertyExprOwner(stmt);
			unreplace = replaceWhenGenSQL(stmt, shardingTable.getSQLTableSource());
			// The database route comes from the index route in the main config of the table's
			// original name.
			String dbRoute = XDBConfig.getShardingConfigProvider().getMainConfig(TableName.of(group.getShardingTable()).getOriginalName())
					.getOptions().getIndexRoute().getRoute(group.getShardingTable());
			// The original parameter array is reused unchanged; only the SQL text and target table
			// differ.
			SQLInfo ret = new SQLInfo(dbRoute, stmt.toString(), params, true, group.getShardingTable());
			ret.setShardingHintContext(group.getShardingHintContext());
			return ret;
		} finally {
			// Subclass replacements are undone before the table is restored, in the reverse order
			// they were applied.
			if (unreplace != null) {
				unreplace.unreplace();
			}
			// restore the original table and re-resolve property owners against it
			shardingTable.getSQLTableSource().setExpr(originTableExpr);
			resolveSQLPropertyExprOwner(stmt);
		}
	}

	protected void expandSQLVariant(SQLStatement stmt, Object[] params) {
		if (!expandedStmts.contains(stmt)) {
			expandedStmts.add(stmt);
			new ExplanSQLVariantVisitor(params).expand(stmt);
		}
	}

	/**
	 * Hook for subclass rewrites during generation; returning `null` means there is nothing to
	 * undo.
	 */
	protected ShardingUnreplace replaceWhenGenSQL(SQLStatement stmt, SQLExprTableSource shardingTableExpr) {
		return null;
	}

	protected void resolveSQLPropertyExprOwner(SQLStatement stmt) {
		stmt.accept(new ResolvePropertyOwnerVisitor());
	}

	/**
	 * Expands variants in the original statement, which changes it in place. It keeps the original
	 * route, sharding flag and table.
	 */
	public SQLInfo genNoShardingSQL() {
		SQLInfo sqlInfo = stmtInfo.getSQLInfo();
		SQLStatement stmt = stmtInfo.getSQLStatement();
		Object[] params = sqlInfo.getParams();
		expandSQLVariant(stmt, params);
		String sql = stmt.toString();
		return new SQLInfo(sqlInfo.getDbRoute(), sql, params, sqlInfo.isShardingSQL(), sqlInfo.getShardingTable());
	}
}
