package kd.bos.xdb.temptable.pk;

import kd.bos.util.ThreadLocals;

/**
 * While open on a thread, primary-key lists longer than the threshold go through a temporary
 * table. Hints nest: close restores the enclosing one, so close them in reverse order.
 */
public final class PKTempTableHint implements AutoCloseable {

	private static final ThreadLocal<PKTempTableHint> th = ThreadLocals.create();

	private final int threshold;

	private final PKTempTableHint parent;

	private PKTempTableHint(int threshold) {
		this.threshold = threshold;
		this.parent = th.get();
		th.set(this);
	}

	public static PKTempTableHint get() {
		return th.get();
	}

	public static PKTempTableHint threshold(int threshold) {
		return new PKTempTableHint(threshold);
	}

	public int getThreshold() {
		return threshold;
	}

	@Override
	public void close() {
		th.set(parent);
	}
}
