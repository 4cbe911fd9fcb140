/*
 * Caller hooks that ParallelExecutor runs around each task on a worker thread, plus two per-route
 * questions about archive routes and uncommitted writes.
 */
package kd.bos.xdb;

/**
 * 调用方的并行执行钩子：init在创建时执行一次，setup/clear包住每个工作线程上的任务。
 */
public interface ParallelExecuteContext {

	void init();

	/** 在工作线程上安装调用方的上下文 */
	void setup();

	/** 撤销setup */
	void clear();

	/** 路由是否为归档路由 */
	boolean useArchiveRoute(String dbRoute);

	/** 查询是否须看到本事务未提交的写入(须在事务连接上执行) */
	boolean writtenInTX(String dbRoute, String querySQL);
}
