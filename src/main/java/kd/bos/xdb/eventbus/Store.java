package kd.bos.xdb.eventbus;

/**
 * A key/value store shared by the nodes of a cluster; StoreBase gives its implementations the key
 * prefix and the value encoding.
 */
public interface Store {
}
