/*
 * Reduces one condition expression to the compared column's field name, a FilterType and the table
 * source that owns the column, and keeps the condition's position index alongside. The constructor
 * recognises binary comparisons with a column on exactly one side, IN lists and BETWEEN. When
 * nothing is recognised the field stays an empty string and the filter type is null. The owner
 * comes from resolveOwner: it prefers the parser's resolved table source, otherwise it looks in
 * the nearest enclosing query block or DML statement.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.PropertyInfo;

/**
 * 含 ? 的一个比较条件：col op ?、? op col、col [not] between、col [not] in、col [not] like。
 * 其他形式的字段为空串、过滤类型为 null。
 */
public class ConditionInfo {

	private final SQLExpr sqlExpr;
	private final int posIndex;
	/**
	 * Starts as an empty string, so callers get "" rather than null for unrecognised conditions.
	 */
	private String field = "";
	private FilterType filterType;
	/**
	 * Stays null when the condition is unrecognised or the column cannot be tied to a plain named
	 * table source.
	 */
	private SQLObject owner;

	public ConditionInfo(SQLExpr conditionExpr, int posIndex) {
		this.sqlExpr = conditionExpr;
		this.posIndex = posIndex;
		SQLExpr column = null;
		if (conditionExpr instanceof SQLBinaryOpExpr) {
			SQLBinaryOpExpr be = (SQLBinaryOpExpr) conditionExpr;
			// Exactly one side must be a column. A join condition such as "a.x = b.y" has columns
			// on both sides and leaves the filter type null.
			if (isColumn(be.getLeft()) && !isColumn(be.getRight())) {
				column = be.getLeft();
				filterType = filterType(be.getOperator(), false);
			} else if (isColumn(be.getRight()) && !isColumn(be.getLeft())) {
				column = be.getRight();
				// The column is on the right, so ordering operators are mirrored: "? > col" means
				// col < ?, and GreaterThan becomes lt.
				filterType = filterType(be.getOperator(), true);
			}
		} else if (conditionExpr instanceof SQLInListExpr) {
			column = ((SQLInListExpr) conditionExpr).getExpr();
			filterType = ((SQLInListExpr) conditionExpr).isNot() ? FilterType.not_in_range : FilterType.in_range;
		} else if (conditionExpr instanceof SQLBetweenExpr) {
			column = ((SQLBetweenExpr) conditionExpr).getTestExpr();
			filterType = ((SQLBetweenExpr) conditionExpr).isNot() ? FilterType.not_between_and : FilterType.between_and;
		}
		// IN and BETWEEN set a filter type before the tested expression is checked, so "(a + 1) in
		// (...)" reaches here with a non-column and is reset below.
		if (filterType != null && isColumn(column)) {
			field = PropertyInfo.of(column, true).getField();
			owner = resolveOwner(column);
		} else {
			// This guarantees that a non-null filter type always comes with a field and an owner
			// lookup.
			filterType = null;
		}
	}

	private static boolean isColumn(SQLExpr expr) {
		return expr instanceof SQLIdentifierExpr || expr instanceof SQLPropertyExpr;
	}

	/**
	 * Equality and inequality are symmetric, so reverse only matters for ordering operators and
	 * LIKE. LIKE with the column on the right returns null, so "? like col" is not classified.
	 */
	private static FilterType filterType(SQLBinaryOperator op, boolean reverse) {
		switch (op) {
		case Equality:
			return FilterType.eq;
		case NotEqual:
		case LessThanOrGreater:
			return FilterType.not_eq;
		case GreaterThan:
			return reverse ? FilterType.lt : FilterType.gt;
		case GreaterThanOrEqual:
			return reverse ? FilterType.le : FilterType.ge;
		case LessThan:
			return reverse ? FilterType.gt : FilterType.lt;
		case LessThanOrEqual:
			return reverse ? FilterType.ge : FilterType.le;
		case Like:
			return reverse ? null : FilterType.like;
		case NotLike:
			return reverse ? null : FilterType.not_like;
		default:
			return null;
		}
	}

	/**
	 * 解析得到的表源；未解析时，在所属查询块或语句的表中按限定名（或唯一表）查找。
	 */
	static SQLObject resolveOwner(SQLExpr column) {
		// Callers pass only identifiers or property expressions (checked by isColumn); any other
		// type would fail this cast.
		SQLTableSource ts = column instanceof SQLPropertyExpr ? ((SQLPropertyExpr) column).getResolvedTableSource()
				: ((SQLIdentifierExpr) column).getResolvedTableSource();
		// A resolved plain table source wins. Joins or subqueries resolved by the parser fall
		// through to the scope search.
		if (ts instanceof SQLExprTableSource) {
			return ts;
		}
		SQLTableSource scope = null;
		// The loop stops at the nearest enclosing scope, so a column inside a subquery is looked
		// up in that subquery's FROM, not the outer one.
		for (SQLObject p = column.getParent(); p != null && scope == null; p = p.getParent()) {
			if (p instanceof SQLSelectQueryBlock) {
				scope = ((SQLSelectQueryBlock) p).getFrom();
			} else if (p instanceof SQLUpdateStatement) {
				scope = ((SQLUpdateStatement) p).getTableSource();
			} else if (p instanceof SQLDeleteStatement) {
				scope = ((SQLDeleteStatement) p).getTableSource();
			} else if (p instanceof SQLInsertStatement) {
				scope = ((SQLInsertStatement) p).getTableSource();
			}
		}
		// For "t.c" the table named or aliased t is searched inside the scope. An unqualified
		// column keeps the whole scope, which yields an owner only when that scope is a single
		// named table, not a join.
		if (scope != null && column instanceof SQLPropertyExpr) {
			scope = scope.findTableSource(SQLUtils.normalize(((SQLPropertyExpr) column).getOwnernName()));
		}
		// Anything that is not a plain named table, such as a join or a derived table, gives null.
		return scope instanceof SQLExprTableSource ? scope : null;
	}

	public String getField() {
		return field;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public SQLObject getOwner() {
		return owner;
	}

	public SQLExpr getSQLExpr() {
		return sqlExpr;
	}

	public int getPosIndex() {
		return posIndex;
	}

	@Override
	public String toString() {
		return sqlExpr + "@" + posIndex;
	}
}
