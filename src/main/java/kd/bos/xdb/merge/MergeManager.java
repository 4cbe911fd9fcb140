/*
 * Builds one ResultSet over the per-shard ResultSets as a pull pipeline of Rows stages, each
 * wrapping the previous one and producing rows on demand. Re-sorting, grouping and the right side
 * of INTERSECT or MINUS read their whole input first. merge chains merge-sort or concatenation,
 * grouping, HAVING, re-sorting, DISTINCT and paging. union folds branches left to right with set
 * operations, then sorts and pages by the outer query. Merged exposes the last stage and closes
 * all sources and then the closer; setup failures close them too and are rethrown as SQLException.
 */
package kd.bos.xdb.merge;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNotExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.UnionType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.ColumnMeta;
import kd.bos.xdb.merge.resultset.RowResultSet;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 合并各分片的查询结果：排序(多路归并)、分组聚合、去重、分页，以及 UNION 各分支的合并。
 * 合并后的结果集关闭时关闭各分片结果集并执行 closer(关闭本次调用的连接)。
 */
public class MergeManager {

	/**
	 * 行源，next() 无更多行时返回 null。
	 */
	private interface Rows {
		Object[] next() throws SQLException;
	}

	public static ResultSet merge(ShardingConfigProvider scp, StatementInfo stmtInfo, AutoCloseable closer,
			ResultSet[] shardResults, SelectFeature sf, MetricsCollector mc) throws SQLException {
		List<ResultSet> rss = Arrays.asList(shardResults);
		try {
			// Fast path: one shard with no select features is returned as is, only wrapped to run
			// the closer. So is one with no appended columns, no HAVING, and either no limit or a
			// parameter limit not paged on merge.
			if (shardResults.length == 1 && (sf == null || sf.getAppendedCount() == 0 && !sf.hasHaving() && (!sf.hasLimit() || sf.isLimitByParameter() && !sf.isPagedOnMerge()))) {
				return closing(shardResults[0], closer);
			}
			ColumnMeta meta = new ColumnMeta(shardResults.length == 0 ? null : shardResults[0].getMetaData());
			List<Rows> sources = new ArrayList<>(shardResults.length);
			for (ResultSet rs : shardResults) {
				// Every shard is read with the first shard's column count, so shards must return
				// the same column layout.
				sources.add(rows(rs, meta.getColumnCount()));
			}
			if (sf == null) {
				return new Merged(meta, concat(sources), rss, closer);
			}
			Order order = new Order(meta, sf.getSelectItems());
			// Shards already sorted by the pushed-down ORDER BY are merge-sorted on demand;
			// otherwise they are appended in array order.
			Rows rows = sf.hasOrderBy() ? sorted(sources, order.comparator(sf.getOrderByInfo())) : concat(sources);
			if (sf.hasGroupBy() || sf.hasAggregate()) {
				rows = group(rows, order, sf, stmtInfo);
				if (sf.hasHaving()) {
					// HAVING runs on merged groups because per-shard groups are partial; e.g.
					// HAVING COUNT(*) > 2 must see counts 2 and 1 summed to 3.
					rows = having(rows, order, MergeFeatureVisitor.havingCondition(stmtInfo.getSQLStatement()), stmtInfo.getSQLInfo().getParams());
				}
				OrderByInfo original = sf.getOriginalOrderByInfo();
				// When the shards were sorted for grouping rather than by the query's ORDER BY,
				// the grouped rows are re-sorted by the original order.
				if (sf.hasGroupBy() && original != null && original != sf.getOrderByInfo()) {
					rows = sortAll(rows, order.comparator(original));
				}
			}
			// Appended helper columns sit at the end and are hidden; e.g. 5 columns with 2
			// appended leave 3 visible.
			int visible = Math.max(0, meta.getColumnCount() - sf.getAppendedCount());
			if (sf.hasDistinct()) {
				// DISTINCT compares only the visible columns, so rows that differ only in helper
				// columns count as duplicates.
				rows = distinct(rows, visible, order.ci);
			}
			rows = limit(rows, sf, stmtInfo, shardResults.length);
			return new Merged(meta.visible(visible), rows, rss, closer);
		} catch (Exception e) {
			// Closes every shard and the closer, attaching close errors to e as suppressed, before
			// rethrowing e as an SQLException.
			closeAll(rss, closer, e);
			throw ExceptionUtil.as(SQLException.class, e);
		}
	}

