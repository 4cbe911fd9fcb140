package kd.bos.xdb.cache;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.cache.executor.temp.MoveShardingDataTempCache;

/**
 * The current thread's stack of executor caches (ExtContext.setupThread opens one and closes it
 * with the context), and the temporary caches that record what is written to them while rows move
 * between shards.
 */
public final class CacheContext {

	private static final ThreadLocal<CacheContext> th = ThreadLocals.create();

	private final Deque<Cache> caches = new ArrayDeque<>(4);

	private final List<MoveShardingDataTempCache> tempCaches = new CopyOnWriteArrayList<>();

	private CacheContext() {
	}

	public static CacheContext get() {
		CacheContext ctx = th.get();
		if (ctx == null) {
			ctx = new CacheContext();
			th.set(ctx);
		}
		return ctx;
	}

	/**
	 * The innermost open executor cache, or null.
	 */
	public Cache getCurrentCache() {
		return caches.peek();
	}

	public Cache createExecutorCache() {
		Cache cache = new ExecutorCache();
		caches.push(cache);
		return cache;
	}

	/**
	 * Records, until it is closed, the previous value of every entry put into this thread's
	 * executor caches, so that a rollback can undo them.
	 */
	public MoveShardingDataTempCache createTempCache() {
		MoveShardingDataTempCache temp = new MoveShardingDataTempCache(tempCaches::remove);
		tempCaches.add(temp);
		return temp;
	}

	private final class ExecutorCache implements Cache {
		private final Map<Object, Object> map = new HashMap<>();

		@Override
		public void put(Object key, Object value) {
			Object old = value == null ? map.remove(key) : map.put(key, value);
			for (MoveShardingDataTempCache temp : tempCaches) {
				temp.recordPrevious(this, key, old);
			}
		}

		@Override
		public void close() {
			caches.remove(this);
		}
	}
}
