/*
 * Root config for a group of tables sharded together. It owns the group table set, which children
 * add themselves to, and the enabled and indexPK flags that child configs defer to. Spare configs
 * made by createSpareConfig share the same options object and group set, so changes through one
 * are seen through all of them.
 */
package kd.bos.xdb.sharding.config;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * 一组表(单据主表及其子表)的根配置，整组一起分表。
 */
public class MainTableConfig extends ShardingConfig {
	private final boolean enabled;
	private final boolean indexPK;
	/**
	 * Lowercase names of the main table and all registered descendants, in insertion order.
	 */
	private final Set<String> groupTables;

	/**
	 * @param entitynumber   实体编码
	 * @param name           单据名称
	 * @param table          主表名
	 * @param pkField        主键字段，可为null
	 * @param shardingFields 分片字段
	 * @param strategy       分片策略，此处绑定到本配置
	 * @param options        选项(路由、索引字段等)，可为null；未设索引路由时按dbRouteKey建一个
	 * @param indexPK        是否维护主键索引表
	 * @param enabled        是否启用
	 */
	public MainTableConfig(String entitynumber, String name, String table, String pkField, String[] shardingFields,
			ShardingStrategy strategy, ShardingConfigOptions options, boolean indexPK, boolean enabled) {
		this(entitynumber, name, table, pkField, shardingFields, strategy, options, indexPK, enabled, null);
	}

	/**
	 * 备用策略的配置：与主表共享同组表集合
	 */
	MainTableConfig(String entitynumber, String name, String table, String pkField, String[] shardingFields,
			ShardingStrategy strategy, ShardingConfigOptions options, boolean indexPK, boolean enabled,
			Set<String> groupTables) {
		super(table, name, entitynumber, pkField, shardingFields, strategy, options);
		this.enabled = enabled;
		this.indexPK = indexPK;
		// Only a new group gets a fresh set, seeded with this table; spare configs reuse the one
		// passed in.
		if (groupTables == null) {
			groupTables = new LinkedHashSet<>();
			groupTables.add(getTable());
		}
		this.groupTables = groupTables;
		// 未设置索引路由时，所有物理表都走配置的数据库路由
		if (getOptions().getIndexRoute() == null) {
			// This changes the options object itself, which may be shared with the caller or with
			// spare configs.
			getOptions().setIndexRoute(new ShardingIndexRoute(getOptions().getDbRouteKey(), null));
		}
		// Runs after enabled, indexPK and groupTables are set, so the strategy sees them.
		bindStrategy();
	}

	/**
	 * 给同表的其它字段建一个备用配置(如按索引表字段查找分表的策略)
	 */
	public MainTableConfig createSpareConfig(String[] shardingFields, ShardingStrategy strategy) {
		// The spare config gets its own sharding fields and strategy, which is bound to the spare.
		// It shares options, flags and the group set with this config.
		return new MainTableConfig(getEntitynumber(), getName(), getTable(), getPKField(), shardingFields, strategy,
				getOptions(), indexPK, enabled, groupTables);
	}

	/**
	 * 主表及其所有子孙表的表名(小写)
	 */
	public Set<String> getGroupTables() {
		return groupTables;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isIndexPK() {
		return indexPK;
	}
}
