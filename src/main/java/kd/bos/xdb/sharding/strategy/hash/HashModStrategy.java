/*
 * Chooses one of mod sharding tables from the hash of the filter values modulo mod. Date values
 * can first be truncated to a pattern, and a fixed table of values can map straight to indexes.
 * Besides the int constructors, a parameter map supplies "pattern", "mod" (default 5), "mod.extra"
 * and "mod.extra.delims". shardingIndex checks the fixed table first, only for a single value, and
 * otherwise hashes.
 */
package kd.bos.xdb.sharding.strategy.hash;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.DateUtil;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * 输入的Object值和date格式相联
 */
public class HashModStrategy extends AbstractShardingStrategy {

	/**
	 * The three delimiters, in order, separate values within a group, the value list from its
	 * index, and one group from the next.
	 */
	private static final String default_extra_delims = "|:;";
	private static final String parameter_extra_delims = "mod.extra.delims";
	private static final String parameter_extra = "mod.extra";

	private final int mod;
	private final boolean hasExtra;
	private final Map<String, Integer> extraMap = new HashMap<>(0);

	private final String dateFormatPattern;

	private String[] shardingTables;
	
	public HashModStrategy(int mod) {
		this(mod, null);
	}

	public HashModStrategy(int mod, String dateFormatPattern) {

		if (mod <= 1) {
			throw new IllegalArgumentException(
					BosRes.get("bos-xdb", "ModHashStrategy_0", "Hash mod必须>1."));
		}
		this.mod = mod;
		this.dateFormatPattern = dateFormatPattern;
		this.hasExtra = false;
	}

	public HashModStrategy(Map<String, String> paramMap) {
		// Without a pattern, dates hash by their time as with HashModStrategy(int).
		String patternStr = paramMap.get("pattern");
		dateFormatPattern = patternStr;
		String delims = paramMap.get(parameter_extra_delims);
		if (delims != null) {
			delims = delims.trim();
			if (delims.length() != 3) {
				throw new IllegalArgumentException("HashModStrategy " + parameter_extra_delims + " should be 3 special char.");
			}
		} else {
			delims = default_extra_delims;
		}
		String extra = paramMap.get(parameter_extra);
		if (extra != null) {
			// Each delimiter is escaped for the regex so that characters like | match literally.
			// With the defaults, "a|b:0;c:1" maps a and b to 0 and c to 1.
			String groupDelimRegex = "\\" + delims.charAt(2);
			for (String seg : extra.split(groupDelimRegex)) {
				// lastIndexOf lets values contain the middle delimiter, because only its final
				// occurrence separates the index.
				int p = seg.lastIndexOf(delims.charAt(1));
				if (p == -1) {
					throw new IllegalArgumentException("HashModStrategy mod.extra format error: " + extra);
				}
				String vs = seg.substring(0, p);
				String index = seg.substring(p + 1).trim();
				// The index must be plain decimal digits, so a sign or decimal point is rejected.
				if (!index.matches("\\d+")) {
					throw new IllegalArgumentException("HashModStrategy mod.extra format error: " + extra);
				}
				int i = Integer.parseInt(index);

				for (String v : vs.split("\\" + delims.charAt(0))) {
					// Values are trimmed, and a value listed again keeps its last index.
					extraMap.put(v.trim(), i);
				}
			}
		}
		hasExtra = !extraMap.isEmpty();

		String modStr = paramMap.getOrDefault("mod", "5");
		mod = Integer.parseInt(modStr);

		// A mod of 1 is accepted only when fixed values exist to route by.
		if (mod <= 0 || (mod == 1 && !hasExtra)) {
			throw new IllegalArgumentException(
					BosRes.get("bos-xdb", "ModHashStrategy_0", "Hash mod必须>1."));
		}
	}

	@Override
	protected void onInitConfig() {
		String originalTable = config.getTable();
		// One table per remainder, 0 to mod-1.
		shardingTables = new String[mod];
		TableName tn = TableName.of(originalTable);
		for (int i = 0; i < mod; i++) {
			shardingTables[i] = tn.getShardingTable(i);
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

		if (values.length == 1 && hasExtra) {
			// Matching uses String.valueOf, so the number 7 matches the key "7".
			Integer i = extraMap.get(String.valueOf(values[0]));
			if (i != null) {
				return new long[] { i };
			}
		}
		if (dateFormatPattern != null) {
			Object[] newValues = new Object[values.length];
			// i is declared outside the loop so that the error can name the value that failed.
			int i = 0;
			SimpleDateFormat sdf = DateUtil.getDateFormat(dateFormatPattern);
			try {
				for (; i < values.length; i++) {
					if (values[i] instanceof Date) {
						String s = sdf.format((Date) values[i]);
						// Truncates the date to the pattern's precision, so all dates in one
						// pattern period share a hash.
						newValues[i] = sdf.parse(s).getTime();
					} else {
						// Non-Date values are hashed unchanged.
						newValues[i] = values[i];
					}
				}
			} catch (ParseException e) {
				throw ExceptionUtil.wrap("Date format error: " + values[i], e);
			}
			return new long[] { HashCodeUtil.getHashCode(newValues) % mod };
		}

		return new long[] { HashCodeUtil.getHashCode(values) % mod };
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return FilterTypeUtil.isExplicit(filterType);
	}
}
