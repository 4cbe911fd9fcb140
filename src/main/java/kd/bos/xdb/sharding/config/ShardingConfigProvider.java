/*
 * Registry of sharding configs, looked up by table or entity number. It supports adding, removing,
 * replacing and clearing configs, keeps listeners, and is bound to a context key.
 */
package kd.bos.xdb.sharding.config;

import java.util.List;
import java.util.Set;

/**
 * 分片配置注册表(每个上下文key一个，如每个租户)。
 */
public interface ShardingConfigProvider {

	Set<ShardingConfig> getConfigs();

	ShardingConfig getConfig(String table);

	MainTableConfig getMainConfig(String table);

	/**
	 * 主表配置在前，其后为同组表配置
	 */
	List<ShardingConfig> getConfigs(String table);

	void addConfig(ShardingConfig sc);

	void addConfigs(ShardingConfig... scs);

	ShardingConfig removeConfig(String table);

	List<ShardingConfig> removeConfigs(String table);

	void clearConfig();

	void addShardingConfigListener(ShardingConfigListener scl);

	void removeShardingConfigListener(ShardingConfigListener scl);

	void setContextKey(String key);

	String getContextKey();

	boolean hasEnabledShardingConfig();

	/**
	 * Replaces the configs registered for the given table with the ones passed.
	 */
	void replaceConfigs(String table, ShardingConfig... scs);

	MainTableConfig getConfigByEntity(String entitynumber);
}
