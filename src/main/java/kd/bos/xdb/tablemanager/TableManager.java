/*
 * Contract for creating and checking the physical tables behind a sharded logical table, and for
 * caching which sharding tables exist.
 */
package kd.bos.xdb.tablemanager;

import java.sql.SQLException;

import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;

/**
 * 分表的物理表管理：建表（分表、原型表、原始表、跨库表）、判断存在、列出已存在的分表及其缓存。
 */
public interface TableManager {

	void setChangeTableCacheNotifier(ChangeTableCacheNotifier changeTableCacheNotifier);

	void setTableVersionUpdator(TableVersionUpdator tvu);

	TableVersionUpdator getTableVersionUpdator();

	/**
	 * 清除逻辑表（原始表名）的分表缓存
	 */
	void clearCahce(String tableName);

	void add2Cahce(String specificTableName);

	void removeCahce(String specificTableName);

	String createShardingTable(String tableName, long shardingIndex) throws SQLException;

	/**
	 * Creates the sharding table for an index on the given route;
	 * AbstractShardingStrategy.toGroups passes the route that the index route assigns.
	 */
	String createShardingTable(String dbRoute, String tableName, long shardingIndex) throws SQLException;

	/**
	 * AbstractShardingStrategy.ensureTableInited calls this only when the prototype table is
	 * missing.
	 */
	String createPrototypeTable(String tableName) throws SQLException;

	String createOriginalTable(String tableName, boolean isOriSnap) throws SQLException;

	/**
	 * 表在其所在路由上是否存在
	 */
	boolean existTable(String tableName) throws SQLException;

	/**
	 * Checks a single route; MapStrategy uses it for its map table on the main route.
	 */
	boolean existTable(String dbRoute, String tableName) throws SQLException;

	/**
	 * 逻辑表已存在的分表（数据表），按分表序号排列
	 */
	String[] getShardingTable(String originalTable) throws SQLException;

	void createCrossTable(String originalRoute, String originalTable, String targetRoute, String targetTable)
			throws SQLException;
}