	/**
	 * 合并 UNION 各分支(按分支顺序)：相邻分支按前一分支的 UnionType 合并，再按最外层的排序、分页处理。
	 */
	public static ResultSet union(ShardingConfigProvider scp, StatementInfo stmtInfo,
			List<Pair<ShardingResult, ResultSet>> branches, SQLSelectStatement parentStmt,
			SelectFeature selectFeature, SelectFeature unionRootSelectFeature, MetricsCollector mc) throws SQLException {
		List<ResultSet> rss = new ArrayList<>(branches.size());
		for (Pair<ShardingResult, ResultSet> b : branches) {
			rss.add(b.getV2());
		}
		try {
			// Without a root feature, one is derived from a clone of the parent statement.
			SelectFeature root = unionRootSelectFeature;
			if (root == null && parentStmt != null) {
				root = new MergeFeatureVisitor((SQLSelectStatement) parentStmt.clone()).getSelectFeature();
			}
			ColumnMeta meta = new ColumnMeta(rss.isEmpty() ? null : rss.get(0).getMetaData());
			Order order = new Order(meta, root == null ? Collections.<SQLSelectItem>emptyList() : root.getSelectItems());
			int count = meta.getColumnCount();
			// Branches fold left to right; e.g. three branches give (b0 op b1) op b2.
			Rows rows = rss.isEmpty() ? concat(Collections.<Rows>emptyList()) : rows(rss.get(0), count);
			for (int i = 1; i < rss.size(); i++) {
				// The operator joining branch i to the rows so far comes from branch i-1, else
				// from branch i, else it is plain UNION.
				UnionType type = branches.get(i - 1).getV1().getUnionType();
				if (type == null) {
					type = branches.get(i).getV1().getUnionType();
				}
				rows = setOperation(type == null ? "UNION" : type.name().toUpperCase(), rows, rows(rss.get(i), count), count, order.ci);
			}
			if (root == null) {
				return new Merged(meta, rows, rss, null);
			}
			// The outer ORDER BY buffers and re-sorts all merged rows.
			if (root.hasOrderBy()) {
				rows = sortAll(rows, order.comparator(root.getOrderByInfo()));
			}
			// 外层分页为参数时，值已在分片时取定(SpecUtil)
			rows = limit(rows, root, null, 1);
			return new Merged(meta.visible(Math.max(0, count - root.getAppendedCount())), rows, rss, null);
		} catch (Exception e) {
			closeAll(rss, null, e);
			throw ExceptionUtil.as(SQLException.class, e);
		}
	}

	/**
	 * INTERSECT keeps distinct left rows found on the right, and MINUS or EXCEPT keeps those not
	 * found; the right side is read fully here first. E.g. left {1,1,2} with right {1} gives {1}
	 * for INTERSECT and {2} for EXCEPT. Other types append right to left and drop duplicates
	 * unless the name contains ALL.
	 */
	private static Rows setOperation(String type, Rows left, Rows right, int count, boolean ci) throws SQLException {
		if (type.contains("INTERSECT") || type.contains("MINUS") || type.contains("EXCEPT")) {
			boolean keep = type.contains("INTERSECT");
			Set<List<Object>> rightKeys = new HashSet<>();
			for (Object[] r; (r = right.next()) != null; ) {
				rightKeys.add(key(r, count, ci));
			}
			Rows l = distinct(left, count, ci);
			return () -> {
				for (Object[] r; (r = l.next()) != null; ) {
					if (rightKeys.contains(key(r, count, ci)) == keep) {
						return r;
					}
				}
				return null;
			};
		}
		Rows both = concat(Arrays.asList(left, right));
		return type.contains("ALL") ? both : distinct(both, count, ci);
	}

