/*
 * Spreads a table over mod sharding tables numbered 0 to mod-1. A lookup sums the filter values as
 * dates, each truncated to the precision of the date pattern, and takes the absolute sum modulo
 * mod. The constructor requires mod of at least 2, and onInitConfig derives the table names from
 * the configured table.
 */
package kd.bos.xdb.sharding.strategy.hash;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.DateUtil;

/**
 * 通过日期分表, 输入的是date类型
 *
 */
public class DateModStrategy extends AbstractShardingStrategy {

	private final int mod;
	
	private final String dateFormatPattern;
	
	private String[] shardingTables;
	
	public DateModStrategy(String dateFormatPattern, int mod) {

		if (mod <= 1) {
			throw new IllegalArgumentException("mod value incorrect(<=1): " + mod);
		}
		this.mod = mod;
		this.dateFormatPattern = dateFormatPattern;
	}

	@Override
	protected void onInitConfig() {
		String originalTable = config.getTable();
		shardingTables = new String[mod];
		TableName tn = TableName.of(originalTable);
		for (int i = 0; i < mod; i++) {
			shardingTables[i] =  tn.getShardingTable(i);
		}
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		try {
			return XDBConfig.getTableManager().getShardingTable(config.getTable());
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
	
	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {

		long valueForMod = 0;
		SimpleDateFormat sdf = DateUtil.getDateFormat(dateFormatPattern);
        for (int i = 0; i < values.length; i++) {
        	try{
        		// A value that is not a Date, or that cannot be formatted, adds 1 instead of
        		// failing the lookup.
        		valueForMod += date2Long((Date) values[i], sdf);
        	} catch (Exception e) {
        		valueForMod += 1;
        	}
		}		
		// For example, a sum of 10 with mod 4 gives table index 2.
		return new long[] { Math.abs(valueForMod) % mod };
	}

	protected long date2Long(Date date, SimpleDateFormat sdf) throws Exception {
		// Formatting and then parsing drops any field the pattern does not show. With pattern
		// yyyy-MM, every day of a month maps to that month's first instant in the formatter's time
		// zone.
		return sdf.parse(sdf.format(date)).getTime();
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return FilterTypeUtil.isExplicit(filterType);
	}
}
