/*
 * Template for strategies that turn the conditions of a ParamsGroup into physical sharding tables.
 * shardingGroups drives each call, and route tries in turn a hint, exact values for every sharding
 * field, the primary-key index store and then each spare strategy. When route returns null, reads
 * fall back to all existing sharding tables, while writes fail. Subclasses only map a tuple of
 * field values to sharding indexes in shardingIndex and say which filter types carry exact values.
 * setConfig must run first, because config, the index store and the spares it builds are read by
 * every later call.
 */
package kd.bos.xdb.sharding.strategy;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.ShardingFieldValue;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.indexpk.BatchInsertIndexPKAction;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.condition.AlwaysValue;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.sharding.strategy.spare.IndexPKSpareStrategy;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * 分片策略模板。路由顺序：提示(hint) -&gt; 分片字段的确定值 -&gt; 主键索引表 -&gt; 备用策略(索引表字段)
 * -&gt; 全部已存在的分表。子类只需给出 shardingIndex/isExplicitFilter。
 */
public abstract class AbstractShardingStrategy implements ShardingStrategy {

	protected ShardingConfig config;
	/**
	 * Built only for main-table configs of strategies that are not spares themselves; otherwise it
	 * is null, which the uses in this class check.
	 */
	private IndexPKStore indexPKStore;
	/**
	 * Empty unless the config is an index-PK main table with index defines on its own table. It is
	 * wrapped unmodifiable because getCreateSpareStrategies hands the list out.
	 */
	private List<ShardingStrategy> spareStrategies = Collections.emptyList();
	/**
	 * Volatile, so a flag set by one thread is seen by others; clearCache resets it.
	 */
	private volatile boolean tableInited;

	/**
	 * 绑定配置(由配置的构造器调用)，主表策略同时建立索引缓存和备用策略，然后调用onInitConfig
	 */
	public final void setConfig(ShardingConfig config) {
		this.config = config;
		// The IndexPKSpareStrategy check keeps a spare from building a store and spares of its
		// own.
		if (config instanceof MainTableConfig && !(this instanceof IndexPKSpareStrategy)) {
			indexPKStore = new IndexPKStore(config.getTable());
			IndexDefine[] defines = config.getOptions().getIndexDefines();
			if (config.isIndexPK() && defines != null) {
				List<ShardingStrategy> list = new ArrayList<>(defines.length);
				for (IndexDefine def : defines) {
					// Only index fields defined on this same table get a spare, and each spare
					// routes by that single field.
					if (def.getTable().equals(config.getTable())) {
						IndexPKSpareStrategy ss = new IndexPKSpareStrategy();
						((MainTableConfig) config).createSpareConfig(new String[] { def.getField() }, ss);
						list.add(ss);
					}
				}
				spareStrategies = Collections.unmodifiableList(list);
			}
		}
		// Called last, so the hook sees config, store and spares already set.
		onInitConfig();
	}

	protected void onInitConfig() {
	}

	@Override
	public ShardingConfig getConfig() {
		return config;
	}

	public String getPKField() {
		return config.getPKField();
	}

	public IndexPKStore getIndexPKStore() {
		return indexPKStore;
	}

	/**
	 * 按索引表其它字段查找分表的备用策略
	 */
	public List<ShardingStrategy> getCreateSpareStrategies() {
		return spareStrategies;
	}

	/**
	 * @return 分片序号；null表示由这些值无法确定
	 */
	public abstract long[] shardingIndex(FilterType[] filterTypes, Object[] values);

