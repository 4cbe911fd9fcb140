/*
 * Compiles an AND/OR/NOT expression tree once into nested Evalor lambdas, so the same condition
 * can be evaluated with different PrimaryExecutors. Leaves defer to the executor's effective
 * method and NOT subtrees always yield false. AND and OR nodes become a short-circuit loop whose
 * roles swap when the executor asks for negated evaluation.
 */
package kd.bos.xdb.sharding.sql.condition.eval;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExprGroup;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLNotExpr;
import com.alibaba.druid.sql.ast.expr.SQLUnaryExpr;
import com.alibaba.druid.sql.ast.expr.SQLUnaryOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * 把 druid 布尔表达式（AND/OR/NOT）编译为 Evalor，叶子为基本比较条件
 */
public class SQLExprEvalorGenner {

	private final SQLExpr conditionExpr;

	public SQLExprEvalorGenner(SQLExpr conditionExpr) {
		this.conditionExpr = conditionExpr;
	}

	public Evalor gen() {
		return gen(conditionExpr);
	}

	private static Evalor gen(SQLExpr expr) {
		if (expr instanceof SQLBinaryOpExpr) {
			SQLBinaryOpExpr be = (SQLBinaryOpExpr) expr;
			if (be.getOperator() == SQLBinaryOperator.BooleanAnd || be.getOperator() == SQLBinaryOperator.BooleanOr) {
				List<Evalor> items = new ArrayList<>(2);
				items.add(gen(be.getLeft()));
				items.add(gen(be.getRight()));
				return logic(be.getOperator() == SQLBinaryOperator.BooleanAnd, items);
			}
		} else if (expr instanceof SQLBinaryOpExprGroup) {
			SQLBinaryOpExprGroup g = (SQLBinaryOpExprGroup) expr;
			List<Evalor> items = new ArrayList<>(g.getItems().size());
			for (SQLExpr item : g.getItems()) {
				items.add(gen(item));
			}
			return logic(g.getOperator() == SQLBinaryOperator.BooleanAnd, items);
		} else if (expr instanceof SQLNotExpr
				|| (expr instanceof SQLUnaryExpr && ((SQLUnaryExpr) expr).getOperator() == SQLUnaryOperator.Not)) {
			// A NOT subtree is not compiled further and is false in both modes.
			return pe -> false;
		}
		// Also reached by binary expressions other than AND/OR, such as comparisons.
		return pe -> pe.effective(expr);
	}

	private static Evalor logic(boolean and, List<Evalor> items) {
		return pe -> {
			// 否定求值时 AND/OR 角色互换
			boolean all = and != pe.antiNoEffective();
			for (Evalor e : items) {
				boolean v = e.eval(pe);
				if (all && !v) {
					return false;
				}
				if (!all && v) {
					return true;
				}
			}
			// No item decided early, so all-mode returns true and any-mode returns false; an empty
			// item list ends the same way.
			return all;
		};
	}
}
