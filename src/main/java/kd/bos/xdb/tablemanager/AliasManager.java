/*
 * Converts over-long table and index names to and from stored aliases; get returns one shared
 * implementation instance.
 */
package kd.bos.xdb.tablemanager;

/**
 * 超长表名、索引名与别名（表t_cbs_shard_name_map）的相互转换。
 */
public interface AliasManager {

	static AliasManager get() {
		return AliasManagerImpl.INSTANCE;
	}

	String getTableAliasName(String originalName);

	String getTableOriginalName(String aliasName);

	String getIndexAliasName(String tableName, String oriIndexName);
}
