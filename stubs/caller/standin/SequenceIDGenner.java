// Stand-in for the caller's id service (not part of this library): unique, growing ids within
// this JVM, from the current time in milliseconds times 1000 plus a counter.
package caller.standin;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.xdb.id.IDGenner;

public class SequenceIDGenner implements IDGenner {

	private final AtomicLong last = new AtomicLong();

	@Override
	public long genLongId() {
		long now = System.currentTimeMillis() * 1000;
		return last.updateAndGet(prev -> Math.max(prev + 1, now));
	}
}
