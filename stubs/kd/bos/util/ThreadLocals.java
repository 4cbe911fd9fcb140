// Stand-in for the maker's utility module (kd.bos.util): ThreadLocals the platform tracks, so that
// release() clears all of them on the current thread (end of a request, after a broadcast).
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadLocals {
	private static final List<ThreadLocal<?>> all = new CopyOnWriteArrayList<>();

	public static <T> ThreadLocal<T> create() {
		ThreadLocal<T> th = new ThreadLocal<>();
		all.add(th);
		return th;
	}

	public static void release() {
		for (ThreadLocal<?> th : all)
			th.remove();
	}
}
