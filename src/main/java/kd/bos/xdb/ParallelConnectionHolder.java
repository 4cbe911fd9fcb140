package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

/**
 * 调用方按路由持有连接的接口，XDBConnection从这里取连接。
 */
public interface ParallelConnectionHolder {

	/** 数据库类型 */
	DBType getDBType();

	/** 路由dbRoute在调用方当前事务中的连接(写、以及须看到未提交写入的查询)；事务内每次返回同一连接 */
	Connection getConnection(String dbRoute) throws SQLException;

	/** 路由dbRoute的一个额外连接，供并行查询任务使用，不参与事务 */
	Connection getParallelConnection(String dbRoute) throws SQLException;

	/** 交还从本对象取得的连接(每次XDB调用结束时对每个连接调用一次)：事务连接留给事务，额外连接关闭或归还 */
	void release(Connection con) throws SQLException;
}
