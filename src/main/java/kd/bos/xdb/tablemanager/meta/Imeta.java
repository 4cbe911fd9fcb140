package kd.bos.xdb.tablemanager.meta;

import java.util.List;

import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * Per-dialect table metadata operations. Each operation comes with and without dbroute; in MetaAbs
 * the form without it takes the route from ExtContext. Methods ending in Sql only build statement
 * text, and callers run it, as createPKTable and renamePK do with createPkIndexSql.
 */
public interface Imeta {
	// 基础DML语句
	/**
	 * 查询机器当前使用数据库的表结构
	 *
	 * @param likeTable
	 * @return
	 */
	List<Column> queryColumns(String likeTable);
	List<Column> queryColumns(String dbroute, String likeTable);

	/**
	 * 删除列
	 *
	 * @param table
	 * @param columnName
	 */
	void dropColumn(String table,String columnName);
	void dropColumn(String dbroute, String table,String columnName);

	/**
	 * 添加列
	 *
	 * @param column
	 */
	void addColumn(String table,Column column);
	void addColumn(String dbroute, String table,Column column);

	// 组装SQL

	/**
	 *  创建表
	 * @param table
	 * @param columns
	 * @return
	 */
	String createTableSql(String table,List<Column> columns);

	/**
	 *  修改表注释/列注释
	 */
	String alterCommentSql(String table,Column column);

	/**
	 * 查询主键信息
	 *
	 * @return
	 */
	PkInfo queryPkInfo(String likeTable);
	PkInfo queryPkInfo(String dbroute, String likeTable);

	/**
	 * 查询索引信息
	 *
	 * @param likeTable
	 * @return
	 */
	List<IndexInfo> queryIndexInfos(String likeTable);
	List<IndexInfo> queryIndexInfos(String dbroute, String likeTable);

	/**
	 * 创建主键索引sql
	 */
	String createPkIndexSql(String table,PkInfo pkInfo);
	/**
	 * 创建索引sql
	 */
	List<CreateIndexSqlInfo> createIndexSql(String table,String likeTable,PkInfo pkInfo);
	List<CreateIndexSqlInfo> createIndexSql(String dbroute,String table,String likeTable,PkInfo pkInfo);

	CreateIndexSqlInfo createIndexSql(String table,IndexInfo indexInfo);

	// =========== 修改索引

	/**
	 * 删除普通索引
	 *
	 * @param table
	 * @param indexName
	 */
	void dropIndex(String table,String indexName);
	void dropIndex(String dbroute,String table,String indexName);

	/**
	 * 删除主键索引
	 *
	 * @param table
	 * @param indexName
	 */
	void dropPkIndex(String table,String indexName);
	void dropPkIndex(String dbroute,String table,String indexName);

	/**
	 * 添加索引
	 *
	 * @param indexInfo
	 */
	void addIndex(String table,IndexInfo indexInfo);
	void addIndex(String dbroute,String table,IndexInfo indexInfo);


	// =========== 修改表名,主键


	/**
	 * 修改表名
	 * @param oldName
	 * @param newName
	 */
	void renameTable(String oldName,String newName);
	void renameTable(String dbroute, String oldName,String newName);
	/**
	* 创建主键表
	*/
	void createPKTable(String dbroute, PkTypeEnum pkTypeEnum,String tableName);
	/**
	 * 修改主键名称
	* */
	void renamePK(String dbroute, String tableName, String oldPKName, String newPKName);
}
