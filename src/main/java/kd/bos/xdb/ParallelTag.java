/*
 * Identifies one task of a parallel fan-out and carries the state that ParallelExecutor installs
 * and restores on its worker thread. complete() increments the counter shared by the tasks of the
 * fan-out. toString gives labels such as xdb-7-2/5 for round 2 of 5 in set 7.
 */
package kd.bos.xdb;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 并行扇出中的一个任务：第round轮(共roundCount轮)、共享的完成计数、执行的SQL。
 * 创建时记下创建线程的ExtContext，工作线程没有调用方的并行上下文时用它安装上下文。
 */
public class ParallelTag {
	private final long parallelId;
	private final int round;
	private final int roundCount;
	private final AtomicInteger completedCount;
	/**
	 * Read on the creating thread when the tag is built, so the worker sees the caller's context
	 * and not its own.
	 */
	final ExtContext extContext = ExtContext.get();
	private SQLInfo sqlInfo;

	// 工作线程上由ParallelExecutor设置、撤销
	ParallelExecuteContext pec;
	ExtContextThreadCloser closer;
	MetricsCollector outerCollector;

	public ParallelTag(long parallelId, int round, int roundCount, AtomicInteger completedCount) {
		this.parallelId = parallelId;
		this.round = round;
		this.roundCount = roundCount;
		this.completedCount = completedCount;
	}

	public SQLInfo getSqlInfo() {
		return sqlInfo;
	}

	public void setSqlInfo(SQLInfo sqlInfo) {
		this.sqlInfo = sqlInfo;
	}

	void complete() {
		completedCount.incrementAndGet();
	}

	@Override
	public String toString() {
		return "xdb-" + parallelId + "-" + round + "/" + roundCount;
	}
}
