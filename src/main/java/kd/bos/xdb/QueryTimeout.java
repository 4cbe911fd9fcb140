/*
 * Try-with-resources handle for a per-thread query timeout; close undoes the setting.
 */
package kd.bos.xdb;

/**
 * 线程范围的查询超时设置，close恢复之前的超时。
 */
public interface QueryTimeout extends AutoCloseable {
	@Override
	void close();
}
