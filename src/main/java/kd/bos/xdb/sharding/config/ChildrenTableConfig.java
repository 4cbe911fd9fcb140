/*
 * Config for a child table that follows its parent's sharding: the join field is the only sharding
 * field, and the name, entity number and options come from the parent. The constructor registers
 * the child in the parent's children map and in the group table set of the root MainTableConfig.
 * Enabled state follows the parent.
 */
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;

/**
 * 分录/子分录表配置：跟随父表的分表后缀，子表行按 joinField in (父表主键) 关联。
 */
public class ChildrenTableConfig extends ShardingConfig {
	private final ShardingConfig parent;
	private final String joinField;
	private final boolean groupTableConfig;

	/**
	 * 创建时登记到父配置的子表集合及主表的同组表集合，分片字段为关联字段。
	 *
	 * @param parent           父表配置(主表或子表)
	 * @param table            子表名
	 * @param pkField          子表主键字段
	 * @param joinField        关联父表主键的字段
	 * @param groupTableConfig 是否同组表(其索引字段保存在主表的索引表中)
	 */
	public ChildrenTableConfig(ShardingConfig parent, String table, String pkField, String joinField,
			boolean groupTableConfig) {
		// Options are the parent's own object, not a copy, and the strategy is always a fresh
		// ChildrenStrategy.
		super(table, parent.getName(), parent.getEntitynumber(), pkField, new String[] { joinField },
				new ChildrenStrategy(), parent.getOptions());
		this.parent = parent;
		this.joinField = joinField.toLowerCase();
		this.groupTableConfig = groupTableConfig;
		// Keyed by the lowercase table name, so a second child with the same name replaces the
		// first.
		parent.getChildrenConfigMap().put(getTable(), this);
		// Climbs the parent chain to the root. The cast below fails with ClassCastException if the
		// root is not a MainTableConfig.
		ShardingConfig root = parent;
		while (root instanceof ChildrenTableConfig) {
			root = ((ChildrenTableConfig) root).getParent();
		}
		((MainTableConfig) root).getGroupTables().add(getTable());
		// Called last so the strategy sees a fully set up config.
		bindStrategy();
	}

	public ShardingConfig getParent() {
		return parent;
	}

	public boolean isGroupTableConfig() {
		return groupTableConfig;
	}

	public String getJoinField() {
		return joinField;
	}

	@Override
	public boolean isEnabled() {
		// Delegates up the chain, so a whole child tree follows its root's enabled flag.
		return parent.isEnabled();
	}

	@Override
	public boolean isIndexPK() {
		return false;
	}
}
