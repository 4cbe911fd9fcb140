/*
 * Walks the value expression of one UPDATE SET item and turns it into an UpdateItemValue holding
 * its SQL text, the number of ? it uses and the values bound to them. A single cursor over the
 * parameter array is kept across calls. So visitUpdateItemValue must be called for the SET items
 * in the same order their ? appear in the parameters.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLTextLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.visitor.XDBASTVisitorAdapter;

/**
 * 依次描述 UPDATE 各 SET 项的值部分；在参数上保持一个 ? 游标，每次调用消耗该项的 ?。
 */
public class UpdateItemRefVisitor extends XDBASTVisitorAdapter {

	private final Object[] params;
	/**
	 * Index of the next unread parameter. It is never reset, which is what lets successive SET
	 * items consume consecutive parameters.
	 */
	private int cursor;
	/**
	 * Non-null only while visitUpdateItemValue runs, so visit ignores any ? reached outside such a
	 * call.
	 */
	private List<Object> current;

	public UpdateItemRefVisitor(Object[] params) {
		this.params = params;
	}

	public UpdateItemValue visitUpdateItemValue(SQLExpr value) {
		current = new ArrayList<>(2);
		value.accept(this);
		List<Object> refs = current;
		current = null;
		int n = refs.size();
		String expr = value.toString();
		// A bare placeholder such as "a = ?" with params [5] gives SINGLE with value 5. "a = a +
		// ?" has one ? but is not a bare reference, so it falls through to MULTI with Object[]{5}.
		if (value instanceof SQLVariantRefExpr && n == 1) {
			return new UpdateItemValue(expr, UpdateItemValue.ValueType.SINGLE, refs.get(0), true, 1);
		}
		if (n > 0) {
			return new UpdateItemValue(expr, UpdateItemValue.ValueType.MULTI, refs.toArray(), false, n);
		}
		// With no ?, only number and text literals keep a value; an expression such as "a = b"
		// gives NONE with a null value.
		Object constant = value instanceof SQLNumericLiteralExpr ? ((SQLNumericLiteralExpr) value).getNumber()
				: value instanceof SQLTextLiteralExpr ? ((SQLTextLiteralExpr) value).getText() : null;
		return new UpdateItemValue(expr, UpdateItemValue.ValueType.NONE, constant, false, 0);
	}

	@Override
	public boolean visit(SQLVariantRefExpr x) {
		if (current != null && "?".equals(x.getName())) {
			// A null or too-short parameter array yields null here, but the cursor still advances
			// so later items keep their alignment.
			current.add(params != null && cursor < params.length ? params[cursor] : null);
			cursor++;
		}
		return true;
	}
}
