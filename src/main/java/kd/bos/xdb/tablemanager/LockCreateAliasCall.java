/*
 * Runs a supplier while holding a distributed lock keyed by the lower-cased name.
 */
package kd.bos.xdb.tablemanager;

import java.util.Locale;
import java.util.function.Supplier;

import kd.bos.xdb.dlock.DLockImpl;

/**
 * 对名称加锁后创建别名（调用方在锁内再查一次别名），避免并发为同一名称插入多个别名。
 */
public class LockCreateAliasCall {

	public static <T> T lockAndCall(String name, Supplier<T> call) {
		// English locale keeps lower-casing independent of the default locale. The lock is
		// released in finally, even when the call throws.
		String key = "xdb.createalias." + name.toLowerCase(Locale.ENGLISH);
		DLockImpl.lock(key);
		try {
			return call.get();
		} finally {
			DLockImpl.unlock(key);
		}
	}
}