	/**
	 * 不需合并时直接用原结果集，只在关闭时多执行 closer。
	 */
	private static ResultSet closing(ResultSet rs, AutoCloseable closer) {
		AtomicBoolean closed = new AtomicBoolean();
		return (ResultSet) Proxy.newProxyInstance(MergeManager.class.getClassLoader(), new Class<?>[]{ResultSet.class},
				(proxy, m, args) -> {
					// Only the no-argument close is intercepted; the flag makes repeat closes
					// no-ops, so the closer runs once.
					if ("close".equals(m.getName()) && m.getParameterCount() == 0) {
						if (closed.compareAndSet(false, true)) {
							closeAll(Collections.singletonList(rs), closer, null);
						}
						return null;
					}
					try {
						return m.invoke(rs, args);
					} catch (InvocationTargetException e) {
						// Rethrows the ResultSet's own exception, e.g. its SQLException, instead
						// of the reflection wrapper.
						throw e.getCause();
					}
				});
	}

	/**
	 * Closes all result sets and then the closer, continuing past failures. With a cause, close
	 * errors are attached to it and nothing is thrown. Without one, the first error is thrown as
	 * an SQLException with the rest suppressed.
	 */
	private static void closeAll(List<ResultSet> rss, AutoCloseable closer, Exception cause) throws SQLException {
		Exception err = cause;
		for (ResultSet rs : rss) {
			try {
				rs.close();
			} catch (Exception e) {
				err = suppress(err, e);
			}
		}
		try {
			if (closer != null) {
				closer.close();
			}
		} catch (Exception e) {
			err = suppress(err, e);
		}
		if (err != null && cause == null) {
			throw ExceptionUtil.as(SQLException.class, err);
		}
	}

	private static Exception suppress(Exception err, Exception e) {
		if (err == null) {
			return e;
		}
		err.addSuppressed(e);
		return err;
	}

	/**
	 * Exposes the final Rows stage through RowResultSet and closes the sources and the closer in
	 * doClose.
	 */
	private static class Merged extends RowResultSet {
		private final Rows rows;
		private final List<ResultSet> sources;
		private final AutoCloseable closer;

		Merged(ColumnMeta meta, Rows rows, List<ResultSet> sources, AutoCloseable closer) {
			super(meta);
			this.rows = rows;
			this.sources = sources;
			this.closer = closer;
		}

		@Override
		protected Object[] nextRow() throws SQLException {
			return rows.next();
		}

		@Override
		protected void doClose() throws SQLException {
			closeAll(sources, closer, null);
		}
	}

	/**
	 * Reads the first count columns of each row through RowResultSet.readRow; returns null once
	 * the ResultSet is exhausted.
	 */
	private static Rows rows(ResultSet rs, int count) {
		return () -> rs.next() ? RowResultSet.readRow(rs, count) : null;
	}

	/**
	 * Drains sources in list order, switching when one returns null; the one-element array lets
	 * the lambda advance the current source.
	 */
	private static Rows concat(List<Rows> sources) {
		Iterator<Rows> it = sources.iterator();
		Rows[] cur = {it.hasNext() ? it.next() : null};
		return () -> {
			while (cur[0] != null) {
				Object[] r = cur[0].next();
				if (r != null) {
					return r;
				}
				cur[0] = it.hasNext() ? it.next() : null;
			}
			return null;
		};
	}

	private static Rows iterate(Collection<Object[]> rows) {
		Iterator<Object[]> it = rows.iterator();
		return () -> it.hasNext() ? it.next() : null;
	}

	/**
	 * Current row of one shard in the merge heap; source is the shard's index, used to refill and
	 * to break ties.
	 */
	private static final class Head {
		Object[] row;
		final int source;

		Head(Object[] row, int source) {
			this.row = row;
			this.source = source;
		}
	}

	/**
	 * 各分片已按同一排序返回，多路归并；排序值相同时先取序号小的分片。
	 */
	private static Rows sorted(List<Rows> sources, Comparator<Object[]> cmp) throws SQLException {
		PriorityQueue<Head> heads = new PriorityQueue<>(Math.max(1, sources.size()), (a, b) -> {
			int c = cmp.compare(a.row, b.row);
			return c != 0 ? c : Integer.compare(a.source, b.source);
		});
		for (int i = 0; i < sources.size(); i++) {
			Object[] r = sources.get(i).next();
			if (r != null) {
				heads.add(new Head(r, i));
			}
		}
		return () -> {
			Head h = heads.poll();
			if (h == null) {
				return null;
			}
			Object[] r = h.row;
			// Refilling from the shard just taken keeps at most one row per shard in the heap;
			// e.g. shards [1,4] and [2,3] yield 1, 2, 3, 4.
			h.row = sources.get(h.source).next();
			if (h.row != null) {
				heads.add(h);
			}
			return r;
		};
	}

