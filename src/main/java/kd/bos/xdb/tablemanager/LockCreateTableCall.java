/*
 * Runs a table-creation call under a distributed lock named after the table and rethrows the
 * call's SQLException.
 */
package kd.bos.xdb.tablemanager;

import java.sql.SQLException;
import java.util.Locale;

import kd.bos.xdb.dlock.DLockImpl;

/**
 * 对表名加锁后执行建表（调用方在锁内再判断一次表是否存在），不支持create if not exists的数据库用它避免并发重复建表。
 */
public class LockCreateTableCall {

	@FunctionalInterface
	public interface Call {
		void call() throws SQLException;
	}

	public static void lockAndCall(String tableName, Call call) throws SQLException {
		// Lower-casing with the English locale makes names that differ only in case share one
		// lock. Unlock happens even if the call fails.
		String key = "xdb.createtable." + tableName.toLowerCase(Locale.ENGLISH);
		DLockImpl.lock(key);
		try {
			call.call();
		} finally {
			DLockImpl.unlock(key);
		}
	}
}
