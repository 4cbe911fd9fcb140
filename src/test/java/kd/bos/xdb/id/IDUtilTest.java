/*
 * Checks that IDUtil yields no duplicate identifiers when no generator is installed. Four threads
 * put 80,000 values into one concurrent set, and the test compares the set's size.
 */
package kd.bos.xdb.id;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class IDUtilTest {

	@Test
	public void idsWithoutGennerAreUniqueAcrossThreads() throws Exception {
		// Reads the static genner field by reflection so that the generator in place can be
		// restored after the test clears it.
		Field genner = IDUtil.class.getDeclaredField("genner");
		genner.setAccessible(true);
		Object saved = genner.get(null);
		IDUtil.setIDGenner(null);
		Set<String> ids = ConcurrentHashMap.newKeySet();
		List<Thread> threads = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			threads.add(new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					// Even iterations render id() in base 36, so both id forms share one string
					// set.
					ids.add(i % 2 == 0 ? Long.toString(IDUtil.id(), 36) : IDUtil.stringId());
				}
			}));
		}
		try {
			threads.forEach(Thread::start);
			for (Thread t : threads) {
				t.join();
			}
		} finally {
			// later tests in this JVM keep the generator the caller set up
			IDUtil.setIDGenner((IDGenner) saved);
		}
		// 4 threads × 20000 iterations = 80000; any duplicate makes the set smaller.
		assertEquals(80000, ids.size());
	}
}
