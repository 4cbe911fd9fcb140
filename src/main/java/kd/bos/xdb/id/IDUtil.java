package kd.bos.xdb.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique ids for the library's rows and generated names. Without an IDGenner, ids come from this
 * JVM: the current time in milliseconds shifted left 12 bits, counting up within a millisecond.
 */
public final class IDUtil {

	private static volatile IDGenner genner;

	private static final AtomicLong last = new AtomicLong();

	public static void setIDGenner(IDGenner genner) {
		IDUtil.genner = genner;
	}

	public static long id() {
		IDGenner g = genner;
		if (g != null) {
			return g.genLongId();
		}
		return last.updateAndGet(v -> Math.max(v + 1, System.currentTimeMillis() << 12));
	}

	/**
	 * id() in base 36: lower-case letters and digits, at most 13 characters, so it fits in a table
	 * or index name.
	 */
	public static String stringId() {
		return Long.toString(id(), 36);
	}
}
