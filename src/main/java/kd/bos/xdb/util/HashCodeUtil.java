/*
 * Folds the per-value long hashes of values base 31 into one int, so the order of the values
 * changes the result.
 */
package kd.bos.xdb.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * 分片用的哈希值：不依赖JVM(整数取其值，日期取毫秒，字符串取String.hashCode)，且不为负，调用方直接 % mod。
 */
public class HashCodeUtil {

	public static int getHashCode(Object[] values) {
		long h = 0;
		for (Object v : values) {
			h = 31 * h + getHashCodeSingle(v);
		}
		// Folds the high 32 bits into the low ones, then clears the sign bit, so the result always
		// lies in 0..Integer.MAX_VALUE.
		return (int) ((h ^ (h >>> 32)) & Integer.MAX_VALUE);
	}

	public static long getHashCodeSingle(Object value) {
		long h;
		if (value == null) {
			h = 0;
		} else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte
				|| value instanceof BigInteger) {
			h = ((Number) value).longValue();
		} else if (value instanceof BigDecimal) {
			BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
			// Stripping trailing zeros makes 2.50 and 2.5 hash alike, and a whole value such as
			// 2.0 becomes scale 0 and hashes as the long 2, the same as Integer 2.
			h = d.scale() <= 0 ? d.longValue() : d.toPlainString().hashCode();
		} else if (value instanceof Date) {
			h = ((Date) value).getTime();
		} else {
			h = value.toString().hashCode();
		}
		// Clearing the sign bit keeps each value's part of the fold non-negative.
		return h & Long.MAX_VALUE;
	}
}
