/*
 * Helpers on FilterType: which types give exact values, and arrays of eq types, for example
 * getEqFilterTypes(2) returning {eq, eq}.
 */
package kd.bos.xdb.sharding.strategy;

import java.util.Arrays;

import kd.bos.xdb.sharding.sql.FilterType;

public final class FilterTypeUtil {

	/**
	 * 给出确定值的过滤类型：等于、in
	 */
	public static boolean isExplicit(FilterType filterType) {
		return filterType == FilterType.eq || filterType == FilterType.in_range;
	}

	public static FilterType[] getEqFilterTypes(int n) {
		FilterType[] ret = new FilterType[n];
		Arrays.fill(ret, FilterType.eq);
		return ret;
	}
}
