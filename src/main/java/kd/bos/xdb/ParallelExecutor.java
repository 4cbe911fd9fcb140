/*
 * Runs sharded query tasks on a shared daemon pool, or on the calling thread when parallel
 * execution is off. The SynchronousQueue holds no tasks, so each submit either meets an idle
 * thread or starts a new one, and a task never waits behind another. setupParallelThreadContext
 * and clearParallelThreadContext are paired around each task on the worker thread and share state
 * through the ParallelTag; clearing also counts the task as complete.
 */
package kd.bos.xdb;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 分片查询的线程池。常驻线程数取XDBConfig的全局并行数，并发量由调用处的信号量限制；
 * 线程不足时另建线程(嵌套提交，例如union分支里的分片查询，不会互相等死)。关闭并行执行时任务在调用线程上执行。
 */
public class ParallelExecutor {
	private static final AtomicInteger threadSeq = new AtomicInteger();
	/**
	 * The core size is read once, when the class loads; threads above it end after 60 idle
	 * seconds.
	 */
	private static final ExecutorService pool = new ThreadPoolExecutor(XDBConfig.get().getGlobalParallelSize(),
			Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), ParallelThread::new);

	public static class ParallelThread extends Thread {
		ParallelThread(Runnable r) {
			super(r, "xdb-parallel-" + threadSeq.incrementAndGet());
			setDaemon(true);
		}
	}

	public static <T> Future<T> submit(Callable<T> task) {
		if (!XDBConfig.get().isEnableParallelExecute()) {
			// The future is already done when it is returned; an exception from the task is kept
			// in it and thrown by get.
			FutureTask<T> f = new FutureTask<T>(task);
			f.run();
			return f;
		}
		return pool.submit(task);
	}

	/**
	 * 在工作线程上安装调用线程的上下文：指标收集器，调用方的并行上下文(没有时安装tag记下的ExtContext)。
	 */
	public static void setupParallelThreadContext(ParallelTag tag, ParallelExecuteContext pec, MetricsCollector mc) {
		tag.outerCollector = MetricsCollector.getCurrent();
		MetricsCollector.setCurrent(mc);
		tag.pec = pec;
		if (pec != null) {
			pec.setup();
		} else if (tag.extContext != null) {
			tag.closer = tag.extContext.setupThread();
		}
	}

	public static void clearParallelThreadContext(ParallelTag tag) {
		try {
			if (tag.pec != null) {
				tag.pec.clear();
			} else if (tag.closer != null) {
				tag.closer.close();
			}
		} finally {
			tag.pec = null;
			tag.closer = null;
			MetricsCollector.setCurrent(tag.outerCollector);
			tag.outerCollector = null;
			// In finally, so the shared completion count rises even when clear or close throws.
			tag.complete();
		}
	}
}
