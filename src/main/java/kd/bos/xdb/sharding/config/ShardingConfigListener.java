/*
 * Callback for configs added to or removed from a provider.
 */
package kd.bos.xdb.sharding.config;

/**
 * 配置增加、删除、替换、清空时在提供者的锁内被通知。
 */
public interface ShardingConfigListener {

	void onAdded(ShardingConfig... configs);

	void onRemoved(ShardingConfig... configs);
}
