/*
 * Inspects the outermost query of a SELECT once, in the constructor. It fills a SelectFeature that
 * says how shard results must be merged, and rewrites the same AST in place so the shard SQL
 * returns what the merge needs. Steps run in a fixed order: DISTINCT and GROUP BY, then HAVING
 * (which may append hidden columns), then aggregates (which also walk those columns), then ORDER
 * BY against the grown select list, and last LIMIT, which depends on whether grouping or
 * aggregates were found. The static methods later read the rewritten statement and the statement's
 * parameters to recover the HAVING condition, settle parameterized paging and build per-shard
 * parameters.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLSetQuantifier;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLAggregateOption;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCaseExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNotExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionOperator;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * 分析 SELECT 的合并特征(最外层查询)，并为分片执行改写语句：
 * AVG 追加隐藏的 SUM、COUNT 列，COUNT、SUM(DISTINCT ...) 追加其参数为隐藏列并在分片上按它们再分组，含聚合的表达式追加其中的聚合为隐藏列；
 * 常量分页改为从第0行取 offset+rowCount 行，分组/聚合查询去掉分页，由合并时统一分页；分组查询的 HAVING(聚合、分组列与常量或 ?
 * 比较、BETWEEN、IN、IS NULL，AND/OR/NOT 连接)在分片上恒为真，合并分组后再过滤。
 */
public class MergeFeatureVisitor extends SQLASTVisitorAdapter {
	private final SelectFeature selectFeature;
	/**
	 * Set by visit(SQLAggregateExpr) while one select item is walked and reset before each item;
	 * it only has meaning inside one analyseAggregates pass.
	 */
	private boolean found;

	public MergeFeatureVisitor(SQLSelectStatement stmt) {
		SQLSelect select = stmt.getSelect();
		SQLSelectQuery query = select.getQuery();
		SQLSelectQueryBlock block = query instanceof SQLSelectQueryBlock ? (SQLSelectQueryBlock) query : null;
		SQLUnionQuery union = query instanceof SQLUnionQuery ? (SQLUnionQuery) query : null;
		// For a UNION the select list comes from the first branch; a query that is neither a block
		// nor a union gets an empty list, and only ORDER BY and LIMIT are analysed.
		SQLSelectQueryBlock first = block != null ? block : union != null ? union.getFirstQueryBlock() : null;
		// The feature works on its own copy of the list; code below that appends a column adds it
		// to both the block and the feature so their positions stay the same.
		selectFeature = new SelectFeature(first == null ? new ArrayList<>() : new ArrayList<>(first.getSelectList()));
		SQLOrderBy orderBy = null;
		if (block != null) {
			int d = block.getDistionOption();
			selectFeature.setDistinct(d == SQLSetQuantifier.DISTINCT || d == SQLSetQuantifier.DISTINCTROW || d == SQLSetQuantifier.UNIQUE);
			SQLSelectGroupByClause groupBy = block.getGroupBy();
			if (groupBy != null && !groupBy.getItems().isEmpty()) {
				// Built before any hidden column is appended, so its indexes refer only to the
				// user's own select items.
				selectFeature.setGroupByInfo(new GroupByInfo(groupBy, selectFeature.getSelectItems()));
			}
			// HAVING is rewritten only when every part passes havingMergeable; otherwise it stays
			// unchanged in the shard SQL and setHaving is not called.
			if (groupBy != null && groupBy.getHaving() != null && havingMergeable(groupBy.getHaving(), groupBy)) {
				analyseHaving(block, groupBy);
			}
			// Runs after analyseHaving and before the ORDER BY and LIMIT analysis, which read the
			// aggregate flag and the grown select list.
			analyseAggregates(block);
			orderBy = block.getOrderBy();
		} else if (union != null) {
			// 最外层为 UNION(去重)时，各分片的结果合并后也要去重
			selectFeature.setDistinct(union.getOperator() == SQLUnionOperator.UNION || union.getOperator() == SQLUnionOperator.DISTINCT);
			orderBy = union.getOrderBy();
		}
		if (orderBy == null) {
			// Falls back to the ORDER BY held on the SQLSelect itself when the query node has
			// none.
			orderBy = select.getOrderBy();
		}
		if (orderBy != null && !orderBy.getItems().isEmpty()) {
			// Built after the hidden columns are appended, so the index lookup sees them; the
			// original and current order-by info start as the same object.
			selectFeature.setOrderByInfo(new OrderByInfo(orderBy.getItems(), selectFeature.getSelectItems()));
			selectFeature.setOriginalOrderByInfo(selectFeature.getOrderByInfo());
		}
		// The LIMIT rewrite reads hasGroupBy and hasAggregate, which are only final after the
		// steps above.
		analyseLimit(select, block, union);
	}

