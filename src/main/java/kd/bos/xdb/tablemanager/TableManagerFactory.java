/*
 * Hands out the TableManager that callers should use; each factory decides which implementation
 * comes back.
 */
package kd.bos.xdb.tablemanager;

public interface TableManagerFactory {

	TableManager getTableManager();
}
