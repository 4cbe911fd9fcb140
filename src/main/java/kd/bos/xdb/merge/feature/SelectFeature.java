/*
 * Mutable record of the merge-relevant facts of one SELECT, filled through package-private setters
 * while the statement is analysed and read back when shard results are merged. The select list is
 * held by reference and grows in place through addSQLSelectItem, with appendedCount telling
 * readers how many trailing columns are hidden; OrderByInfo positions computed before such appends
 * must be recomputed against the same list. Limit values stay at offset 0 and rowCount -1 until
 * setLimit is called. having and pagedOnMerge can only be switched on, while distinct and
 * aggregate are set to a given value.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条 SELECT 中与分片结果合并相关的特征：查询列、排序、分组、去重、聚合、分页。
 * 分片引擎改写 SQL 时(追加排序列、distinct 转 group by)同步修改本对象。
 */
public class SelectFeature {
	/**
	 * The list object passed in by the caller; additions made here are seen by any other holder of
	 * it.
	 */
	private final List<SQLSelectItem> selectItems;
	private int appendedCount;
	private boolean distinct;
	private final List<Aggregate> aggregates = new ArrayList<>();
	private boolean aggregate;
	private OrderByInfo orderByInfo;
	private OrderByInfo originalOrderByInfo;
	private GroupByInfo groupByInfo;
	private boolean groupbyAndOrderbySame;
	private boolean limit;
	private long offset;
	private long rowCount = -1;
	private boolean limitByParameter;
	private boolean having;
	private boolean pagedOnMerge;

	SelectFeature(List<SQLSelectItem> selectItems) {
		this.selectItems = selectItems;
	}

	public boolean hasLimit() {
		return limit;
	}

	public boolean hasOrderBy() {
		// An OrderByInfo with no items counts as no ORDER BY, so callers need not check both null
		// and empty.
		return orderByInfo != null && !orderByInfo.getOrderByItems().isEmpty();
	}

	public boolean hasGroupBy() {
		return groupByInfo != null && !groupByInfo.getGroupByItems().isEmpty();
	}

	public boolean hasDistinct() {
		return distinct;
	}

	public boolean hasAggregate() {
		return aggregate;
	}

	public OrderByInfo getOrderByInfo() {
		return orderByInfo;
	}

	public void setOrderByInfo(OrderByInfo orderByInfo) {
		this.orderByInfo = orderByInfo;
	}

	/**
	 * 分组查询时用户原本的排序(与分组字段不同)；分片上按分组字段排序，合并分组后再按它排序。
	 */
	public OrderByInfo getOriginalOrderByInfo() {
		return originalOrderByInfo;
	}

	public void setOriginalOrderByInfo(OrderByInfo originalOrderByInfo) {
		this.originalOrderByInfo = originalOrderByInfo;
	}

	public GroupByInfo getGroupByInfo() {
		return groupByInfo;
	}

	public void setGroupByInfo(GroupByInfo groupByInfo) {
		this.groupByInfo = groupByInfo;
	}

	public void setGroupbyAndOrderbySame() {
		this.groupbyAndOrderbySame = true;
	}

	public List<SQLSelectItem> getSelectItems() {
		return selectItems;
	}

	/**
	 * 追加一个合并用的隐藏列(排序字段、AVG 的 SUM/COUNT)，它不返回给调用者。
	 */
	public void addSQLSelectItem(SQLSelectItem item) {
		// Hidden columns always go to the end, so the first size minus appendedCount columns are
		// the visible ones; e.g. 3 user columns plus 2 appended gives 5 items and appendedCount 2.
		selectItems.add(item);
		appendedCount++;
	}

	/**
	 * 追加在查询列末尾的隐藏列个数。
	 */
	public int getAppendedCount() {
		return appendedCount;
	}

	public void resetDistinct() {
		// Only clears the flag; the select list and group by info are left as they are.
		this.distinct = false;
	}

	void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	void setAggregate(boolean aggregate) {
		this.aggregate = aggregate;
	}

	/**
	 * 可在合并时重新计算的聚合列(COUNT/SUM/MIN/MAX/AVG，含聚合的表达式为 EXPR)。
	 */
	public List<Aggregate> getAggregates() {
		return aggregates;
	}

	/**
	 * HAVING 在分片上恒为真，合并分组后按 MergeFeatureVisitor.havingCondition 过滤。
	 */
	public boolean hasHaving() {
		return having;
	}

	void setHaving() {
		this.having = true;
	}

	/**
	 * 分片上不能分页(分页的常量与 ? 混用，分片 SQL 改为 LIMIT ?；或 COUNT(DISTINCT) 使分片按值再分组)：
	 * 即使只有一个分片，也从第0行取 offset+rowCount 行，合并时分页。
	 */
	public boolean isPagedOnMerge() {
		return pagedOnMerge;
	}

	void setPagedOnMerge() {
		this.pagedOnMerge = true;
	}

	void setLimit(long offset, long rowCount, boolean byParameter) {
		// hasLimit reports true from here on whatever offset and rowCount are passed.
		this.limit = true;
		this.offset = offset;
		this.rowCount = rowCount;
		this.limitByParameter = byParameter;
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * 合并后最多返回的行数，-1 表示不限。
	 */
	public long getRowCount() {
		return rowCount;
	}

	/**
	 * 分页值是参数(?)，合并时从语句参数中取。
	 */
	public boolean isLimitByParameter() {
		return limitByParameter;
	}

	public static class Aggregate {
		private final int index;
		private final String kind;
		/**
		 * -1 marks an index that does not apply; these package fields are filled in after
		 * construction, so a fresh Aggregate reports -1 and a distinct count of 0 until then.
		 */
		int sumIndex = -1;
		int countIndex = -1;
		int distinctIndex = -1;
		int distinctCount;

		Aggregate(int index, String kind) {
			this.index = index;
			this.kind = kind;
		}

		public int getIndex() {
			return index;
		}

		/**
		 * COUNT、SUM、MIN、MAX、AVG 或 EXPR。
		 */
		public String getKind() {
			return kind;
		}

		/**
		 * AVG 的隐藏 SUM 列序号。
		 */
		public int getSumIndex() {
			return sumIndex;
		}

		/**
		 * AVG 的隐藏 COUNT 列序号。
		 */
		public int getCountIndex() {
			return countIndex;
		}

		/**
		 * COUNT、SUM(DISTINCT ...) 的第一个隐藏参数列的序号，其他为 -1。
		 */
		public int getDistinctIndex() {
			return distinctIndex;
		}

		/**
		 * COUNT、SUM(DISTINCT ...) 的隐藏参数列数。
		 */
		public int getDistinctCount() {
			return distinctCount;
		}
	}
}
