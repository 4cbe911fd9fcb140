/*
 * Checks that DLockImpl.lock and unlock on one key give mutual exclusion among threads in one
 * process: eight threads each add 5000 to a plain, unsynchronised counter.
 */
package kd.bos.xdb.dlock;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DLockImplTest {

	private int counter;

	@Test
	public void localLockSerialisesOneKey() throws Exception {
		List<Thread> threads = new ArrayList<>();
		for (int t = 0; t < 8; t++) {
			threads.add(new Thread(() -> {
				for (int i = 0; i < 5000; i++) {
					DLockImpl.lock("t_x_key");
					try {
						int v = counter;
						// Yielding between the read and the write widens the window for lost
						// updates, so only a working lock reaches 8 × 5000 = 40000.
						Thread.yield();
						counter = v + 1;
					} finally {
						DLockImpl.unlock("t_x_key");
					}
				}
			}));
		}
		threads.forEach(Thread::start);
		for (Thread t : threads) {
			t.join();
		}
		assertEquals(40000, counter);
	}
}
