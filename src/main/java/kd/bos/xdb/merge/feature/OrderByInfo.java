/*
 * Turns parsed ORDER BY items into OrderByItem records holding the lowercased expression text, the
 * direction and an optional nulls order, then resolves each item to a zero-based position in the
 * select list so rows can be compared by column. Positions are stored, not recomputed, so
 * resetSelectItemsAddOrderBy must run again whenever the select list changes after construction.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;

import java.util.ArrayList;
import java.util.List;

/**
 * ORDER BY 项及其在查询列中的位置，合并排序用。
 */
public class OrderByInfo {
	private final List<OrderByItem> orderByItems = new ArrayList<>();

	public OrderByInfo(List<SQLSelectOrderByItem> items, List<SQLSelectItem> selectItems) {
		for (SQLSelectOrderByItem item : items) {
			SQLSelectOrderByItem.NullsOrderType nt = item.getNullsOrderType();
			// Anything but DESC counts as ascending, so an item without a direction sorts
			// ascending; a missing nulls order stays null instead of defaulting to first or last.
			orderByItems.add(new OrderByItem(item.getExpr(), item.getType() != SQLOrderingSpecification.DESC,
					nt == null ? null : nt == SQLSelectOrderByItem.NullsOrderType.NullsFirst));
		}
		resetSelectItemsAddOrderBy(selectItems);
	}

	public List<OrderByItem> getOrderByItems() {
		return orderByItems;
	}

	/**
	 * 查询列追加了排序字段后，重新定位各排序项的列序号。
	 */
	public void resetSelectItemsAddOrderBy(List<SQLSelectItem> selectItems) {
		for (OrderByItem item : orderByItems) {
			item.index = indexOf(item.expr, item.field, selectItems);
		}
	}

	/**
	 * 表达式在查询列中的序号(0起)，依次按列序号常量、别名、表达式文本、不带前缀的列名匹配；找不到返回-1。
	 */
	public static int indexOf(SQLExpr expr, String field, List<SQLSelectItem> selectItems) {
		// A positional reference such as ORDER BY 2 maps to index 1 without checking the list
		// size; ORDER BY 0 yields -1, the same as not found.
		if (expr instanceof SQLIntegerExpr) {
			return ((SQLIntegerExpr) expr).getNumber().intValue() - 1;
		}
		String name = unquote(field);
		// Aliases are tried before expression text: for SELECT a AS b, b AS a ... ORDER BY a, this
		// loop returns 1, the column aliased a, not column 0.
		for (int i = 0; i < selectItems.size(); i++) {
			String alias = selectItems.get(i).getAlias();
			if (alias != null && unquote(alias).equals(name)) {
				return i;
			}
		}
		for (int i = 0; i < selectItems.size(); i++) {
			// field is already lowercase, so this matches expression text ignoring case only;
			// quotes are not stripped in this pass.
			if (selectItems.get(i).getExpr().toString().toLowerCase().equals(field)) {
				return i;
			}
		}
		String simple = simpleName(field);
		for (int i = 0; i < selectItems.size(); i++) {
			SQLSelectItem item = selectItems.get(i);
			// Only unaliased columns are tried, so ORDER BY t.fname matches a bare FName or
			// x."FNAME" but not a column renamed by an alias.
			if (item.getAlias() == null && simpleName(item.getExpr().toString()).equals(simple)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 去掉表前缀和引号的小写列名，如 t."FName" -> fname。
	 */
	public static String simpleName(String name) {
		int p = name.lastIndexOf('.');
		return unquote(p < 0 ? name : name.substring(p + 1));
	}

	private static String unquote(String s) {
		// Removes every backtick, double quote and square bracket anywhere in the string, not only
		// at the ends, then trims and lowercases.
		return s.replace("`", "").replace("\"", "").replace("[", "").replace("]", "").trim().toLowerCase();
	}

	public static class OrderByItem {
		private final SQLExpr expr;
		private final String field;
		private final boolean asc;
		private final Boolean nullsFirst;
		/**
		 * Not final: rewritten by resetSelectItemsAddOrderBy each time positions are recomputed.
		 */
		private int index;

		OrderByItem(SQLExpr expr, boolean asc, Boolean nullsFirst) {
			this.expr = expr;
			this.field = expr.toString().toLowerCase();
			this.asc = asc;
			this.nullsFirst = nullsFirst;
		}

		public SQLExpr getExpr() {
			return expr;
		}

		public String getField() {
			return field;
		}

		public boolean isAsc() {
			return asc;
		}

		/**
		 * 显式的 NULLS FIRST/LAST，未指定为 null(按数据库默认)。
		 */
		public Boolean getNullsFirst() {
			return nullsFirst;
		}

		/**
		 * 在查询列中的序号(0起)，-1 表示未在查询列中找到。
		 */
		public int getIndex() {
			return index;
		}
	}
}
