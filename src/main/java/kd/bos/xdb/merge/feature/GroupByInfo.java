/*
 * Records each GROUP BY expression of a query in clause order, with its lowercased text and its
 * position among the select items as found by OrderByInfo.indexOf.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.util.ArrayList;
import java.util.List;

/**
 * GROUP BY 项及其在查询列中的位置，合并分组用。
 */
public class GroupByInfo {
	private final List<GroupByItem> groupByItems = new ArrayList<>();

	public GroupByInfo(SQLSelectGroupByClause groupBy, List<SQLSelectItem> selectItems) {
		for (SQLExpr expr : groupBy.getItems()) {
			// The lowercased text is both the stored field and the key passed to indexOf, so items
			// that differ only in letter case get the same key.
			String field = expr.toString().toLowerCase();
			groupByItems.add(new GroupByItem(expr, field, OrderByInfo.indexOf(expr, field, selectItems)));
		}
	}

	public List<GroupByItem> getGroupByItems() {
		return groupByItems;
	}

	public static class GroupByItem {
		private final SQLExpr expr;
		private final String field;
		private final int index;

		GroupByItem(SQLExpr expr, String field, int index) {
			this.expr = expr;
			this.field = field;
			this.index = index;
		}

		public SQLExpr getExpr() {
			return expr;
		}

		public String getField() {
			return field;
		}

		/**
		 * 在构造时查询列中的序号(0起)，-1 表示分组字段不在查询列中(之后可能被追加)。
		 */
		public int getIndex() {
			return index;
		}
	}
}
