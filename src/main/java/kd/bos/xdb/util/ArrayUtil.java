/*
 * Array helpers: log text for parameters, splitting into fixed-size chunks, and unboxing a Long
 * collection into a long array.
 */
package kd.bos.xdb.util;

import java.util.Arrays;
import java.util.Collection;

public class ArrayUtil {
	public static final long[] EMPTY_INDEXIES = new long[0];

	/**
	 * 参数日志文本，嵌套数组(如批量的行)逐个输出元素。
	 */
	public static String toParameterString(Object[] values) {
		return Arrays.deepToString(values);
	}

	/**
	 * 按chunkSize切分数组，最后一段可能不足chunkSize。
	 */
	public static Object[][] split(Object[] array, int chunkSize) {
		// The chunk count is found by ceiling division, so 10 elements with chunkSize 3 give 4
		// chunks, the last holding one element; a chunkSize of zero throws ArithmeticException.
		Object[][] ret = new Object[(array.length + chunkSize - 1) / chunkSize][];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = Arrays.copyOfRange(array, i * chunkSize, Math.min(array.length, (i + 1) * chunkSize));
		}
		return ret;
	}

	public static long[] toArray(Collection<Long> values) {
		long[] ret = new long[values.size()];
		int i = 0;
		for (Long v : values) {
			// A null element throws NullPointerException on unboxing.
			ret[i++] = v;
		}
		return ret;
	}
}
