package kd.bos.xdb.cache;

/**
 * One executor-scoped key/value cache of CacheContext. Closing it takes it off the context.
 */
public interface Cache {

	Object get(Object key);

	/**
	 * A null value removes the key.
	 */
	void put(Object key, Object value);

	void close();
}
