package kd.bos.xdb.cache.executor.temp;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.xdb.cache.Cache;

/**
 * Opened by CacheContext.createTempCache while rows move between shards. It keeps the previous
 * value of every executor-cache entry written meanwhile; closing it after a rollback puts those
 * values back (the early rollback, before the transaction itself ends).
 */
public final class MoveShardingDataTempCache implements AutoCloseable {

	private final Consumer<MoveShardingDataTempCache> onClose;

	/** cache -> key -> previous value */
	private final Map<Cache, Map<Object, Object>> previous = new IdentityHashMap<>();

	private boolean rollbacked;

	private boolean closed;

	public MoveShardingDataTempCache(Consumer<MoveShardingDataTempCache> onClose) {
		this.onClose = onClose;
	}

	public void setRollbacked(boolean rollbacked) {
		this.rollbacked = rollbacked;
	}

	/**
	 * Called by an executor cache when entry key is written, with the value it held before; only the
	 * first value of each entry is kept.
	 */
	public synchronized void recordPrevious(Cache cache, Object key, Object value) {
		Map<Object, Object> values = previous.computeIfAbsent(cache, c -> new HashMap<>());
		if (!values.containsKey(key)) {
			values.put(key, value);
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Detached first, so that undoing is not recorded again.
		onClose.accept(this);
		if (rollbacked) {
			previous.forEach((cache, values) -> values.forEach(cache::put));
		}
		previous.clear();
	}
}
