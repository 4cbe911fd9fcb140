/*
 * Hands out one SimpleDateFormat per thread and pattern, creating it on first request and reusing
 * it afterwards.
 */
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class DateUtil {
	// SimpleDateFormat非线程安全，按线程、按格式缓存。
	private static final ThreadLocal<Map<String, SimpleDateFormat>> formats = ThreadLocal.withInitial(HashMap::new);

	public static SimpleDateFormat getDateFormat(String pattern) {
		return formats.get().computeIfAbsent(pattern, SimpleDateFormat::new);
	}
}
