/*
 * Routes a child table by its relation field, whose values are parent primary keys looked up in
 * the parent's index store. It also orders table lists so that parents come before their children.
 */
package kd.bos.xdb.sharding.strategy.children;

import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;

/**
 * 子表策略：子表跟随父表的分表后缀。关联字段的值即父表主键，父表维护主键索引表时由它查出分片序号。
 */
public class ChildrenStrategy extends AbstractShardingStrategy {

	/**
	 * 父表(主表)排在子表之前：按配置的层级深度稳定排序，无配置的表视为第0层
	 */
	public static void sortTable(List<TableInfo> tis, ShardingConfigProvider scp) {
		// List.sort is stable, so tables of equal depth keep their input order. A name without a
		// config gives null, which counts as depth 0.
		tis.sort((a, b) -> Integer.compare(depth(scp.getConfig(a.getName())), depth(scp.getConfig(b.getName()))));
	}

	private static int depth(ShardingConfig config) {
		int d = 0;
		// Counts parent hops: a main table has depth 0, its child 1, a grandchild 2.
		while (config instanceof ChildrenTableConfig) {
			config = ((ChildrenTableConfig) config).getParent();
			d++;
		}
		return d;
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		ShardingConfig parent = ((ChildrenTableConfig) config).getParent();
		// All values are passed on as parent keys. Without a parent index store the method returns
		// null, which stops routing by values for this table.
		if (parent.isIndexPK() && parent.getShardingStrategy() instanceof AbstractShardingStrategy) {
			IndexPKStore store = ((AbstractShardingStrategy) parent.getShardingStrategy()).getIndexPKStore();
			if (store != null) {
				return store.getShardingIndex(Arrays.asList(values));
			}
		}
		return null;
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return FilterTypeUtil.isExplicit(filterType);
	}
}
