/*
 * Rewrites a statement tree in place and rebuilds its parameter array in the order the traversal
 * reaches each ?. Subclasses call replaceWithConst or mergeInList from a node's visit method, so
 * the new ? is reached later in the same traversal. When it is reached, visit(SQLVariantRefExpr)
 * emits the recorded constant, an Object[] of consumed originals, or the next original parameter.
 * getSQLInfo is meant to be called after the traversal; it prints the root node and returns the
 * rebuilt or original parameters.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.visitor.XDBASTVisitorAdapter;

/**
 * 参数改写的公共部分：按遍历顺序（即 ? 的书写顺序）重建参数数组。
 * 子类把节点替换为新的 ?，并登记它的值（提取的常量）或它合并的原参数个数。
 */
abstract class ParameterRewriteVisitor extends XDBASTVisitorAdapter {

	private final Object[] originalParams;
	private final Object[] params;
	private final List<Object> newParams;
	/**
	 * Keyed by node identity, because every new "?" node looks alike and only the exact inserted
	 * instances may be matched.
	 */
	private final Map<SQLVariantRefExpr, Object> constRefs = new IdentityHashMap<>();
	private final Map<SQLVariantRefExpr, Integer> mergeRefs = new IdentityHashMap<>();
	/**
	 * Index of the next unread original parameter.
	 */
	private int paramIndex;
	/**
	 * Counts both extracted constants and merged IN lists; any non-zero value makes getSQLInfo
	 * return the rebuilt array.
	 */
	private int newParameterCount;
	private SQLObject root;

	ParameterRewriteVisitor(Object[] params) {
		this.originalParams = params;
		// A null array is treated as empty for reading, while originalParams keeps the null so an
		// unrewritten statement returns exactly what it was given.
		this.params = params == null ? new Object[0] : params;
		this.newParams = new ArrayList<>(this.params.length + 4);
	}

	@Override
	public void preVisit(SQLObject x) {
		// The first node seen is the one accept was called on. It becomes the root printed by
		// getSQLInfo, and onRoot runs once before any other visit.
		if (root == null) {
			root = x;
			onRoot(x);
		}
	}

	void onRoot(SQLObject root) {
	}

	/**
	 * 提取的常量到达新参数数组的 pos 位置
	 */
	void onConst(int pos, Object value) {
	}

	/**
	 * 以新 ? 替换常量，值为 value
	 */
	final void replaceWithConst(SQLExpr literal, Object value) {
		SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
		// A new parameter is counted only when the replacement succeeded; otherwise the literal
		// stays in the SQL and no value is recorded.
		if (SQLUtils.replaceInParent(literal, ref)) {
			constRefs.put(ref, value);
			newParameterCount++;
		}
	}

	/**
	 * IN 列表中的 count 个 ? 合并为一个，值为这些参数组成的 Object[]
	 */
	final void mergeInList(SQLInListExpr in) {
		SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
		// The parent is set by hand because the node is added directly to the target list.
		ref.setParent(in);
		// The list's item count is how many original parameters the merged ? will consume.
		int count = in.getTargetList().size();
		in.getTargetList().clear();
		in.getTargetList().add(ref);
		mergeRefs.put(ref, count);
		newParameterCount++;
	}

	/**
	 * 下一个 ? 在新参数数组中的位置
	 */
	final int newPosition() {
		return newParams.size();
	}

	@Override
	public boolean visit(SQLVariantRefExpr x) {
		if (!"?".equals(x.getName())) {
			return true;
		}
		// A constant takes a new slot without consuming an original parameter, so later originals
		// shift right by one.
		if (constRefs.containsKey(x)) {
			onConst(newParams.size(), constRefs.get(x));
			newParams.add(constRefs.get(x));
		} else if (mergeRefs.containsKey(x)) {
			int count = mergeRefs.get(x);
			Object[] vs = new Object[count];
			for (int i = 0; i < count; i++) {
				// Missing originals become null elements, so the Object[] always has the recorded
				// count.
				vs[i] = paramIndex < params.length ? params[paramIndex++] : null;
			}
			newParams.add(vs);
		} else if (paramIndex < params.length) {
			newParams.add(params[paramIndex++]);
		}
		return true;
	}

	public int getExtractNewParameterCount() {
		return newParameterCount;
	}

	public boolean isExtractNewParameter() {
		return newParameterCount > 0;
	}

	/**
	 * 改写后的 SQL 与参数；未改写时参数仍为原数组
	 */
	public SQLInfo getSQLInfo() {
		Object[] ps = originalParams;
		if (isExtractNewParameter()) {
			// Originals that no traversed ? consumed are appended unchanged, keeping their
			// relative order.
			while (paramIndex < params.length) {
				newParams.add(params[paramIndex++]);
			}
			ps = newParams.toArray();
		}
		return new SQLInfo(root.toString(), ps, false);
	}
}