	/**
	 * Conditions whose type fails this check are skipped by indexesOf. A field that has only such
	 * conditions stops routing by values.
	 */
	public abstract boolean isExplicitFilter(FilterType filterType);

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		try {
			return XDBConfig.getTableManager().getShardingTable(config.getTable());
		} catch (SQLException e) {
			// The checked SQLException is wrapped so callers need not declare it.
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public ShardingGroupTable[] shardingGroups(ParamsGroup pg, boolean fullShardingValueRequired) {
		// When the conditions can never hold, an empty array means no table is touched.
		if (pg.getAlwaysValue() == AlwaysValue.always_false) {
			return new ShardingGroupTable[0];
		}
		// 写入(如insert)时允许生成新分片序号，并创建缺少的分表
		ShardingContext ctx = ShardingContext.get();
		boolean gen = ctx != null && ctx.__getGenShardingIndexWhenSharding();
		// The flag is set only if this call is the one turning it on, so the finally block never
		// clears a flag that an outer caller set.
		boolean setGen = fullShardingValueRequired && ctx != null && !gen;
		if (setGen) {
			ctx.setGenShardingIndexWhenSharding(true);
		}
		try {
			Map<Long, List<ShardingFieldValue>> indexes = route(pg, fullShardingValueRequired);
			// Null means values could not decide the tables. An empty map is also rejected for
			// writes, because then every combination mapped to no index, as MapStrategy's empty
			// result does.
			if (indexes == null || fullShardingValueRequired && indexes.isEmpty()) {
				if (fullShardingValueRequired) {
					throw new IllegalArgumentException(BosRes.get("bos-xdb", "AbstractShardingStrategy_0",
							"缺少分片字段的值，无法确定分表: {0}{1}", config.getTable(),
							Arrays.toString(config.getShardingFields())));
				}
				String[] tables = getAllShardingTables(true);
				ShardingGroupTable[] ret = new ShardingGroupTable[tables.length];
				for (int i = 0; i < tables.length; i++) {
					ret[i] = new ShardingGroupTable(tables[i]);
				}
				return ret;
			}
			// Index rows are queued only when the write lands on exactly one sharding index, so
			// every primary key maps to that index.
			if (fullShardingValueRequired && indexes.size() == 1 && config.isIndexPK()
					&& config instanceof MainTableConfig) {
				queueIndexPK(pg, indexes.keySet().iterator().next());
			}
			// Missing tables are created for writes, and also whenever the context already asked
			// for new indexes.
			return toGroups(indexes, fullShardingValueRequired || gen);
		} finally {
			if (setGen) {
				ctx.setGenShardingIndexWhenSharding(false);
			}
		}
	}

	private Map<Long, List<ShardingFieldValue>> route(ParamsGroup pg, boolean insert) {
		MetricsCollector mc = MetricsCollector.getCurrent();
		PerformanceMetric pm = mc.isPerformanceMetricEnabled() ? mc.performanceMetric() : null;
		// A hint overrides both the conditions and the constant-condition check below.
		long[] hinted = hintShardingIndex();
		if (hinted != null) {
			if (pm != null) {
				pm.setUseHint(true);
			}
			return toMap(hinted);
		}
		// 条件恒真时不按条件路由
		if (pg.getAlwaysValue() != AlwaysValue.always_none) {
			return null;
		}
		String[] fields = config.getShardingFields();
		List<Cond> conds = effectiveConds(pg, fields);
		Map<Long, List<ShardingFieldValue>> ret = indexesOf(conds);
		// Every sharding field had exact values.
		if (ret != null) {
			if (pm != null) {
				pm.setFullShardingCondition(true);
			}
			return ret;
		}
		if (pm != null && !conds.isEmpty()) {
			pm.setPartShardingCondition(true);
		}
		// 写入只按分片字段的值，不查主键索引表
		if (insert) {
			return null;
		}
		String pkField = getPKField();
		// The primary key is looked up in the index store only if all its conditions are = or IN;
		// any other condition makes explicitValues return null and skips this step.
		if (config.isIndexPK() && indexPKStore != null && pkField != null) {
			List<Object> pks = explicitValues(effectiveConds(pg, pkField), pkField);
			if (pks != null) {
				if (pm != null) {
					pm.setUsePK(true);
				}
				return toMap(indexPKStore.getShardingIndex(pks));
			}
		}
		// Each spare reads its own single field from the same ParamsGroup, and the first spare
		// that yields indexes wins, in define order.
		for (ShardingStrategy ss : spareStrategies) {
			AbstractShardingStrategy spare = (AbstractShardingStrategy) ss;
			ret = spare.indexesOf(effectiveConds(pg, spare.config.getShardingFields()));
			if (ret != null) {
				if (pm != null) {
					pm.setUseIndex(true);
				}
				return ret;
			}
		}
		return null;
	}

	/**
	 * 提示：先用对本配置有效的提示条件直接计算，否则执行提示的试算SQL
	 */
	private long[] hintShardingIndex() {
		ShardingHintContext hc = ShardingHintContext.get();
		if (hc == null || hc.isSkipHint()) {
			return null;
		}
		// Hint conditions are evaluated by the strategy of the hint's own config, which may belong
		// to another table. If that gives nothing, the hint's trial SQL decides.
		List<HintCondition> hcs = hc.effectiveHintCondition(config);
		if (hcs != null && !hcs.isEmpty()) {
			ShardingConfig hintConfig = hc.findHintConfig();
			List<Cond> conds = new ArrayList<>(hcs.size());
			for (HintCondition c : hcs) {
				conds.add(new Cond(c.getField(), c.getFilterType(), c.getValue()));
			}
			Map<Long, List<ShardingFieldValue>> m = ((AbstractShardingStrategy) hintConfig.getShardingStrategy())
					.indexesOf(conds);
			if (m != null) {
				// Only the index keys are kept; the field values collected per index are dropped,
				// and toMap later attaches empty lists.
				long[] ret = new long[m.size()];
				int i = 0;
				for (Long index : m.keySet()) {
					ret[i++] = index;
				}
				return ret;
			}
		}
		return hc.tryShardingIndex(config);
	}

	/**
	 * 条件中对这些字段真正起限定作用的键(由ParamsGroup标记)
	 */
	private static List<Cond> effectiveConds(ParamsGroup pg, String... fields) {
		// Marks in pg which keys limit these fields. Only flagged keys are kept, matched
		// case-insensitively and renamed to the configured spelling. A field with several
		// conditions yields several Conds.
		pg.testEffectiveParameters(fields);
		List<Cond> ret = new ArrayList<>();
		for (ParamsGroup.ParameterKey key : pg.keys()) {
			if (key.isShardingEffective()) {
				for (String f : fields) {
					if (f.equalsIgnoreCase(key.getField())) {
						ret.add(new Cond(f, key.getFilterType(), key.getValue()));
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 每个分片字段都有确定值(等于、in)时，按这些值的组合计算分片序号(同字段的其它条件不缩小范围)；否则null
	 */
	private Map<Long, List<ShardingFieldValue>> indexesOf(List<Cond> conds) {
		String[] fields = config.getShardingFields();
		List<List<Cond>> perField = new ArrayList<>(fields.length);
		for (String f : fields) {
			List<Cond> list = new ArrayList<>();
			for (Cond c : conds) {
				if (c.field.equalsIgnoreCase(f)) {
					if (!isExplicitFilter(c.ft)) {
						continue;
					}
					// IN values are split into separate eq conditions, so each combination carries
					// one value per field.
					if (c.ft == FilterType.in_range) {
						for (Object v : expand(c.value)) {
							list.add(new Cond(f, FilterType.eq, v));
						}
					} else {
						list.add(c);
					}
				}
			}
			// A sharding field without exact conditions makes routing by values impossible.
			if (list.isEmpty()) {
				return null;
			}
			perField.add(list);
		}
		// LinkedHashMap keeps indexes in first-seen order, so groups come out in the order the
		// combinations produce them.
		Map<Long, List<ShardingFieldValue>> ret = new LinkedHashMap<>();
		int n = fields.length;
		int[] pos = new int[n];
		// Walks the Cartesian product of per-field values like an odometer, with the last field
		// changing fastest: with a IN (1,2) and b = 5, shardingIndex gets (1,5) and then (2,5).
		while (true) {
			FilterType[] fts = new FilterType[n];
			Object[] values = new Object[n];
			List<ShardingFieldValue> fvs = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				Cond c = perField.get(i).get(pos[i]);
				fts[i] = c.ft;
				values[i] = c.value;
				fvs.add(new ShardingFieldValue(fields[i], c.value));
			}
			long[] indexes = shardingIndex(fts, values);
			// A single null aborts the whole routing, even after earlier combinations succeeded.
			if (indexes == null) {
				return null;
			}
			for (long index : indexes) {
				// Combinations that land on the same index share one list: if (1,5) and (2,5) both
				// give index 3, index 3 holds a=1, b=5, a=2, b=5.
				ret.computeIfAbsent(index, k -> new ArrayList<>(n)).addAll(fvs);
			}
			int i = n - 1;
			// Increments the last position and carries left on wrap. When the first field wraps, i
			// drops below zero and every combination has been visited.
			while (i >= 0 && ++pos[i] == perField.get(i).size()) {
				pos[i--] = 0;
			}
			if (i < 0) {
				return ret;
			}
		}
	}

	private List<Object> explicitValues(List<Cond> conds, String field) {
		List<Object> ret = new ArrayList<>();
		for (Cond c : conds) {
			// Unlike indexesOf, which skips conditions without exact values, here one such
			// condition makes the whole field unusable. Several eq or IN conditions are
			// concatenated, not intersected.
			if (!FilterTypeUtil.isExplicit(c.ft)) {
				return null;
			}
			ret.addAll(c.ft == FilterType.in_range ? expand(c.value) : Collections.singletonList(c.value));
		}
		return ret.isEmpty() ? null : ret;
	}

	private static List<Object> expand(Object value) {
		List<Object> ret = new ArrayList<>();
		// Accepts collections and arrays of any component type through reflection; a scalar,
		// including null, becomes a one-element list.
		if (value instanceof Iterable) {
			for (Object o : (Iterable<?>) value) {
				ret.add(o);
			}
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				ret.add(Array.get(value, i));
			}
		} else {
			ret.add(value);
		}
		return ret;
	}

	/**
	 * Used where indexes come without field values (hints, primary-key lookups), so those groups
	 * carry none.
	 */
	private static Map<Long, List<ShardingFieldValue>> toMap(long[] indexes) {
		Map<Long, List<ShardingFieldValue>> ret = new LinkedHashMap<>();
		for (long index : indexes) {
			ret.put(index, Collections.<ShardingFieldValue>emptyList());
		}
		return ret;
	}

	/**
	 * 每个序号一个物理表；不存在的分表被略过，写入时则创建
	 */
	private ShardingGroupTable[] toGroups(Map<Long, List<ShardingFieldValue>> indexes, boolean create) {
		TableName tn = TableName.of(config.getTable());
		Set<String> exists = new HashSet<>();
		for (String t : getAllShardingTables(true)) {
			exists.add(t.toLowerCase());
		}
		List<ShardingGroupTable> ret = new ArrayList<>(indexes.size());
		for (Map.Entry<Long, List<ShardingFieldValue>> e : indexes.entrySet()) {
			// The physical name is derived from the logical table name and the index.
			String table = tn.getShardingTable(e.getKey());
			if (!exists.contains(table)) {
				if (!create) {
					continue;
				}
				try {
					// A missing table is created on the database route that the main table's index
					// route assigns to this index.
					String route = XDBConfig.getShardingConfigProvider().getMainConfig(config.getTable()).getOptions()
							.getIndexRoute().getRoute(e.getKey());
					XDBConfig.getTableManager().createShardingTable(route, config.getTable(), e.getKey());
				} catch (SQLException ex) {
					throw ExceptionUtil.wrap(ex);
				}
			}
			ShardingGroupTable group = new ShardingGroupTable(table);
			for (ShardingFieldValue fv : e.getValue()) {
				group.addShardingFieldValue(fv);
			}
			ret.add(group);
		}
		return ret.toArray(new ShardingGroupTable[ret.size()]);
	}

	/**
	 * 插入主表的行(都在一个分表)时，登记 主键-&gt;分片序号(及索引表字段值，按行的位置对应)待写入索引表
	 */
	private void queueIndexPK(ParamsGroup pg, long index) {
		String pkField = getPKField();
		// Rows pair up by position, and the r-th key takes the r-th value of each index field. A
		// field whose value count differs from the key count, or which has non-exact conditions,
		// contributes null. For example, keys [1,2] with f IN ('a','b') queue (1,'a') and (2,'b').
		List<Object> pks = pkField == null ? null : explicitValues(effectiveConds(pg, pkField), pkField);
		if (pks == null) {
			return;
		}
		List<String> fields = new ArrayList<>(2);
		List<List<Object>> values = new ArrayList<>(2);
		IndexDefine[] defines = config.getOptions().getIndexDefines();
		if (defines != null) {
			for (IndexDefine def : defines) {
				if (def.getTable().equals(config.getTable())) {
					fields.add(def.getField());
					values.add(explicitValues(effectiveConds(pg, def.getField()), def.getField()));
				}
			}
		}
		String route = config.getOptions().getIndexRoute().getRoute(index);
		for (int r = 0; r < pks.size(); r++) {
			List<Object> row = new ArrayList<>(fields.size());
			for (List<Object> vs : values) {
				row.add(vs != null && vs.size() == pks.size() ? vs.get(r) : null);
			}
			BatchInsertIndexPKAction.add(config.getTable(), route, pks.get(r), index, fields, row);
		}
	}

	/**
	 * 原型表是分表的模板，不存在时由原表创建
	 */
	@Override
	public void ensureTableInited() {
		// After the first success the check-then-create is skipped until clearCache resets the
		// flag. A failure leaves the flag false, so the next call retries.
		if (!tableInited) {
			TableManager tm = XDBConfig.getTableManager();
			try {
				if (!tm.existTable(TableName.of(config.getTable()).getPrototypeTable())) {
					tm.createPrototypeTable(config.getTable());
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
			tableInited = true;
		}
	}

	@Override
	public void clearCache() {
		// Also drops this table's entries from the index store.
		tableInited = false;
		if (indexPKStore != null) {
			indexPKStore.clear(config.getTable());
		}
	}

	@Override
	public void onShardingDataMoved(List<ShardingDataMoveMeta> list) {
		// Cached parent-key entries for the moved keys are dropped first, so later lookups do not
		// return the old index.
		forgetMovedPks(list);
		// 索引表的分片序号随迁移改为新的(与迁移同一事务)；索引行在首次写入时的路由上，同 QueryIndexPKAction 逐个路由更新
		if (config.isIndexPK() && config instanceof MainTableConfig) {
			String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL("update "
					+ TableName.of(config.getTable()).getPKTable() + " set findex = ? where fpk = ?"));
			// Runs one update per moved key on every database route of the index route; on a route
			// that lacks the key, the update matches no rows.
			for (String dbRoute : config.getOptions().getIndexRoute().getDbRoutes()) {
				for (ShardingDataMoveMeta dm : list) {
					try (XDBManageContext xm = XDB.get().withManageContext()) {
						xm.setRoute(dbRoute);
						XDB.get().execute(sql, dm.getToShardingIndex(), dm.getPKValue());
					} catch (SQLException e) {
						throw ExceptionUtil.wrap(e);
					}
				}
			}
		}
	}

	@Override
	public void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> list, boolean fromCluster) {
		forgetMovedPks(list);
		// Moves reported from the cluster also bump the store version.
		if (fromCluster && indexPKStore != null) {
			indexPKStore.incVersion();
		}
	}

	private void forgetMovedPks(List<ShardingDataMoveMeta> list) {
		if (indexPKStore != null) {
			for (ShardingDataMoveMeta dm : list) {
				indexPKStore.clearParentPk(config.getTable(), dm.getPKValue());
			}
		}
	}

	/**
	 * Immutable field, filter type and value triple. When built by effectiveConds, field uses the
	 * configured spelling.
	 */
	private static final class Cond {
		final String field;
		final FilterType ft;
		final Object value;

		Cond(String field, FilterType ft, Object value) {
			this.field = field;
			this.ft = ft;
			this.value = value;
		}
	}
}
