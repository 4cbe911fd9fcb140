/*
 * Ordered list of collected condition expressions, one per WHERE or ON clause; getExprList returns
 * the live list.
 */
package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;

import java.util.ArrayList;
import java.util.List;

/**
 * 语句的条件表达式（WHERE、ON 等），彼此之间为 AND 关系
 */
public class ConditionExprList {

	private final List<SQLExpr> exprList = new ArrayList<>(4);

	public void add(SQLExpr expr) {
		exprList.add(expr);
	}

	public List<SQLExpr> getExprList() {
		return exprList;
	}

	@Override
	public String toString() {
		return exprList.toString();
	}
}
