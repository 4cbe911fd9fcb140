package kd.bos.xdb.dlock;

/**
 * A lock keyed by name, shared by every node of the cluster. The caller may hand one in through
 * XDBConfig.setupDLock; without one, DLockImpl locks inside this JVM only.
 */
public interface DLock {

	/**
	 * Blocks until the lock of key is held by the current thread.
	 */
	void lock(String key);

	void unlock(String key);
}
