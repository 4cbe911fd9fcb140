/*
 * Shards by calendar day, taking the eight leading digits of the first value as the index.
 */
package kd.bos.xdb.sharding.strategy.date;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;

/**
 * 按天分表：分片序号为日期的 yyyyMMdd，如 2024-01-05 的行进入 t$20240105。
 * 值为Date，或以 yyyy?MM?dd 开头的文本。
 */
public class DateDayStrategy extends AbstractShardingStrategy {

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		Object v = values[0];
		String day;
		if (v instanceof Date) {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
			day = new SimpleDateFormat("yyyyMMdd").format((Date) v);
		} else {
			// Non-digits are stripped, so '2024-01-05 10:30' becomes '202401051030' and its first
			// eight digits give 20240105; fewer than eight digits throws.
			day = String.valueOf(v).replaceAll("[^0-9]", "");
			if (day.length() < 8) {
				throw new IllegalArgumentException("DateDayStrategy date value error: " + v);
			}
			day = day.substring(0, 8);
		}
		return new long[] { Long.parseLong(day) };
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return FilterTypeUtil.isExplicit(filterType);
	}
}