	/**
	 * Buffers all remaining rows and sorts them; List.sort is stable, so equal rows keep their
	 * input order.
	 */
	private static Rows sortAll(Rows in, Comparator<Object[]> cmp) throws SQLException {
		List<Object[]> all = new ArrayList<>();
		for (Object[] r; (r = in.next()) != null; ) {
			all.add(r);
		}
		all.sort(cmp);
		return iterate(all);
	}

	/**
	 * Passes each row whose normalized first count columns are new, keeping first occurrences in
	 * order; the seen set grows with every distinct row.
	 */
	private static Rows distinct(Rows in, int count, boolean ci) {
		Set<List<Object>> seen = new HashSet<>();
		return () -> {
			for (Object[] r; (r = in.next()) != null; ) {
				if (seen.add(key(r, count, ci))) {
					return r;
				}
			}
			return null;
		};
	}

	/**
	 * 按分组字段把各分片的分组行合成一行，聚合列重新计算(COUNT、SUM 相加，MIN、MAX 取极值，AVG 为总和/总数，
	 * COUNT、SUM(DISTINCT) 每组不同的参数值只算一次，含聚合的表达式用合并后的值重算)；没有 GROUP BY 时全部行为一组(没有行时也有这一组)。
	 * 分组按首次出现的顺序输出。
	 */
	private static Rows group(Rows in, Order order, SelectFeature sf, StatementInfo stmtInfo) throws SQLException {
		// Group-by items that resolve to no result column are left out of the key.
		List<Integer> keyCols = new ArrayList<>();
		if (sf.hasGroupBy()) {
			for (GroupByInfo.GroupByItem item : sf.getGroupByInfo().getGroupByItems()) {
				int c = order.column(item.getIndex(), item.getExpr(), item.getField());
				if (c >= 0) {
					keyCols.add(c);
				}
			}
		}
		// groups maps each normalized key to its accumulator row; seen holds the DISTINCT argument
		// tuples already added, per group and aggregate.
		Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
		Set<List<Object>> seen = new HashSet<>();
		for (Object[] r; (r = in.next()) != null; ) {
			List<Object> k = new ArrayList<>(keyCols.size());
			for (int c : keyCols) {
				k.add(normalize(r[c], order.ci));
			}
			Object[] acc = groups.get(k);
			boolean first = acc == null;
			if (first) {
				// The group's first row, cloned, becomes the accumulator, so its aggregate values
				// are the starting totals.
				groups.put(k, acc = r.clone());
			}
			for (SelectFeature.Aggregate a : sf.getAggregates()) {
				int i = a.getIndex();
				// Skips aggregates beyond the row width, and non-DISTINCT ones on a group's first
				// row, whose value is already in acc.
				if (i >= acc.length || first && a.getDistinctIndex() < 0) {
					continue;
				}
				// The tuple is [group key, aggregate index, argument values], so equal arguments
				// in another group or aggregate still count; a first row only records its tuple.
				if (a.getDistinctIndex() >= 0) {
					// 分片按参数值分组，分片行的值只出自这组参数值：同一组参数值只加一次
					List<Object> values = new ArrayList<>(Arrays.asList(k, i));
					for (int c = a.getDistinctIndex(); c < a.getDistinctIndex() + a.getDistinctCount(); c++) {
						values.add(normalize(r[c], order.ci));
					}
					if (seen.add(values) && !first) {
						acc[i] = add(acc[i], r[i]);
					}
					continue;
				}
				switch (a.getKind()) {
					case "COUNT":
					case "SUM":
						acc[i] = add(acc[i], r[i]);
						break;
					case "MIN":
					case "MAX":
						// The sign is 1 for MIN and -1 for MAX, so a smaller or larger non-null
						// value replaces acc; a null acc takes the next value, even a null one.
						if (acc[i] == null || r[i] != null && compare(r[i], acc[i], order.ci) * ("MIN".equals(a.getKind()) ? 1 : -1) < 0) {
							acc[i] = r[i];
						}
						break;
					default:
						if (acc[i] == null) {
							acc[i] = r[i];
						}
				}
			}
		}
		// No rows and no GROUP BY still give one row, as for SELECT COUNT(*) on an empty table:
		// COUNT is 0L and every other column is null.
		if (groups.isEmpty() && !sf.hasGroupBy()) {
			Object[] none = new Object[order.meta.getColumnCount()];
			for (SelectFeature.Aggregate a : sf.getAggregates()) {
				none[a.getIndex()] = "COUNT".equals(a.getKind()) ? 0L : null;
			}
			groups.put(Collections.emptyList(), none);
		}
		List<SQLSelectItem> items = ((SQLSelectStatement) stmtInfo.getSQLStatement()).getSelect().getQueryBlock().getSelectList();
		for (Object[] acc : groups.values()) {
			for (SelectFeature.Aggregate a : sf.getAggregates()) {
				// AVG is rebuilt from its helper SUM and COUNT columns; e.g. shards with sum 4,
				// count 2 and sum 5, count 1 give 9/3 = 3, not the mean of averages 3.5.
				if ("AVG".equals(a.getKind()) && a.getSumIndex() >= 0 && a.getCountIndex() >= 0
						&& a.getSumIndex() < acc.length && a.getCountIndex() < acc.length) {
					acc[a.getIndex()] = avg(acc[a.getSumIndex()], acc[a.getCountIndex()], acc[a.getIndex()], order.meta.getScale(a.getIndex() + 1));
				}
			}
			// 表达式在其中的聚合(含 AVG)算好之后
			for (SelectFeature.Aggregate a : sf.getAggregates()) {
				if ("EXPR".equals(a.getKind())) {
					// The select item at the aggregate's position is evaluated on merged values
					// and converted to the type the shard returned.
					acc[a.getIndex()] = as(eval(items.get(a.getIndex()).getExpr(), acc, order, stmtInfo.getSQLInfo().getParams()), acc[a.getIndex()]);
				}
			}
		}
		return iterate(groups.values());
	}