	public SelectFeature getSelectFeature() {
		return selectFeature;
	}

	private void analyseAggregates(SQLSelectQueryBlock block) {
		// 追加的隐藏聚合列也在这里登记
		List<SQLSelectItem> items = selectFeature.getSelectItems();
		// items.size() is read on every pass, so columns appended inside the loop are visited too;
		// e.g. SELECT AVG(a) gives [AVG(a)], appends SUM(a) at 1 and COUNT(a) at 2, and the loop
		// then registers those two as SUM and COUNT aggregates.
		for (int i = 0; i < items.size(); i++) {
			SQLExpr expr = items.get(i).getExpr();
			// The visitor only sets found and never clears it, and it stops descending once found
			// is set.
			found = false;
			expr.accept(this);
			if (!found) {
				continue;
			}
			// The flag is set even when the item is skipped below, e.g. an aggregate outside the
			// five handled methods or an expression that is not mergeable.
			selectFeature.setAggregate(true);
			// A window aggregate reaches this branch only when its arguments contain a plain
			// aggregate, since the visitor ignores the OVER call itself.
			if (!(expr instanceof SQLAggregateExpr) || ((SQLAggregateExpr) expr).getOver() != null) {
				// 含聚合的表达式(+、-、*、COALESCE)：其中的聚合追加为隐藏列，合并后按合并的值重算
				if (exprMergeable(expr, block.getGroupBy())) {
					appendHidden(block, expr);
					selectFeature.getAggregates().add(new SelectFeature.Aggregate(i, "EXPR"));
				}
				continue;
			}
			SQLAggregateExpr agg = (SQLAggregateExpr) expr;
			String kind = agg.getMethodName().toUpperCase();
			if (!"COUNT".equals(kind) && !"SUM".equals(kind) && !"MIN".equals(kind) && !"MAX".equals(kind) && !"AVG".equals(kind)) {
				continue;
			}
			SelectFeature.Aggregate a = new SelectFeature.Aggregate(i, kind);
			selectFeature.getAggregates().add(a);
			if ("AVG".equals(kind)) {
				// 各分片的平均值不能直接平均，追加 SUM、COUNT 隐藏列，合并时用总和除以总数
				a.sumIndex = appendAggregate(block, agg, "SUM");
				a.countIndex = appendAggregate(block, agg, "COUNT");
			} else if (mergedByValue(agg)) {
				// 同一值可能在几个分片上：分片按这些值再分组并带回它们，合并时每组不同的值只算一次；分片行不是最终的组，由合并分页
				a.distinctIndex = items.size();
				a.distinctCount = agg.getArguments().size();
				for (SQLExpr arg : agg.getArguments()) {
					SQLSelectItem item = new SQLSelectItem(arg.clone());
					block.addSelectItem(item);
					selectFeature.addSQLSelectItem(item);
					if (block.getGroupBy() == null) {
						// A query without GROUP BY gains one here, so each shard returns one row
						// per distinct combination of the arguments.
						block.setGroupBy(new SQLSelectGroupByClause());
					}
					block.getGroupBy().addItem(arg.clone());
				}
				selectFeature.setPagedOnMerge();
			}
		}
	}

	/**
	 * 各分片只有部分分组，HAVING 改为 CASE WHEN 条件 THEN 1 ELSE 1 END = 1(保留其中的 ?，条件留给合并时取)，
	 * 不在查询列中的聚合追加为隐藏列。
	 */
	private void analyseHaving(SQLSelectQueryBlock block, SQLSelectGroupByClause groupBy) {
		SQLExpr having = groupBy.getHaving();
		// Hidden columns are collected from the user's condition before it is wrapped, so the
		// values it tests come back from every shard.
		appendHidden(block, having);
		SQLCaseExpr always = new SQLCaseExpr();
		always.addItem(having, new SQLIntegerExpr(1));
		always.setElseExpr(new SQLIntegerExpr(1));
		// The condition node is reused, not cloned, so havingCondition later finds this same
		// expression in the first WHEN; as the CASE yields 1 either way, no partial group is
		// dropped on a shard.
		groupBy.setHaving(new SQLBinaryOpExpr(always, SQLBinaryOperator.Equality, new SQLIntegerExpr(1)));
		selectFeature.setHaving();
	}

