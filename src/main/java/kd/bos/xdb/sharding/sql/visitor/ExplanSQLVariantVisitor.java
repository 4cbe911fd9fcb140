/*
 * Works in two passes. The traversal walks every ? in order, pairs each with params by a running
 * index, and records the parent expression and value of those bound to an array or Iterable. After
 * the traversal, expand hands each recorded pair to SQLUtil.expandInOrLike. The running index and
 * the recorded lists are never reset, so one instance serves one expand call.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;

/**
 * 把绑定为数组、集合的 ? 展开为多个占位符（in (?) -> in (?,?,?)，= ? -> in (...)，like ? -> or 连接），
 * 直接修改语句；参数本身不变，执行时按元素逐个绑定。
 */
public class ExplanSQLVariantVisitor extends XDBASTVisitorAdapter {

	private final Object[] params;
	/**
	 * Counts every ? met, bound or not, so parameters must follow the ? order of the traversal.
	 */
	private int index;
	private final List<SQLExpr> exprs = new ArrayList<>();
	/**
	 * Kept index-aligned with exprs: values.get(i) is the value for exprs.get(i).
	 */
	private final List<Object> values = new ArrayList<>();

	public ExplanSQLVariantVisitor(Object[] params) {
		this.params = params;
	}

	public void expand(SQLStatement stmt) {
		// With no parameters the statement is left untouched and not traversed.
		if (params == null || params.length == 0) {
			return;
		}
		stmt.accept(this);
		// 遍历结束后再改树，避免遍历中替换节点
		for (int i = 0; i < exprs.size(); i++) {
			SQLUtil.expandInOrLike(exprs.get(i), values.get(i));
		}
	}

	@Override
	public boolean visit(SQLVariantRefExpr x) {
		if (!"?".equals(x.getName())) {
			return true;
		}
		int i = index++;
		// A ? beyond the parameter array is counted but left as is.
		if (i >= params.length) {
			return true;
		}
		Object p = params[i];
		// byte[] 等是单个值（二进制列），不展开
		if (p == null || p instanceof byte[] || p instanceof char[] || !(p instanceof Iterable || p.getClass().isArray())) {
			return true;
		}
		SQLObject parent = x.getParent();
		if (parent instanceof SQLInListExpr) {
			// Only "in (?)" with one item expands; an array bound inside "in (?, ?)" is left
			// alone.
			if (((SQLInListExpr) parent).getTargetList().size() == 1) {
				exprs.add((SQLExpr) parent);
				values.add(p);
			}
		} else if (parent instanceof SQLBinaryOpExpr) {
			exprs.add((SQLExpr) parent);
			values.add(p);
		}
		return true;
	}
}