	/**
	 * 合并后的分组按 HAVING 条件过滤，只留条件为真的行(比较中有 NULL 为未知)。
	 */
	private static Rows having(Rows in, Order order, SQLExpr cond, Object[] params) {
		return () -> {
			for (Object[] r; (r = in.next()) != null; ) {
				if (Boolean.TRUE.equals(eval(cond, r, order, params))) {
					return r;
				}
			}
			return null;
		};
	}

	/**
	 * Evaluates a HAVING or select expression on a merged row with SQL three-valued logic, where
	 * null means unknown. Forms not handled below are looked up as a result column, giving null if
	 * none matches.
	 */
	private static Object eval(SQLExpr e, Object[] r, Order order, Object[] params) {
		if (e instanceof SQLNotExpr) {
			Object v = eval(((SQLNotExpr) e).getExpr(), r, order, params);
			return v == null ? null : !(Boolean) v;
		}
		if (e instanceof SQLBetweenExpr) {
			SQLBetweenExpr b = (SQLBetweenExpr) e;
			Object v = eval(b.getTestExpr(), r, order, params), lo = eval(b.getBeginExpr(), r, order, params), hi = eval(b.getEndExpr(), r, order, params);
			// Bounds are inclusive; e.g. 5 BETWEEN 1 AND 5 is true, and a null operand gives
			// unknown.
			return v == null || lo == null || hi == null ? null : (compareValues(v, lo, order.ci) >= 0 && compareValues(v, hi, order.ci) <= 0) != b.isNot();
		}
		if (e instanceof SQLInListExpr) {
			SQLInListExpr in = (SQLInListExpr) e;
			Object v = eval(in.getExpr(), r, order, params);
			// A match returns at once; otherwise a null value or a null target makes the result
			// unknown, e.g. 3 IN targets that evaluate to 1 and null.
			boolean unknown = v == null;
			for (SQLExpr t : in.getTargetList()) {
				Object x = v == null ? null : eval(t, r, order, params);
				if (x != null && compareValues(v, x, order.ci) == 0) {
					return !in.isNot();
				}
				unknown |= x == null;
			}
			return unknown ? null : in.isNot();
		}
		if (e instanceof SQLMethodInvokeExpr && ((SQLMethodInvokeExpr) e).getMethodName().toUpperCase().matches("COALESCE|IFNULL|NVL")) {
			for (SQLExpr arg : ((SQLMethodInvokeExpr) e).getArguments()) {
				Object v = eval(arg, r, order, params);
				if (v != null) {
					return v;
				}
			}
			return null;
		}
		if (e instanceof SQLBinaryOpExpr) {
			SQLBinaryOpExpr b = (SQLBinaryOpExpr) e;
			Object x = eval(b.getLeft(), r, order, params), y = eval(b.getRight(), r, order, params);
			switch (b.getOperator()) {
				case BooleanAnd:
					// Both sides are evaluated first; false AND unknown is false, and true OR
					// unknown is true.
					return Boolean.FALSE.equals(x) || Boolean.FALSE.equals(y) ? Boolean.FALSE : x == null || y == null ? null : Boolean.TRUE;
				case BooleanOr:
					return Boolean.TRUE.equals(x) || Boolean.TRUE.equals(y) ? Boolean.TRUE : x == null || y == null ? null : Boolean.FALSE;
				case Is:
					return x == null;
				case IsNot:
					return x != null;
				default:
			}
			if (x == null || y == null) {
				return null;
			}
			switch (b.getOperator()) {
				case Add:
					// Arithmetic is exact in BigDecimal; e.g. 0.1 + 0.2 gives 0.3.
					return toBig((Number) x).add(toBig((Number) y));
				case Subtract:
					return toBig((Number) x).subtract(toBig((Number) y));
				case Multiply:
					return toBig((Number) x).multiply(toBig((Number) y));
				default:
			}
			int c = compareValues(x, y, order.ci);
			switch (b.getOperator()) {
				case Equality:
					return c == 0;
				case GreaterThan:
					return c > 0;
				case GreaterThanOrEqual:
					return c >= 0;
				case LessThan:
					return c < 0;
				case LessThanOrEqual:
					return c <= 0;
				default:
					return c != 0;
			}
		}
		if (e instanceof SQLVariantRefExpr) {
			return params[((SQLVariantRefExpr) e).getIndex()];
		}
		if (e instanceof SQLNumericLiteralExpr) {
			return ((SQLNumericLiteralExpr) e).getNumber();
		}
		if (e instanceof SQLCharExpr) {
			return ((SQLCharExpr) e).getText();
		}
		int c = order.column(-1, e, e.toString().toLowerCase());
		return c < 0 ? null : r[c];
	}

