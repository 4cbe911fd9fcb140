/*
 * Declares how a logical table's version number is read and incremented, with the implementation
 * supplied by the caller.
 */
package kd.bos.xdb.tablemanager.tableversion;

/**
 * 逻辑表（原始表名）的表版本：每建一张物理表加一，各节点据此判断已存在分表的缓存是否过期。由调用方提供（可跨节点共享）。
 */
public interface TableVersionUpdator {

	long getVersion(String tableName);

	/**
	 * 版本加一，返回新版本
	 */
	long incVersion(String tableName);
}