	/**
	 * 表达式中(不含子查询)不在查询列中的聚合追加为隐藏列。
	 */
	private void appendHidden(SQLSelectQueryBlock block, SQLExpr e) {
		e.accept(new SQLASTVisitorAdapter() {
			@Override
			public boolean visit(SQLAggregateExpr x) {
				// Window aggregates are skipped, and an aggregate is appended only when indexOf
				// finds no match in the current list, which grows during the walk.
				if (x.getOver() == null && OrderByInfo.indexOf(x, x.toString().toLowerCase(), selectFeature.getSelectItems()) < 0) {
					SQLSelectItem item = new SQLSelectItem(x.clone());
					block.addSelectItem(item);
					selectFeature.addSQLSelectItem(item);
				}
				// Returning false keeps the walk out of the aggregate's arguments, so an aggregate
				// nested inside another is not appended on its own.
				return false;
			}

			@Override
			public boolean visit(SQLSelect x) {
				return false;
			}
		});
	}

	/**
	 * 合并时取回 HAVING 的条件(分片 SQL 中的 CASE WHEN 条件)。
	 */
	public static SQLExpr havingCondition(SQLStatement stmt) {
		// Only valid on a statement rewritten by analyseHaving: another HAVING shape makes the
		// casts throw ClassCastException, and a missing GROUP BY or HAVING leads to a
		// NullPointerException.
		SQLExpr h = ((SQLSelectStatement) stmt).getSelect().getQueryBlock().getGroupBy().getHaving();
		// The CASE built in analyseHaving has a single WHEN, so item 0 holds the condition.
		return ((SQLCaseExpr) ((SQLBinaryOpExpr) h).getLeft()).getItems().get(0).getConditionExpr();
	}

	/**
	 * Accepts only AND/OR/NOT trees whose leaves are comparisons, BETWEEN, IN or IS [NOT] NULL
	 * over operands accepted by havingOperand; any other node, such as LIKE or EXISTS, leaves the
	 * whole HAVING unrewritten.
	 */
	private boolean havingMergeable(SQLExpr e, SQLSelectGroupByClause groupBy) {
		if (e instanceof SQLNotExpr) {
			return havingMergeable(((SQLNotExpr) e).getExpr(), groupBy);
		}
		if (e instanceof SQLBetweenExpr) {
			SQLBetweenExpr b = (SQLBetweenExpr) e;
			return havingOperand(b.getTestExpr(), groupBy) && havingOperand(b.getBeginExpr(), groupBy) && havingOperand(b.getEndExpr(), groupBy);
		}
		if (e instanceof SQLInListExpr) {
			// The NOT flag of the IN list is not read, so NOT IN is accepted the same way.
			boolean ok = havingOperand(((SQLInListExpr) e).getExpr(), groupBy);
			for (SQLExpr t : ((SQLInListExpr) e).getTargetList()) {
				ok &= havingOperand(t, groupBy);
			}
			return ok;
		}
		if (!(e instanceof SQLBinaryOpExpr)) {
			return false;
		}
		SQLBinaryOpExpr b = (SQLBinaryOpExpr) e;
		switch (b.getOperator()) {
			case BooleanAnd:
			case BooleanOr:
				return havingMergeable(b.getLeft(), groupBy) && havingMergeable(b.getRight(), groupBy);
			case Equality:
			case NotEqual:
			case LessThanOrGreater:
			case GreaterThan:
			case GreaterThanOrEqual:
			case LessThan:
			case LessThanOrEqual:
				return havingOperand(b.getLeft(), groupBy) && havingOperand(b.getRight(), groupBy);
			case Is:
			case IsNot:
				return havingOperand(b.getLeft(), groupBy) && b.getRight() instanceof SQLNullExpr;
			default:
				return false;
		}
	}