	/**
	 * A string compared with a number is parsed as a trimmed BigDecimal; e.g. ' 10' against 9
	 * compares 10 with 9, and unparsable text throws NumberFormatException.
	 */
	private static int compareValues(Object x, Object y, boolean ci) {
		x = x instanceof String && y instanceof Number ? new BigDecimal(((String) x).trim()) : x;
		y = y instanceof String && x instanceof Number ? new BigDecimal(((String) y).trim()) : y;
		return compare(x, y, ci);
	}

	/**
	 * Divides with HALF_UP to the larger of the column scale and a BigDecimal sample's scale, or
	 * to 16 places for other samples, then converts to the sample's type. E.g. sum 10 and count 4
	 * with a Long sample give 2.5, then 2. A zero or non-numeric count gives null.
	 */
	private static Object avg(Object sum, Object count, Object sample, int scale) {
		if (!(sum instanceof Number) || !(count instanceof Number) || toBig((Number) count).signum() == 0) {
			return null;
		}
		boolean decimal = sample instanceof BigDecimal;
		scale = decimal ? Math.max(scale, ((BigDecimal) sample).scale()) : 16;
		return as(toBig((Number) sum).divide(toBig((Number) count), scale, RoundingMode.HALF_UP), sample);
	}

	/**
	 * 合并算出的数值按分片返回的值(sample)的类型给出。
	 */
	private static Object as(Object value, Object sample) {
		// E.g. BigDecimal 8.7 with an Integer sample becomes 8, because intValue truncates.
		if (!(value instanceof BigDecimal)) {
			return value;
		}
		BigDecimal v = (BigDecimal) value;
		return sample instanceof Double ? (Object) v.doubleValue() : sample instanceof Float ? (Object) v.floatValue()
				: sample instanceof Long ? (Object) v.longValue() : sample instanceof Integer ? (Object) v.intValue() : v;
	}

