/*
 * Rewrites literals that are compared to a column, used in BETWEEN or IN against a column, or
 * listed in INSERT VALUES, turning each into a ? through the base class. inCondition excludes
 * literals under select items, GROUP BY, ORDER BY, LIMIT and SET. The skip flag is decided once in
 * onRoot and then suppresses every extraction for the whole traversal. With an
 * ExtractParameterPosition, each constant's final position is recorded through onConst, and each
 * IN list that ends up all ? is recorded with its start and size.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLTextLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.visitor.XDBASTVisitorAdapter;

/**
 * 把条件（WHERE、ON）中的常量（col op 常量、col between 常量、col in (常量...)）和 INSERT VALUES 中的常量提取为 ?，
 * 值按位置插入新参数数组，使分片能读到这些值。ShardingParseSkipContext 指定的表所在语句不提取。
 * ep 不为空时记录提取位置以及随后会被 SQLMergeParameterVisitor 合并的 IN 列表。
 */
public class SQLExtractParameterVisitor extends ParameterRewriteVisitor {

	private final ExtractParameterPosition ep;
	private boolean skip;

	public SQLExtractParameterVisitor(Object[] params, ExtractParameterPosition ep) {
		super(params);
		this.ep = ep;
	}

	@Override
	void onRoot(SQLObject root) {
		// Without a skip context every statement is eligible for extraction.
		ShardingParseSkipContext skipContext = ShardingParseSkipContext.get();
		if (skipContext != null) {
			String skipTable = skipContext.getShardingTableName();
			// The whole tree is scanned before extraction starts. A matching table anywhere,
			// including inside a subquery, disables extraction for the entire statement. Names are
			// compared unquoted and case-insensitively.
			root.accept(new XDBASTVisitorAdapter() {
				@Override
				public boolean visit(SQLExprTableSource x) {
					if (x.getExpr() instanceof SQLName
							&& SQLUtils.normalize(((SQLName) x.getExpr()).getSimpleName()).equalsIgnoreCase(skipTable)) {
						skip = true;
					}
					return true;
				}
			});
		}
	}

	@Override
	void onConst(int pos, Object value) {
		// Without a position recorder, as for a single-row call, positions are simply not kept.
		if (ep != null) {
			ep.addConst(pos, value);
		}
	}

	static boolean isVarRef(Object expr) {
		return expr instanceof SQLVariantRefExpr && "?".equals(((SQLVariantRefExpr) expr).getName());
	}

	private static boolean isColumn(SQLExpr expr) {
		return expr instanceof SQLIdentifierExpr || expr instanceof SQLPropertyExpr;
	}

	private static boolean isLiteral(SQLExpr expr) {
		return expr instanceof SQLNumericLiteralExpr || expr instanceof SQLTextLiteralExpr;
	}

	/**
	 * 只提取条件（WHERE、ON、VALUES）中的常量；选择列、GROUP BY/HAVING、ORDER BY、LIMIT、SET 中的不动
	 */
	private static boolean inCondition(SQLObject expr) {
		// The walk stops at the statement node. For example, in "select case when a = 1 then 2 end
		// from t" the 1 sits under a select item and stays a literal.
		for (SQLObject p = expr.getParent(); p != null && !(p instanceof SQLStatement); p = p.getParent()) {
			if (p instanceof SQLSelectItem || p instanceof SQLSelectGroupByClause || p instanceof SQLOrderBy
					|| p instanceof SQLLimit || p instanceof SQLUpdateSetItem) {
				return false;
			}
		}
		return true;
	}

	private void extract(SQLExpr expr) {
		// Only number and text literals qualify; NULL, functions and other expressions are left as
		// they are.
		if (!skip && isLiteral(expr) && inCondition(expr)) {
			Object value = expr instanceof SQLNumericLiteralExpr ? ((SQLNumericLiteralExpr) expr).getNumber()
					: ((SQLTextLiteralExpr) expr).getText();
			replaceWithConst(expr, value);
		}
	}

	@Override
	public boolean visit(SQLBinaryOpExpr x) {
		switch (x.getOperator()) {
		case Equality:
		case NotEqual:
		case LessThanOrGreater:
		case GreaterThan:
		case GreaterThanOrEqual:
		case LessThan:
		case LessThanOrEqual:
		case Like:
		case NotLike:
			// The left column is checked first. When both sides are columns, extract on the right
			// side does nothing because it is not a literal.
			if (isColumn(x.getLeft())) {
				extract(x.getRight());
			} else if (isColumn(x.getRight())) {
				extract(x.getLeft());
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean visit(SQLBetweenExpr x) {
		if (isColumn(x.getTestExpr())) {
			extract(x.getBeginExpr());
			extract(x.getEndExpr());
		}
		return true;
	}

	@Override
	public boolean visit(SQLInListExpr x) {
		// A single-item list never counts as mergeable, matching the size check in
		// SQLMergeParameterVisitor.isMergeable.
		boolean allParams = x.getTargetList().size() > 1;
		if (isColumn(x.getExpr())) {
			// Iterates a copy so that replacing items in the target list does not disturb the
			// loop.
			for (SQLExpr item : new ArrayList<>(x.getTargetList())) {
				extract(item);
			}
		}
		// Checked after extraction, so a column's "in (1, 2, ?)" becomes all ? and is recorded as
		// mergeable.
		for (SQLExpr item : x.getTargetList()) {
			allParams &= isVarRef(item);
		}
		// 合并器随后会把它合并为一个参数
		if (allParams && ep != null) {
			// The list's items are visited after this returns, so newPosition is the slot its
			// first ? will take. For "a = ? and b in (1, 2)", the merge is recorded as (1, 2) and
			// the constants at positions 1 and 2.
			ep.addMerge(newPosition(), x.getTargetList().size());
		}
		return true;
	}

	@Override
	public boolean visit(SQLInsertStatement.ValuesClause x) {
		// VALUES literals are extracted without any column check. For example, "values (1, 'x',
		// ?)" ends with three ?. The loop iterates a copy because extraction replaces items.
		List<SQLExpr> values = new ArrayList<>(x.getValues());
		for (SQLExpr v : values) {
			extract(v);
		}
		return true;
	}
}
