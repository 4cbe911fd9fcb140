package kd.bos.xdb.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock the library's own lock classes use: the DLock handed in, else a lock inside this JVM.
 */
public final class DLockImpl {

	private static volatile DLock dlock;

	private static final Map<String, ReentrantLock> localLocks = new ConcurrentHashMap<>();

	public static void setupDLock(DLock dlock) {
		DLockImpl.dlock = dlock;
	}

	public static void lock(String key) {
		DLock d = dlock;
		if (d != null) {
			d.lock(key);
		} else {
			localLocks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
		}
	}

	public static void unlock(String key) {
		DLock d = dlock;
		if (d != null) {
			d.unlock(key);
		} else {
			ReentrantLock lock = localLocks.get(key);
			if (lock != null && lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}
}
