package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.parser.ConditionInfo;

/**
 * 查找sql所有条件
 */

public final class ConditionVisitor extends SQLASTVisitorAdapter {

	private List<ConditionInfo> cis = new ArrayList<ConditionInfo>();

	/**
	 * Counts every "?" placeholder in visit order, so each ConditionInfo records the parameter
	 * position of its own placeholder.
	 */
	private int posIndex = 0;// ?位置
	
	private int invalidIndex = 0;

	public ConditionVisitor() {
	}

	@Override
	public boolean visit(SQLVariantRefExpr x) {
		if ("?".equals(x.getName())) {
			SQLObject parent = x.getParent();
			// The enclosing IN list already took the positions of its placeholders when it was
			// visited, so they add none here.
			if (parent instanceof SQLInListExpr) {
				return true;
			}
			// 表值参数占位符不作为条件
			else if (parent instanceof SQLMethodInvokeExpr
					&& (((SQLMethodInvokeExpr) parent).getMethodName().toUpperCase().equals("TABLE")
							|| ((SQLMethodInvokeExpr) parent).getMethodName().toUpperCase()
									.equals("UDT_INTTABLE")
							|| ((SQLMethodInvokeExpr) parent).getMethodName().toUpperCase()
									.equals("UDT_VARCHARTABLE"))) {
				// Table-valued parameters still use a position, so later placeholders stay
				// aligned; they are also counted as invalid.
				++posIndex;
				++invalidIndex;
				return true;
			}
			else if (parent instanceof SQLExpr) {
				cis.add(new ConditionInfo((SQLExpr) parent, posIndex++));
			} else {
				++posIndex;
				++invalidIndex;
			}
		}

		return true;
	}

	/**
	 * An IN list takes one position for each of its own "?" (one after SQLMergeParameterVisitor)
	 * and is a condition only when it has one; a list of literals takes none.
	 */
	@Override
	public boolean visit(SQLInListExpr x) {
		int n = 0;
		for (SQLExpr item : x.getTargetList()) {
			if (item instanceof SQLVariantRefExpr && "?".equals(((SQLVariantRefExpr) item).getName())) {
				n++;
			}
		}
		if (n > 0) {
			cis.add(new ConditionInfo(x, posIndex));
			posIndex += n;
		}
		return true;
	}

	public List<ConditionInfo> getConditionInfos() {
		return cis;
	}

	public int getInvalidIndex() {
		return invalidIndex;
	}

	public int getPosIndex() {
		return posIndex;
	}

	/**
	 * Lets a caller start numbering from an offset instead of 0.
	 */
	public void setPosIndex(int posIndex) {
		this.posIndex = posIndex;
	}
}
