/*
 * Base sharding definition for one table: lowercase table and field names, entity info, a strategy
 * and options, and a map of direct child configs. Subclasses decide enabled and indexPK, and each
 * must call bindStrategy at the end of its constructor. That call passes the config to the
 * strategy only once the subclass fields are set.
 */
package kd.bos.xdb.sharding.config;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * 一张表的分片定义：逻辑表、所属实体、分片字段、绑定的分片策略、选项和子表配置。表名和字段名都为小写。
 */
public abstract class ShardingConfig {
	private final String table;
	private final String name;
	private final String entitynumber;
	private final String pkField;
	private final String[] shardingFields;
	private final ShardingStrategy shardingStrategy;
	private final ShardingConfigOptions options;
	private final Map<String, ShardingConfig> childrenConfigMap = new LinkedHashMap<>();

	ShardingConfig(String table, String name, String entitynumber, String pkField, String[] shardingFields,
			ShardingStrategy shardingStrategy, ShardingConfigOptions options) {
		// Table, pk and sharding field names are lowercased; a null table throws
		// NullPointerException.
		this.table = table.toLowerCase();
		this.name = name;
		this.entitynumber = entitynumber;
		this.pkField = pkField == null ? null : pkField.toLowerCase();
		// Copied into a new array, so the caller's array is neither changed nor aliased.
		this.shardingFields = new String[shardingFields.length];
		for (int i = 0; i < shardingFields.length; i++) {
			this.shardingFields[i] = shardingFields[i].toLowerCase();
		}
		this.shardingStrategy = shardingStrategy;
		// Null options become a default ShardingConfigOptions, so getOptions is never null.
		this.options = options == null ? new ShardingConfigOptions() : options;
	}

	/**
	 * 子类构造完成后调用：把策略绑定到本配置(策略的config字段与onInitConfig)
	 */
	final void bindStrategy() {
		// Strategies that are not AbstractShardingStrategy are left unbound.
		if (shardingStrategy instanceof AbstractShardingStrategy) {
			((AbstractShardingStrategy) shardingStrategy).setConfig(this);
		}
	}

	public String getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public String getPKField() {
		return pkField;
	}

	public String[] getShardingFields() {
		// Returns the internal array, so writes to it change this config.
		return shardingFields;
	}

	public ShardingStrategy getShardingStrategy() {
		return shardingStrategy;
	}

	public ShardingConfigOptions getOptions() {
		return options;
	}

	public abstract boolean isEnabled();

	public abstract boolean isIndexPK();

	/**
	 * 直接子表配置，key为子表名
	 */
	public Map<String, ShardingConfig> getChildrenConfigMap() {
		// Live map: ChildrenTableConfig constructors add themselves to it.
		return childrenConfigMap;
	}

	@Override
	public String toString() {
		// Example: MainTableConfig(t_x[fid],XxStrategy,enabled=true); a missing strategy prints
		// null.
		return getClass().getSimpleName() + '(' + table + Arrays.toString(shardingFields) + ','
				+ (shardingStrategy == null ? null : shardingStrategy.getClass().getSimpleName()) + ",enabled="
				+ isEnabled() + ')';
	}
}