	private boolean exprMergeable(SQLExpr e, SQLSelectGroupByClause groupBy) {
		// Operator names are matched against the enum constant names; Divide and other operators
		// fall through to havingOperand, which rejects a binary expression.
		if (e instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr) e).getOperator().name().matches("Add|Subtract|Multiply")) {
			return exprMergeable(((SQLBinaryOpExpr) e).getLeft(), groupBy) && exprMergeable(((SQLBinaryOpExpr) e).getRight(), groupBy);
		}
		// Function names are compared ignoring case and each argument must itself qualify, e.g.
		// COALESCE(SUM(a), 0) passes because SUM(a) and the literal 0 are both accepted.
		if (e instanceof SQLMethodInvokeExpr && ((SQLMethodInvokeExpr) e).getMethodName().toUpperCase().matches("COALESCE|IFNULL|NVL")) {
			boolean ok = true;
			for (SQLExpr arg : ((SQLMethodInvokeExpr) e).getArguments()) {
				ok &= exprMergeable(arg, groupBy);
			}
			return ok;
		}
		return havingOperand(e, groupBy);
	}

	private boolean havingOperand(SQLExpr e, SQLSelectGroupByClause groupBy) {
		if (e instanceof SQLAggregateExpr) {
			SQLAggregateExpr a = (SQLAggregateExpr) e;
			// An aggregate qualifies only without OVER, with no option or with DISTINCT on
			// COUNT/SUM/AVG, and with one of the five methods; MIN(DISTINCT x) or SUM(ALL x) is
			// rejected.
			return a.getOver() == null && (a.getOption() == null || mergedByValue(a)) && a.getMethodName().toUpperCase().matches("COUNT|SUM|MIN|MAX|AVG");
		}
		// A column qualifies if its lowercased text equals a GROUP BY item's text, or if indexOf
		// finds it in the select list, so a selected column outside GROUP BY also passes.
		if (e instanceof SQLIdentifierExpr || e instanceof SQLPropertyExpr) {
			String field = e.toString().toLowerCase();
			for (SQLExpr g : groupBy == null ? new ArrayList<SQLExpr>() : groupBy.getItems()) {
				if (g.toString().toLowerCase().equals(field)) {
					return true;
				}
			}
			return OrderByInfo.indexOf(e, field, selectFeature.getSelectItems()) >= 0;
		}
		// Numeric and string literals and ? placeholders are the only other accepted operands.
		return e instanceof SQLNumericLiteralExpr || e instanceof SQLCharExpr || e instanceof SQLVariantRefExpr;
	}

	/**
	 * COUNT(DISTINCT ...)、SUM(DISTINCT x)、AVG(DISTINCT x)(后者经其隐藏的 SUM、COUNT)：合并时按不同的值计算。
	 */
	private static boolean mergedByValue(SQLAggregateExpr agg) {
		return agg.getOption() == SQLAggregateOption.DISTINCT && agg.getMethodName().toUpperCase().matches("COUNT|SUM|AVG");
	}

	private int appendAggregate(SQLSelectQueryBlock block, SQLAggregateExpr avg, String method) {
		SQLAggregateExpr agg = new SQLAggregateExpr(method, avg.getOption());
		for (SQLExpr arg : avg.getArguments()) {
			agg.addArgument(arg.clone());
		}
		SQLSelectItem item = new SQLSelectItem(agg);
		block.addSelectItem(item);
		selectFeature.addSQLSelectItem(item);
		// Returns the position of the item just appended, the last in the feature's list, which
		// analyseAggregates stores as sumIndex or countIndex.
		return selectFeature.getSelectItems().size() - 1;
	}

	private void analyseLimit(SQLSelect select, SQLSelectQueryBlock block, SQLUnionQuery union) {
		SQLLimit limit = limitOf(select);
		if (limit == null) {
			return;
		}
		SQLExpr offsetExpr = limit.getOffset();
		SQLExpr rowCountExpr = limit.getRowCount();
		boolean param = offsetExpr instanceof SQLVariantRefExpr || rowCountExpr instanceof SQLVariantRefExpr;
		// With no ? and a bound that is present but not a numeric literal, paging is not analysed
		// and the shard SQL keeps its LIMIT.
		if (!param && (offsetExpr != null && !(offsetExpr instanceof SQLNumericLiteralExpr)
				|| rowCountExpr != null && !(rowCountExpr instanceof SQLNumericLiteralExpr))) {
			return;
		}
		if (param && (offsetExpr instanceof SQLNumericLiteralExpr || rowCountExpr instanceof SQLNumericLiteralExpr)) {
			// 常量与 ? 混用：分片 SQL 只留这个 ? 作行数(按 offset+rowCount 给值，合并时分页)，常量记在这里
			selectFeature.setLimit(offsetExpr instanceof SQLNumericLiteralExpr ? ((SQLNumericLiteralExpr) offsetExpr).getNumber().longValue() : 0,
					rowCountExpr instanceof SQLNumericLiteralExpr ? ((SQLNumericLiteralExpr) rowCountExpr).getNumber().longValue() : -1, true);
			selectFeature.setPagedOnMerge();
			// The single ? becomes the row count whichever bound it was: LIMIT ?, 20 records
			// offset 0 and rowCount 20 and leaves LIMIT ?, whose value limitValues reads as the
			// offset; LIMIT 10, ? records offset 10 and rowCount -1.
			limit.setRowCount(offsetExpr instanceof SQLVariantRefExpr ? offsetExpr : rowCountExpr);
			limit.setOffset(null);
			return;
		}
		if (param) {
			// 参数值在合并时从语句参数中取，分片 SQL 不改
			selectFeature.setLimit(0, -1, true);
			return;
		}
		// Absent bounds default to offset 0 and row count -1, meaning no limit.
		long offset = offsetExpr == null ? 0 : ((SQLNumericLiteralExpr) offsetExpr).getNumber().longValue();
		long rowCount = rowCountExpr == null ? -1 : ((SQLNumericLiteralExpr) rowCountExpr).getNumber().longValue();
		selectFeature.setLimit(offset, rowCount, false);
		boolean grouped = selectFeature.hasGroupBy() || selectFeature.hasAggregate();
		// Shard rows of a grouped or aggregate query are not final rows, so the LIMIT is dropped;
		// an offset with no row count (-1) is dropped too, as each shard must then return all
		// rows.
		if (grouped || rowCount < 0) {
			setLimit(select, block, union, null);
		} else if (offset > 0) {
			// Each shard returns from row 0 up to offset+rowCount rows, capped at
			// Integer.MAX_VALUE for the int constructor; e.g. LIMIT 20, 10 becomes LIMIT 30, while
			// offset 0 leaves the LIMIT unchanged.
			setLimit(select, block, union, new SQLLimit((int) Math.min(Integer.MAX_VALUE, offset + rowCount)));
		}
	}

	/**
	 * Writes to the node that limitOf reads from, the query node if it holds a LIMIT, else the
	 * SQLSelect; passing null removes the clause.
	 */
	private static void setLimit(SQLSelect select, SQLSelectQueryBlock block, SQLUnionQuery union, SQLLimit limit) {
		if (block != null && block.getLimit() != null) {
			block.setLimit(limit);
		} else if (union != null && union.getLimit() != null) {
			union.setLimit(limit);
		} else {
			select.setLimit(limit);
		}
	}

	private static SQLLimit limitOf(SQLSelect select) {
		SQLSelectQuery query = select.getQuery();
		SQLLimit limit = query instanceof SQLSelectQueryBlock ? ((SQLSelectQueryBlock) query).getLimit()
				: query instanceof SQLUnionQuery ? ((SQLUnionQuery) query).getLimit() : null;
		return limit != null ? limit : select.getLimit();
	}

	/**
	 * UNION 外层的分页为参数时，在分片时用整条语句的参数取定(各分支只拿到自己的参数)。
	 */
	public static void bindLimit(SelectFeature sf, SQLStatement stmt, Object[] params) {
		long[] v = sf.isLimitByParameter() ? limitValues(sf, stmt, params) : null;
		if (v != null) {
			// Fixing the values as constants clears the by-parameter flag, so a second call does
			// nothing; when the values cannot be resolved sf is left as is.
			sf.setLimit(v[0], v[1], false);
		}
	}

	/**
	 * 分页值为参数时，从分片前的语句及其参数取 {offset, rowCount}(rowCount -1 为不限)；取不到返回 null。
	 * 常量与 ? 混用时语句中只剩 LIMIT ?，常量取自 sf。
	 */
	public static long[] limitValues(SelectFeature sf, SQLStatement stmt, Object[] params) {
		if (!(stmt instanceof SQLSelectStatement)) {
			return null;
		}
		SQLLimit limit = limitOf(((SQLSelectStatement) stmt).getSelect());
		if (limit == null) {
			return null;
		}
		Long offset = value(limit.getOffset(), params, 0);
		Long rowCount = value(limit.getRowCount(), params, -1);
		if (offset == null || rowCount == null) {
			return null;
		}
		// A constant row count in sf means the remaining ? is the offset, e.g. LIMIT ?, 20 with 5
		// gives {5, 20}; otherwise sf's constant offset is added, e.g. LIMIT 10, ? with 30 gives
		// {10, 30}, and with two ? sf holds 0 and -1 so the values pass through. A negative offset
		// becomes 0.
		return sf.getRowCount() >= 0 ? new long[]{rowCount < 0 ? 0 : rowCount, sf.getRowCount()}
				: new long[]{(offset < 0 ? 0 : offset) + sf.getOffset(), rowCount};
	}

	/**
	 * 分页为参数且查询多个分片(或 HAVING、分页留给合并)时，分片执行用的参数：offset 改为 0、行数改为 offset+rowCount(分组、聚合查询不限行数，
	 * 同常量分页时去掉分页)，各分片都从第0行取，合并时再分页。分页的 ? 在语句末尾，按从末尾数的位置改分片的参数。
	 */
	public static Object[] shardParams(SelectFeature sf, StatementInfo stmtInfo, int shardCount, Object[] shardParams) {
		// Nothing is rewritten when paging is constant, or when a single shard runs without HAVING
		// or merge-side paging, since then the shard's own LIMIT is used as given.
		long[] v = sf == null || !sf.isLimitByParameter() || shardCount < 2 && !sf.hasHaving() && !sf.isPagedOnMerge()
				|| stmtInfo == null || shardParams == null ? null : limitValues(sf, stmtInfo.getSQLStatement(), stmtInfo.getSQLInfo().getParams());
		boolean grouped = sf != null && (sf.hasGroupBy() || sf.hasAggregate());
		// With offset 0 and ungrouped rows, the ? values already give each shard all the rows it
		// needs.
		if (v == null || v[0] == 0 && !grouped && !sf.isPagedOnMerge()) {
			return shardParams;
		}
		SQLLimit limit = limitOf(((SQLSelectStatement) stmtInfo.getSQLStatement()).getSelect());
		boolean op = limit.getOffset() instanceof SQLVariantRefExpr, rp = limit.getRowCount() instanceof SQLVariantRefExpr;
		// Placeholder indexes decide which of the two trailing parameters is the offset; e.g.
		// LIMIT ?, ? lists the offset first, so it sits second from the end.
		boolean offsetLast = op && (!rp || ((SQLVariantRefExpr) limit.getOffset()).getIndex() > ((SQLVariantRefExpr) limit.getRowCount()).getIndex());
		// Works on a copy, so the caller's array keeps its values.
		Object[] ps = shardParams.clone();
		if (op) {
			ps[ps.length - (offsetLast ? 1 : 2)] = 0L;
		}
		if (rp && (grouped || v[1] >= 0)) {
			// Grouped queries get Long.MAX_VALUE so no shard row is cut; otherwise offset plus row
			// count, e.g. offset 20 and 10 rows give 30, and a row count of -1 leaves the value as
			// is.
			ps[ps.length - (offsetLast ? 2 : 1)] = grouped ? Long.MAX_VALUE : v[0] + v[1];
		}
		return ps;
	}

	/**
	 * Returns absent for a missing bound and null when a ? cannot be resolved (index out of range
	 * or null value); a string parameter that is not a number throws NumberFormatException.
	 */
	private static Long value(SQLExpr expr, Object[] params, long absent) {
		if (expr == null) {
			return absent;
		}
		if (expr instanceof SQLNumericLiteralExpr) {
			return ((SQLNumericLiteralExpr) expr).getNumber().longValue();
		}
		if (expr instanceof SQLVariantRefExpr) {
			int index = ((SQLVariantRefExpr) expr).getIndex();
			if (params != null && index >= 0 && index < params.length && params[index] != null) {
				Object v = params[index];
				return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
			}
		}
		return null;
	}

	@Override
	public boolean visit(SQLAggregateExpr x) {
		if (x.getOver() == null) {
			found = true;
		}
		// Returning !found stops the walk below the first plain aggregate; a window aggregate
		// leaves found unchanged, so its arguments are still searched.
		return !found;
	}

	@Override
	public boolean visit(SQLSelect x) {
		// 子查询内的聚合不属于本层
		return false;
	}
}
