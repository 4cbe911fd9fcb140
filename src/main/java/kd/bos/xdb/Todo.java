/*
 * Logs each distinct note once per process, only in dev mode; the concurrent set keeps the
 * once-only check across threads.
 */
package kd.bos.xdb;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 开发标记：开发模式下每条待办只记一次日志，其他情况无动作。
 */
public class Todo implements XDBLogable {
	private static final Set<String> noted = ConcurrentHashMap.newKeySet();

	public static void todo(String note) {
		if (XDBConfig.get().isDevMode() && noted.add(note)) {
			log.info("[XDB] TODO: " + note);
		}
	}
}
