/*
 * Entry interface of the sharding layer: get returns the shared XDBExecutor instance, and
 * createContext opens a per-thread XDBContext that receives sharding results. The other methods
 * run, check or split SQL through sharding; extractSQLs returns the routed SQLInfo list instead of
 * executing it.
 */
package kd.bos.xdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.context.XDBContextImpl;
import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * 分片JDBC层的入口，XDB.get()取共用的执行器。
 */
public interface XDB {

	static XDB get() {
		return XDBExecutor.instance;
	}

	/** 打开一个接收本线程分片结果的上下文 */
	static XDBContext createContext() {
		return XDBContextImpl.create();
	}

	boolean isSharding(String tableName);

	List<SQLInfo> extractSQLs(String sql, Object... params) throws SQLException;

	ResultSet query(String sql, Object... params) throws SQLException;

	int update(String sql, Object... params) throws SQLException;

	boolean execute(String sql, Object... params) throws SQLException;

	int[] executeBatch(String sql, List<Object[]> paramsList) throws SQLException;

	int[] executeBatch(String sql) throws SQLException;

	XDBManageContext withManageContext() throws SQLException;

	boolean atParallelThread();

	boolean existTable(String tableName) throws SQLException;

	String[] getExistShardingTables(String tableName) throws SQLException;

	/**
	 * Opens a per-thread QueryTimeout scope; closing it restores the previous timeout.
	 */
	QueryTimeout timeout(int seconds);
}