	/**
	 * Skips offset rows on the first pull, then passes at most rowCount rows, where a negative
	 * count means no cap; left is counted down in place. E.g. offset 2 and count 3 over 1..10 give
	 * 3, 4, 5.
	 */
	private static Rows limit(Rows in, SelectFeature sf, StatementInfo stmtInfo, int shardCount) {
		if (!sf.hasLimit()) {
			return in;
		}
		long[] v = {sf.getOffset(), sf.getRowCount()};
		if (sf.isLimitByParameter()) {
			// 分页为参数时分片 SQL 未改写(常量与 ? 混用时只留 LIMIT ?)；多个分片(或 HAVING、分页留给合并)时各分片按 MergeFeatureVisitor.shardParams 从第0行取，否则单个分片已跳过 offset 行
			v = stmtInfo == null ? null : MergeFeatureVisitor.limitValues(sf, stmtInfo.getSQLStatement(), stmtInfo.getSQLInfo().getParams());
			if (v == null) {
				return in;
			}
			if (shardCount < 2 && !sf.hasHaving() && !sf.isPagedOnMerge()) {
				v[0] = 0;
			}
		}
		long[] left = v;
		return () -> {
			for (; left[0] > 0; left[0]--) {
				if (in.next() == null) {
					left[0] = 0;
					return null;
				}
			}
			if (left[1] == 0) {
				return null;
			}
			Object[] r = in.next();
			if (r != null && left[1] > 0) {
				left[1]--;
			}
			return r;
		};
	}

	/**
	 * 排序、分组列的定位与值比较规则(NULL 的位置、字符串是否不分大小写随数据库)。
	 */
	private static final class Order {
		final ColumnMeta meta;
		final List<SQLSelectItem> items;
		final boolean star;
		final boolean nullsLow;
		final boolean ci;

		Order(ColumnMeta meta, List<SQLSelectItem> items) {
			this.meta = meta;
			this.items = items;
			boolean s = false;
			for (SQLSelectItem item : items) {
				SQLExpr e = item.getExpr();
				s |= e instanceof SQLAllColumnExpr || e instanceof SQLPropertyExpr && "*".equals(((SQLPropertyExpr) e).getName());
			}
			this.star = s;
			DBType db = ConnectionProvider.get().getConnectionHolder().getDBType();
			// ci is set for these database types; nullsLow holds for them plus h2_mem and hana,
			// and sets the default null placement in comparator.
			this.ci = db == DBType.mysql || db == DBType.tidb || db == DBType.polardb || db == DBType.goldendb
					|| db == DBType.tdsql || db == DBType.sqlserver;
			this.nullsLow = ci || db == DBType.h2_mem || db == DBType.hana;
		}

		/**
		 * 结果集中的列序号(0起)：查询列中的位置(有 * 时查询列与结果列不对应，改按列名)，其次按列名；找不到为-1。
		 */
		int column(int index, SQLExpr expr, String field) {
			if (star) {
				index = expr instanceof SQLIntegerExpr ? OrderByInfo.indexOf(expr, field, items) : -1;
			} else if (index < 0) {
				index = OrderByInfo.indexOf(expr, field, items);
			}
			if (index < 0) {
				index = meta.indexOf(OrderByInfo.simpleName(field)) - 1;
			}
			return index < meta.getColumnCount() ? index : -1;
		}

		Comparator<Object[]> comparator(OrderByInfo info) {
			List<int[]> keys = new ArrayList<>();
			for (OrderByInfo.OrderByItem item : info.getOrderByItems()) {
				int c = column(item.getIndex(), item.getExpr(), item.getField());
				if (c >= 0) {
					// Without an explicit NULLS FIRST or LAST, nulls come first for ascending
					// order on a nulls-low database and for descending order on a nulls-high one;
					// e.g. MySQL ASC puts nulls first.
					boolean nullsFirst = item.getNullsFirst() != null ? item.getNullsFirst() : item.isAsc() == nullsLow;
					// Each key is {column, direction sign, null sign}; the null sign is not
					// flipped by direction, so null placement stays as decided above.
					keys.add(new int[]{c, item.isAsc() ? 1 : -1, nullsFirst ? -1 : 1});
				}
			}
			return (a, b) -> {
				for (int[] k : keys) {
					Object x = a[k[0]], y = b[k[0]];
					int c = x == null ? (y == null ? 0 : k[2]) : y == null ? -k[2] : compare(x, y, ci) * k[1];
					if (c != 0) {
						return c;
					}
				}
				return 0;
			};
		}
	}

