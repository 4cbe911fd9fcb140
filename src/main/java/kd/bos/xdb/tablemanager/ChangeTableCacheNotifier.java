/*
 * Callback told of each newly created table and its version.
 */
package kd.bos.xdb.tablemanager;

/**
 * 建表后通知其它缓存（如集群中其它节点）：新表及其所属逻辑表的当前版本。
 */
public interface ChangeTableCacheNotifier {

	void notifyCreated(String tableName, long currentVersion);
}
