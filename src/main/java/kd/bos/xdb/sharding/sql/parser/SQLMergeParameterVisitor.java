/*
 * Replaces every IN list of two or more ? with a single ? through the base class. The consumed
 * parameters become one Object[] element in getSQLInfo's array. Lists holding a literal, or only
 * one item, are left unchanged.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.expr.SQLInListExpr;

/**
 * 把 in (?,?,?) 合并为 in (?)，参数合并为一个 Object[]，使每个 IN 条件只占一个参数位置
 * （ConditionVisitor 依赖于此）；执行前由 ExplanSQLVariantVisitor 再展开。
 */
public class SQLMergeParameterVisitor extends ParameterRewriteVisitor {

	public SQLMergeParameterVisitor(Object[] params) {
		super(params);
	}

	/**
	 * Requires at least two items, all of them ?. The same test is applied when
	 * SQLExtractParameterVisitor decides which lists to record for merging.
	 */
	static boolean isMergeable(SQLInListExpr x) {
		if (x.getTargetList().size() < 2) {
			return false;
		}
		for (Object item : x.getTargetList()) {
			if (!SQLExtractParameterVisitor.isVarRef(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean visit(SQLInListExpr x) {
		if (isMergeable(x)) {
			mergeInList(x);
		}
		return true;
	}
}
