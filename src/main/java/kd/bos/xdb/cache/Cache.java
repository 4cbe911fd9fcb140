package kd.bos.xdb.cache;

/**
 * One executor-scoped key/value cache of CacheContext. Closing it takes it off the context.
 */
public interface Cache {

	/**
	 * A null value removes the key.
	 */
	void put(Object key, Object value);

	void close();
}