	/**
	 * Normalized values of the first count columns, used as hash keys for DISTINCT and set
	 * operations; a shorter row gives a shorter key.
	 */
	private static List<Object> key(Object[] r, int count, boolean ci) {
		List<Object> k = new ArrayList<>(count);
		for (int i = 0; i < count && i < r.length; i++) {
			k.add(normalize(r[i], ci));
		}
		return k;
	}

	/**
	 * 去重、分组用的值：数值按大小、字节数组按内容、时间按毫秒值相等。
	 */
	private static Object normalize(Object v, boolean ci) {
		// Numbers become stripped BigDecimals, so 1, 1L and 1.00 give equal keys, and every zero
		// maps to BigDecimal.ZERO. NaN and infinities stay as they are, since BigDecimal cannot
		// hold them.
		if (v instanceof Number && !(v instanceof Double && !Double.isFinite((Double) v)) && !(v instanceof Float && !Float.isFinite((Float) v))) {
			BigDecimal d = toBig((Number) v);
			return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
		}
		// On case-insensitive databases 'A' and 'a' give the same key.
		if (v instanceof String && ci) {
			return ((String) v).toLowerCase();
		}
		if (v instanceof byte[]) {
			return ByteBuffer.wrap((byte[]) v);
		}
		if (v instanceof java.util.Date) {
			return ((java.util.Date) v).getTime();
		}
		return v;
	}

	private static boolean integral(Object v) {
		return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
	}

	/**
	 * Integral types go through long and floating ones through BigDecimal.valueOf, so a double 0.1
	 * stays 0.1.
	 */
	private static BigDecimal toBig(Number n) {
		return n instanceof BigDecimal ? (BigDecimal) n : n instanceof BigInteger ? new BigDecimal((BigInteger) n)
				: integral(n) ? BigDecimal.valueOf(n.longValue()) : BigDecimal.valueOf(n.doubleValue());
	}

	/**
	 * A null operand yields the other value. Integer totals stay Integer while they fit; e.g.
	 * Integer 2000000000 + Integer 2000000000 becomes Long 4000000000. Two floating values add as
	 * double, and other mixes go through BigDecimal.
	 */
	private static Object add(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		if (integral(a) && integral(b)) {
			long s = ((Number) a).longValue() + ((Number) b).longValue();
			return a instanceof Integer && s == (int) s ? (Object) (int) s : (Object) s;
		}
		if ((a instanceof Double || a instanceof Float) && (b instanceof Double || b instanceof Float)) {
			return ((Number) a).doubleValue() + ((Number) b).doubleValue();
		}
		return toBig((Number) a).add(toBig((Number) b));
	}

	/**
	 * Orders numbers by value across types, strings by the case rule, dates by time, byte arrays
	 * as unsigned bytes and then by length, same-class Comparables naturally, and anything else by
	 * toString. E.g. byte array {1} sorts before {1, 0}, and {(byte) 0xff} sorts after {1}.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object a, Object b, boolean ci) {
		if (a instanceof Number && b instanceof Number) {
			if (integral(a) && integral(b)) {
				return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
			}
			if ((a instanceof Double || a instanceof Float) && (b instanceof Double || b instanceof Float)) {
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			}
			return toBig((Number) a).compareTo(toBig((Number) b));
		}
		if (a instanceof String && b instanceof String) {
			return ci ? ((String) a).compareToIgnoreCase((String) b) : ((String) a).compareTo((String) b);
		}
		if (a instanceof Timestamp && b instanceof Timestamp) {
			return ((Timestamp) a).compareTo((Timestamp) b);
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			byte[] x = (byte[]) a, y = (byte[]) b;
			for (int i = 0; i < x.length && i < y.length; i++) {
				if (x[i] != y[i]) {
					return Integer.compare(x[i] & 0xff, y[i] & 0xff);
				}
			}
			return Integer.compare(x.length, y.length);
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}
}
