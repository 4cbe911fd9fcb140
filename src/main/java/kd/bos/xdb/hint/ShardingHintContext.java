/*
 * Carries a per-thread sharding hint: a target table plus field conditions that the sharding layer
 * can use to route statements on tables grouped with that table. Contexts form a stack on a
 * ThreadLocal, where set() pushes an instance and close() restores the one that was active before,
 * so nested try-with-resources blocks unwind correctly. tryShardingIndex turns the conditions into
 * a "select 1 from hintTable where ..." probe, routes it through the sharding engine, and reads
 * shard numbers from the routed table names. A barrier context has the reserved table name, holds
 * no conditions, and always reports that hints are skipped. Contexts convert to and from a SQL
 * comment string that embeds the table, an optional batch flag and the JSON-encoded conditions.
 */
package kd.bos.xdb.hint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingEngine;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.spare.IndexPKSpareStrategy;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.util.SQLUtil;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Only the hint table, the barrier and batch flags, and the condition map are serialized. Every
 * transient field is working state that starts at its Java default, or is reset in readObject,
 * after deserialization.
 */
@SdkPublic
public final class ShardingHintContext implements AutoCloseable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Markers for the hint string. A non-barrier hint reads prefix + table, then optionally ':' +
	 * batch_sharding, then ':' + a JSON array + suffix.
	 */
	private static final String prefix = "/*XDB:SHARDING:";
	private static final String table_barrier = "table_barrier";
	private static final String batch_sharding = "batch_sharding";
	private static final String suffix = "*/";
	static final char encode_delim = ':';

	/**
	 * Holds the context currently active on this thread; earlier contexts are reachable only
	 * through each instance's parent field.
	 */
	private static final ThreadLocal<ShardingHintContext> th = ThreadLocals.create();

	private final boolean barrier;
	private final String hintTable;
	private boolean batchSharding;
	/**
	 * Maps each field name to its conditions, so one field can carry several. It is null for a
	 * barrier, so code that reads it must test barrier first.
	 */
	private final Map<String, List<HintCondition>> cmap;

	/**
	 * Caches the probe SQL per queried config; transient, and rebuilt by readObject for
	 * non-barrier contexts.
	 */
	private transient Map<ShardingConfig, SQLInfo> exerciseShardingSQLCache;
	// 是否已预先分表索引
	private transient boolean prepareShardingIndex;

	/**
	 * @deprecated see the unified {@linkplain #create(String, HintCondition...)}
	 */
	@Deprecated
	@SdkInternal
	public static ShardingHintContext create(String hintTable, ShardingHintCondition ... hintConditions) {
		// A null or empty argument yields a context with no conditions.
		if (hintConditions == null || hintConditions.length == 0) {
			return create(hintTable, (HintCondition[]) null);
		}
		// Copies into an array whose element type is the base class; this is valid because
		// ShardingHintCondition extends HintCondition.
		HintCondition[] hs = new HintCondition[hintConditions.length];
		System.arraycopy(hintConditions, 0, hs, 0, hs.length);
		return create(hintTable, hs);
	}

	/**
	 * @deprecated see the unified {@linkplain #createAndSet(String, HintCondition...)}
	 */
	@Deprecated
	@SdkInternal
	public static ShardingHintContext createAndSet(String hintTable, ShardingHintCondition ... hintConditions) {
		ShardingHintContext ctx = create(hintTable, hintConditions);
		ctx.set();
		return ctx;
	}

	/** 创建分库分表提示上下文，其中的任何一个字段提示值都不能为null
	 */
	public static ShardingHintContext create(String hintTable, HintCondition ... hintConditions) {
		// The constructor lower-cases the table name, so every later comparison against hintTable
		// expects lower-case names.
		return new ShardingHintContext(hintTable, hintConditions);
	}

	public static ShardingHintContext createAndSet(String hintTable, HintCondition ... hintConditions) {
		ShardingHintContext ctx = new ShardingHintContext(hintTable, hintConditions);
		ctx.set();
		return ctx;
	}

	/** 此方法会创建一个分库分表提示屏障，从而跳过接下来的中间SQL的分表操作, 例如创建一个分库分表提示屏障跳过分表路由，<p>
	 * ShardingHintContext.createBarrier(); <p>
	 * // .... <p>
	 * DB.execute(..); <p>
	 * ...
	 */
	@SdkInternal
	public static ShardingHintContext createBarrier() {
		// A barrier is an ordinary context whose table name equals table_barrier; the constructor
		// recognises it by that name.
		return create(table_barrier, (HintCondition[])null);
	}

	/** 此方法会创建一个分库分表提示屏障，从而跳过接下来的中间SQL的分表操作, 例如创建一个分库分表提示屏障跳过分表路由，<p>
	 * ShardingHintContext.createBarrierAndSet(); <p>
	 * // 这里执行的相关语句不会做分表路由  <p>
	 * DB.execute(..); <p>
	 * ...
	 */
	@SdkInternal
	public static ShardingHintContext createBarrierAndSet() {
		return createAndSet(table_barrier, (HintCondition[])null);
	}

	@SdkInternal
	public static ShardingHintContext get() {
		// Returns null when no context has been set on this thread.
		return th.get();
	}

	/** 专为子SQL嵌套且group hint tableA查询触发时，将group hint tableA转为hint table B查询，提高分表命中效率
	 *
	 * 判断，如分配主表hint tableA，当前group hint tableB，是否可以将hint tableA转为tableB，提高分表命中率
	 */
	@SdkInternal
	public static boolean canHintNestedIfExistsGroupHintTable(String groupHintTable) {
		// With no active context the answer is true. If the group table has no config, the answer
		// is false. A group table that is a main table, or one equal to the context's table, gives
		// true. If the context's table is a main table, the answer is true only when the group
		// table is outside its group tables. Otherwise, the group table's parent chain is walked,
		// and reaching the context's config or table gives false.
		ShardingHintContext ctx = th.get();
		if (ctx != null) {
			groupHintTable = groupHintTable.toLowerCase();

			ShardingConfig shardingConfig = XDBConfig.getShardingConfigProvider()
					.getConfig(groupHintTable);
			if (shardingConfig == null) {
				return false;
			}
			if (shardingConfig instanceof MainTableConfig) {
				return true;
			}
			if (ctx.hintTable.equals(groupHintTable)) {
				return true;
			}
			ShardingConfig ctxShardingConfig = XDBConfig.getShardingConfigProvider()
					.getConfig(ctx.hintTable);
			if (ctxShardingConfig instanceof MainTableConfig) {
				return !((MainTableConfig) ctxShardingConfig).getGroupTables().contains(groupHintTable);
			}
			while (shardingConfig instanceof ChildrenTableConfig) {
				shardingConfig = ((ChildrenTableConfig) shardingConfig).getParent();
				if (shardingConfig == ctxShardingConfig || shardingConfig.getTable().equals(ctx.hintTable)) {
					return false;
				}
			}
		}
		return true;
	}

	@Deprecated
	@SdkInternal
	public static final class ShardingHintCondition extends HintCondition {
		public ShardingHintCondition(String field, FilterType filterType, Object value) {
			super(field, filterType, value);
		}
	}


	/**
	 * While caching is on, cacheRet keeps the first computed result and returns it on later calls
	 * whatever config they pass.
	 */
	private transient boolean cacheHintShardingIndex = true;
	private transient long[] cacheRet;
	/**
	 * Built once on the first call to toShardingHintString and reused after that.
	 */
	private transient String shardingHint;
	private transient boolean skipHint;
	/**
	 * Set while doShardingIndex routes its probe, so a nested tryShardingIndex reached through the
	 * engine returns null instead of recursing.
	 */
	private transient boolean usingHint;
	/**
	 * The context that was active when set() ran; close() puts it back.
	 */
	private transient ShardingHintContext parent;



	/**
	 * Conditions sharing a field name are appended in argument order to the same list.
	 */
	private ShardingHintContext(String hintTable, HintCondition ... cs) {
		this.hintTable = hintTable.toLowerCase();
		barrier = table_barrier.equals(this.hintTable);
		if (barrier) {
			cmap = null;
			exerciseShardingSQLCache = null;
		} else {
			cmap = new HashMap<>();
			exerciseShardingSQLCache = new HashMap<>();
			if (cs != null) {
				for (HintCondition c : cs) {
					List<HintCondition> list = cmap.computeIfAbsent(c.field, k -> new ArrayList<>());
					list.add(c);
				}
			}
		}
	}

	/**
	 * Each set() must be matched by close() in reverse order, because close restores exactly the
	 * parent captured here.
	 */
	public void set() {
		parent = th.get();
		th.set(this);
	}

	/**
	 * Only records a flag for isPrepareShardingIndex; nothing in this class reads it otherwise.
	 */
	public ShardingHintContext prepareShardingIndex() {
		prepareShardingIndex = true;
		return this;
	}

	@SdkInternal
	public boolean isPrepareShardingIndex() {
		return prepareShardingIndex;
	}

	@SdkInternal
	public boolean isBarrier() {
		return barrier;
	}

	@SdkInternal
	public boolean isSkipHint() {
		// A barrier always counts as skipped, whatever setSkipHint was given.
		return skipHint || barrier;
	}

	@SdkInternal
	public void setSkipHint(boolean skipHint) {
		this.skipHint = skipHint;
	}

	@SdkInternal
	public boolean isBatchShardingEnabled() {
		return batchSharding;
	}

	@SdkInternal
	public void setBatchShardingEnabled(boolean batchSharding) {
		this.batchSharding = batchSharding;
	}

	@SdkInternal
	public ShardingHintContext cacheHintShardingIndex(boolean cacheHintShardingIndex) {
		this.cacheHintShardingIndex = cacheHintShardingIndex;
		return this;
	}

	@SdkInternal
	public boolean isHintForTable(String table) {
		table = table.toLowerCase();
		if (hintTable.equals(table)) {
			return true;
		}
		ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(table);
		while (config instanceof ChildrenTableConfig) {
			config = ((ChildrenTableConfig)config).getParent();
			if (config.getTable().equals(hintTable)) {
				return true;
			}
		}
		return false;
	}

	@SdkInternal
	public List<HintCondition> effectiveHintCondition(ShardingConfig config) {
		if (barrier || skipHint || cmap.isEmpty()) {
			return null;
		}
		if (!isConfigMatchHinttable(config)) {
			return null;
		}

		ShardingConfig hintConfig = findHintConfig();
		if (hintConfig == null) {
			return null;
		}
		if (!hintConfig.getTable().equals(config.getTable())) {
			if (!(config instanceof ChildrenTableConfig)) {
				return null;
			}
			ShardingConfig parentConfig = ((ChildrenTableConfig) config).getParent();
			if (!hintConfig.getTable().equals(parentConfig.getTable())) {
				return null;
			}
			if (!(hintConfig.getShardingStrategy() instanceof IndexPKSpareStrategy)) {
				return null;
			}
		}

		String[] shardingFields = hintConfig.getShardingFields();

		List<HintCondition> conditionList = new ArrayList<>(1);
		for (String field : shardingFields) {
			// cmap.get cannot return null here, because findHintConfig only returns configs whose
			// sharding fields are all keys of cmap.
			conditionList.addAll(cmap.get(field));
		}

		return conditionList;
	}

	@SdkInternal
	public long[] tryShardingIndex(ShardingConfig config) {
		if (barrier || skipHint || usingHint
				|| cmap.isEmpty()) {
			return null;
		}
		if (!isConfigMatchHinttable(config)) {
			return null;
		}
		if (cacheHintShardingIndex) {
			if (cacheRet == null) {
				usingHint = true;
				try {
					cacheRet = doShardingIndex(config);
				} finally {
					usingHint = false;
				}
			}
			return cacheRet;
		}
		usingHint = true;
		try {
			return doShardingIndex(config);
		} finally {
			usingHint = false;
		}
	}

	@SuppressWarnings("all")
	private long[] doShardingIndex(ShardingConfig config) {
		// Lists the main config and any spare-strategy configs whose fields are all hinted, with
		// containment duplicates merged.
		List<ShardingConfig> ret = findAllHintConfig();
		if (ret == null || ret.isEmpty()) {
			return null;
		}
		// The cache is keyed by config, but the SQL built below depends only on hintTable and the
		// conditions.
		SQLInfo exerciseSI = exerciseShardingSQLCache.get(config);
		if (exerciseSI == null) {
			StringBuilder exerciseShardingSQL = new StringBuilder(128);
			exerciseShardingSQL.append("select 1 from ").append(hintTable).append(" where ");

			List<Object> params = new ArrayList<>(10);
			List<String> fieldStr = new ArrayList<>(10);

			// A field shared by two configs in ret adds its conditions once for each config.
			for (ShardingConfig shardingConfig : ret) {
				String[] shardingFields = shardingConfig.getShardingFields();
				for (String field : shardingFields) {
					List<HintCondition> hintConditionList = cmap.get(field);
					for (HintCondition c : hintConditionList) {
						FilterType ft = c.filterType;


						Object value = c.value;
						// Null values are rejected up front because they cannot be bound as a
						// routing value.
						if (value == null) {
							throw new UnsupportedOperationException("Sharding hint field value can not be null: " + field);
						}
						// Collections and other iterables become Object[] so that
						// java.lang.reflect.Array can index them below.
						if (value instanceof Collection) {
							value = ((Collection<?>)value).toArray();
						} else if (value instanceof Iterable) {
							List<Object> list = new ArrayList<>();
							for (Object o : (Iterable<?>)value) {
								list.add(o);
							}
							value = list.toArray();
						}

						// A scalar given with in_range becomes eq, and with not_in_range becomes
						// not_eq. For example, in_range with the value 5 produces "f=?" bound to
						// 5.
						if ((ft == FilterType.in_range || ft == FilterType.not_in_range) && !value.getClass().isArray()) {
							if (ft == FilterType.in_range) {
								ft = FilterType.eq;
							} else {
								ft = FilterType.not_eq;
							}
						}

						switch(ft) {
							// Requires an array of at least two elements; only the first two serve
							// as bounds.
							case between_and: {
								fieldStr.add(field + " between ? and ?");
								params.add(Array.get(value, 0));
								params.add(Array.get(value, 1));
								break;
							}
							case not_between_and: {
								fieldStr.add(field + " not between ? and ?");
								params.add(Array.get(value, 0));
								params.add(Array.get(value, 1));
								break;
							}
							case in_range: {
								int len = Array.getLength(value);
								// An empty list gives the always-false "1 != 1". One element gives
								// "f=?". For example, [3,7,9] gives SQLUtil.inSQL(f, 3) with three
								// bound values.
								if (len == 0) {
									fieldStr.add("1 != 1");
								} else if (len == 1) {
									fieldStr.add(field + "=?");
									params.add(Array.get(value, 0));
								} else {
									fieldStr.add(SQLUtil.inSQL(field, len));
									for (int j = 0; j < len; j++) {
										params.add(Array.get(value, j));
									}
								}
								break;
							}
							case not_in_range: {
								int len = Array.getLength(value);
								// An empty exclusion list excludes nothing, so it adds the
								// always-true "1=1".
								if (len == 0) {
									fieldStr.add("1=1");
								} else if (len == 1) {
									fieldStr.add(field + "!=?");
									params.add(Array.get(value, 0));
								} else {
									fieldStr.add(SQLUtil.notInSQL(field, len));
									for (int j = 0; j < len; j++) {
										params.add(Array.get(value, j));
									}
								}
								break;
							}
							// getCP supplies the operator text; the value is bound as a single
							// parameter even when it is an array.
							case eq: case ge: case gt: case le: case like: case lt: case not_eq: case not_like: {
								fieldStr.add(field + ft.getCP() +"?");
								params.add(value);
								break;
							}
							default: {
								throw new UnsupportedOperationException("Not support sharding hint comparator: " + ft);
							}
						}
					}
				}
			}

			// Joins the parts with " and ". For example, a=? plus b between ? and ? gives "select
			// 1 from t where a=? and b between ? and ?".
			for (int i = 0; i < fieldStr.size(); i++) {
				if (i != 0) {
					exerciseShardingSQL.append(" and ");
				}
				exerciseShardingSQL.append(fieldStr.get(i));
			}
			exerciseSI = new SQLInfo(exerciseShardingSQL.toString(), params.toArray(), false);
			exerciseShardingSQLCache.put(config, exerciseSI);
		}
		// Each SQLInfo in the result targets one routed physical table.
		ShardingEngine engine = ShardingEngineFactory.get();
		ShardingResult sr = engine.sharding(exerciseSI.getSql(), exerciseSI.getParams());
		List<Long> indexies = new ArrayList<>(sr.getSQLInfos().length);
		StringBuilder sb = new StringBuilder(8);
		for (SQLInfo si : sr.getSQLInfos()) {
			String s = si.getSql();
			// the sharding index follows the first '$' in the routed table name
			s = s.substring(s.indexOf('$') + 1);
			// For example, "select 1 from t_a$12 where ..." gives "12" and then 12. With no '$',
			// indexOf returns -1, so scanning starts at "select", finds no digit, and adds
			// nothing.
			for (char ch : s.toCharArray()) {
				if (!Character.isDigit(ch)) {
					break;
				}
				sb.append(ch);
			}
			// Routed statements without a numeric suffix contribute no index.
			if (sb.length() > 0) {
				indexies.add(Long.parseLong(sb.toString()));
				sb.setLength(0);
			}
		}
		return ArrayUtil.toArray(indexies);
	}

	/**
	 * True when every sharding field of config is hinted; a config with no sharding fields also
	 * matches.
	 */
	private boolean isMatchFields(ShardingConfig config) {
		String[] shardingFields=config.getShardingFields();
		for (String f : shardingFields) {
			if (!cmap.containsKey(f)) {
				return false;
			}
		}
		return true;
	}

	/*
	 * 判断两个ShardingConfig的shardingFields是否互为包含
	 * 是 -- 返回元素多的那个
	 * 否 -- 跳过，不处理
	 * */
	static List<ShardingConfig> getDeduplicatedList(List<ShardingConfig> shardingConfigList) {
		List<ShardingConfig>deduplicatedList=new ArrayList<>();
		for (ShardingConfig current : shardingConfigList) {
			boolean foundDuplicate=false;

			for (int i=0;i<deduplicatedList.size();i++) {

				ShardingConfig saved=deduplicatedList.get(i);
				if (isDuplicateByArrayContain(current,saved)) {
					ShardingConfig keptConfig=getMoreElementsConfig(current,saved);
					deduplicatedList.set(i,keptConfig);
					foundDuplicate=true;
					break;
				}
			}


			if (!foundDuplicate) {
				deduplicatedList.add(current);
			}
		}

		return deduplicatedList;
	}


	/**
	 * Two empty field sets count as duplicates, but an empty set never matches a non-empty one.
	 * For example, {a} and {a,b} are duplicates.
	 */
	static boolean isDuplicateByArrayContain(ShardingConfig a, ShardingConfig b) {

		Set<String>setA=arrayToSet(a.getShardingFields());

		Set<String>setB=arrayToSet(b.getShardingFields());

		if (setA.isEmpty() && setB.isEmpty()) {
			return true;
		}
		if (setA.isEmpty() || setB.isEmpty()) {
			return false;
		}

		return setA.containsAll(setB) || setB.containsAll(setA);
	}


	static ShardingConfig getMoreElementsConfig(ShardingConfig a, ShardingConfig b) {
		Set<String> setA = arrayToSet(a.getShardingFields());

		Set<String> setB = arrayToSet(b.getShardingFields());

		// On equal sizes the second argument wins, which is the already-kept entry in
		// getDeduplicatedList.
		return setA.size() > setB.size() ? a : b;
	}

	static Set<String> arrayToSet(String[] array) {
		// Null or empty arrays give a fresh empty set, so callers never receive null.
		if (array == null || array.length == 0) {
			return new HashSet<>();
		}
		return new HashSet<>(Arrays.asList(array));
	}

	private boolean isConfigMatchHinttable(ShardingConfig config) {
		// Climbs to the top of the parent chain and expects that root to be a MainTableConfig.
		while (config instanceof ChildrenTableConfig) {
			config = ((ChildrenTableConfig) config).getParent();
		}
		return ((MainTableConfig)config).getGroupTables().contains(hintTable);
	}

	@SdkInternal
	public ShardingConfig findHintConfig() {
		// Returns the main config when all of its fields are hinted; otherwise the first
		// spare-strategy config whose fields all are. Returns null when there is no config, it is
		// disabled, or nothing matches.
		ShardingConfig hintConfig = XDBConfig.getShardingConfigProvider().getConfig(hintTable);
		if (hintConfig == null || !hintConfig.isEnabled()) {
			return null;
		}
		if (!isMatchFields(hintConfig)) {
			boolean fit = false;
			for (ShardingStrategy ss : ((AbstractShardingStrategy)hintConfig.getShardingStrategy()).getCreateSpareStrategies()) {
				if (isMatchFields(ss.getConfig())) {
					hintConfig = ss.getConfig();
					fit = true;
					break;
				}
			}
			if (!fit) {
				return null;
			}
			return hintConfig;
		}
		return hintConfig;
	}

	@SdkInternal
	public List<ShardingConfig> findAllHintConfig() {
		// Unlike findHintConfig, this keeps every matching config rather than stopping at the
		// first.
		ShardingConfig hintConfig = XDBConfig.getShardingConfigProvider().getConfig(hintTable);
		if (hintConfig == null || !hintConfig.isEnabled()) {
			return null;
		}
		List<ShardingConfig> shardingConfigList = new ArrayList<>(3);

		if (isMatchFields(hintConfig)) {
			shardingConfigList.add(hintConfig);
		}
		for (ShardingStrategy ss : ((AbstractShardingStrategy)hintConfig.getShardingStrategy()).getCreateSpareStrategies()) {
			if (isMatchFields(ss.getConfig())) {
				shardingConfigList.add(ss.getConfig());
			}
		}

		return getDeduplicatedList(shardingConfigList);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// batchSharding is not transient, so it survives. cacheRet, shardingHint, parent and the
		// skip and in-use flags come back at their defaults, and caching is switched back on.
		in.defaultReadObject();
		cacheHintShardingIndex = true; // reset cacheShardingIndex=true for down stream to self control
		if (!barrier) {
			exerciseShardingSQLCache = new HashMap<>();
		}
	}

	@Override
	public void close() {
		// Restores the parent captured by set() even if another context was pushed on top, or
		// clears the slot when there was no parent.
		if (parent != null) {
			th.set(parent);
		} else {
			th.remove();
		}
	}

	@Override
	public String toString() {
		String s = toShardingHintString();
		// Caps the text at 512 characters plus "...", since the JSON conditions can be long.
		if (s.length() > 512) {
			s = s.substring(0, 512) + "...";
		}
		return s;
	}

	@SdkInternal
	public String toShardingHintString() {
		if (shardingHint == null) {
			String ss = batchSharding ? (encode_delim + batch_sharding) : "";
			if (barrier) {
				shardingHint = prefix + hintTable + ss + suffix;
			} else {
				List<String> fields = new ArrayList<>(cmap.size());
				for (List<HintCondition> cs : cmap.values()) {
					for (HintCondition c : cs) {
						fields.add(c.toJson());
					}
				}
				shardingHint = prefix + hintTable + ss + encode_delim + JSON.toJSONString(fields)  + suffix;
			}
		}
		return shardingHint;
	}

	@SdkInternal
	public static ShardingHintContext fromShardingHintString(String shardingHint) {
		// Returns null when the text lacks the prefix or the suffix.
		if (shardingHint.startsWith(prefix) && shardingHint.endsWith(suffix)) {
			try {
				String content = shardingHint.substring(prefix.length(), shardingHint.length() - suffix.length());
				int p = content.indexOf(encode_delim);
				// With no delimiter, p is -1, so content stays whole; for a plain barrier that
				// content is "table_barrier".
				String hintTable = p == -1 ? content : content.substring(0, p);
				content = content.substring(p + 1);

				boolean batchShardingEnabled = false;
				// For example, "t_a:batch_sharding:[...]" leaves "[...]". For
				// "table_barrier:batch_sharding", Math.min(14, 15) leaves an empty string.
				if (content.startsWith(batch_sharding)) {
					batchShardingEnabled = true;
					// a barrier hint ends right after batch_sharding, with no delimiter following
					content = content.substring(Math.min(content.length(), batch_sharding.length() + 1));
				}
				if (table_barrier.equals(hintTable)) {
					ShardingHintContext ctx = createBarrier();
					ctx.setBatchShardingEnabled(batchShardingEnabled);
					return ctx;
				}
				// A non-barrier hint without a JSON part fails here, and the catch below wraps
				// that failure.
				JSONArray array = JSON.parseArray(content);
				int n = array.size();

				HintCondition[] cs = new HintCondition[n];
				for (int i = 0; i < n; i++) {
					cs[i] = HintCondition.fromJson(array.getString(i));
				}
				ShardingHintContext ctx = create(hintTable, cs);
				ctx.setBatchShardingEnabled(batchShardingEnabled);
				return ctx;
			} catch (Exception e) {
				// Any parse or construction failure is rethrown with the full hint text attached.
				throw ExceptionUtil.wrap("Incorrect sharding hint: " + shardingHint, e);
			}
		}
		return null;
	}
}
