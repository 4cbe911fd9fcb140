/*
 * Holds the sharding layer's settings in two tiers. Static fields are process-wide, and several of
 * them are kept current by ConfigurationUtil observers registered in the static block. Instance
 * fields live on the object that get() always returns, and several are read once from system
 * properties. setup and the setupX methods install collaborators (table manager factory,
 * connection provider, lock, ID generator, runtime, suppliers) before use. Getters that depend on
 * a supplier fall back to a fixed value while none is installed. Because get() always returns the
 * same object, its instance fields act process-wide as well.
 */
package kd.bos.xdb;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.dlock.DLockImpl;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.tablerw.DefaultShardingRuntime;
import kd.bos.xdb.sharding.tablerw.ShardingRuntime;
import kd.bos.xdb.tablemanager.DefaultTableManagerFactory;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;

public class XDBConfig {
	/**
	 * Created before the static fields below get their initial values. This is harmless because
	 * construction only runs the instance field initializers.
	 */
	private static final XDBConfig instance = new XDBConfig();
	
	/**
	 * Replaced by setup only when a non-null factory is passed; getTableManager delegates to
	 * whichever factory is current.
	 */
	private static TableManagerFactory tmf = new DefaultTableManagerFactory();
	private static ShardingRuntime shardingRuntime = new DefaultShardingRuntime();
	/**
	 * These stay null until installed. isXDBEnabled, isMergeStableEnable and
	 * handleWebRequestTimeout check for null and fall back to false or Integer.MAX_VALUE. The
	 * plain supplier getters return the field as it is and may hand back null.
	 */
	private static Supplier<XDBExternal> xdbExternalSupplier;
	private static Supplier<Boolean> xdbEnableSupplier;
	private static Supplier<Boolean> mergeStableEnableSupplier;
	private static Supplier<Integer> webRequestTimeoutSupplier;
	private static boolean paramWithKSQLTimePattern = false;
	private static boolean paramUseOpenGaussFiller = true;
	private static int exceedShardingtableQueryLimit = 12;
	private static boolean distinctTransGroupby = false;

	private static int mergeStableParallelSize = 3;
	private static int mergeStreamParallelSize = 10;
	private static int mergePerSegSize = 3;
	private static int mergePerStoreSize = 10;
	private static boolean mergeSegParallelExecute = true;

	private static boolean parseSkip = true;

	/**
	 * Only ever replaced with a new set and never changed in place, so a reader sees either the
	 * old set or the new one.
	 */
	private static Set<String> ignoreNotifyCacheNumbers = new HashSet<>();
	
	private static boolean indexStandardLimit = true;

	private static boolean updateShardAttributeLimit = true;
	private static int updateShardAttributeMoveMaxRow = 1000;

	private static boolean enableArchiveWriteable = false;

	private static int extcontextLevelMaxLevel = Integer.MAX_VALUE;
	
	static {
		ConfigurationUtil.observeBoolean("xdb.param.withKSQLTimePattern", false, v -> paramWithKSQLTimePattern = v);
		ConfigurationUtil.observeInteger("xdb.exceed.shardingtable.query.limit", 12, v -> exceedShardingtableQueryLimit = v);
		ConfigurationUtil.observeBoolean("xdb.distinct.trans.groupby", false, v -> distinctTransGroupby = v);

		// Each change wraps the boolean in a new constant supplier. Until the callback has run,
		// the supplier is null and isMergeStableEnable returns false.
		ConfigurationUtil.observeBoolean("xdb.merge.stable.enable", true, v -> setMergeStableEnableSupplier(() -> v ));
		// Values of 1 or less become 2: 0 or 1 gives 2, while 5 stays 5. The per-seg and per-store
		// sizes use the same clamp, but the stream size on the next line is stored without it.
		ConfigurationUtil.observeInteger("xdb.merge.stable.parallel.size", 3, v -> mergeStableParallelSize = v > 1 ? v : 2);
		ConfigurationUtil.observeInteger("xdb.merge.stream.parallel.size", 10, v -> mergeStreamParallelSize = v);
		ConfigurationUtil.observeInteger("xdb.merge.per.seg.size", 3, v -> mergePerSegSize = v > 1 ? v : 2);
		ConfigurationUtil.observeInteger("xdb.merge.per.store.size", 10, v -> mergePerStoreSize = v > 1 ? v : 2);
		ConfigurationUtil.observeBoolean("xdb.merge.parallel.execute", true, v -> mergeSegParallelExecute = v);
		ConfigurationUtil.observeBoolean("xdb.parse.skip.enable", true, v -> parseSkip = v);
		// A null or empty value leaves the previous set in place, so the list can't be emptied
		// this way. Entries are split on commas without trimming, so "a, b" yields "a" and " b".
		ConfigurationUtil.observeString("xdb.notify.cache.ignore.numbers", "", v -> {
			if (null != v && v.length() > 0) {
				ignoreNotifyCacheNumbers = new HashSet<>(Arrays.asList(v.split(",")));
			}
		});

		ConfigurationUtil.observeBoolean("xdb.index.standard.limit", false, v -> indexStandardLimit = v);

		ConfigurationUtil.observeBoolean("xdb.update.shard.attribute.limit", true, v -> updateShardAttributeLimit = v);
		ConfigurationUtil.observeInteger("xdb.update.shard.attribute.move.maxRow", 1000,
				v -> updateShardAttributeMoveMaxRow = v);

		ConfigurationUtil.observeBoolean("xdb.archive.writeable", false, v -> enableArchiveWriteable = v);
		// The default passed is the field's current value, Integer.MAX_VALUE, so with no
		// configured value the level stays unbounded.
		ConfigurationUtil.observeInteger("xdb.ext.context.maxLevel", extcontextLevelMaxLevel, v -> extcontextLevelMaxLevel = v);
	}
	
	private int queryTimeoutSeconds = 300;
	private int waitRWseconds = 30;
	private int queryFetchSize = 1000;
	
	/**
	 * Parsed when the instance is built during class initialization. A non-numeric property throws
	 * NumberFormatException at that point, which surfaces as an ExceptionInInitializerError. The
	 * same holds for every Integer.parseInt field below.
	 */
	private int singleParallelSize = Integer.parseInt(System.getProperty("xdb.single.parallel_query_size", "3"));
	private int globalParallelSize = Integer.parseInt(System.getProperty("xdb.global.parallel_query_size", "12"));
	
	private boolean enableParallelExecute = true;
	private boolean forceParallelConn = false;
	private boolean ignoreUnsupportedStatement = true;
	
	private boolean useKSQL = false;
	private int fetchSize = -1;
	
	private KSQLTransfer KSqlTransfer;

	private boolean devMode = false;
  	private boolean pkSeg = false;
  	private int modMax = 10000;
	private boolean enableSharding = false;
	private boolean shardingSameGroupTable = true;
	private boolean enableLogShardingSQL = true;
	private boolean enableLogNoShardingSQL = true;
	private boolean enableLogStat = true;
	private boolean spaceAsEmptyString = false;
	private boolean mixSharding = Boolean.parseBoolean(System.getProperty("xdb.mixSharding", "true"));

	private int cacheDefaultSize = Integer.parseInt(System.getProperty("xdb.cache.default.size", "10240"));
	private int cacheShardingFieldValueSize = Integer.parseInt(System.getProperty("xdb.cache.shardingfieldvalue.size", "10240"));
	private int cachePKSize = Integer.parseInt(System.getProperty("xdb.cache.pk.size", "10240"));

	/**
	 * With the property absent, the default is 1024*1024 = 1048576.
	 */
	private int cacheSqlMaxLength = Integer.parseInt(System.getProperty("xdb.cache.sql.maxLength", String.valueOf(1024*1024)));
	private int cacheSqlSize = Integer.parseInt(System.getProperty("xdb.cache.sql.size", "10240"));

	private int queryIndexBatchSize = Integer.parseInt(System.getProperty("xdb.query.index.batchsize", "2000"));
	private int updateIndexBatchSize = Integer.parseInt(System.getProperty("xdb.update.index.batchsize", "500"));

	public static XDBConfig get() {
		return instance;
	}
	
	/**
	 * A null tmf, xdbExternalSupplier or dsp keeps the current value. ssf and scp, however, are
	 * always forwarded to ShardingEngineFactory.setup, nulls included.
	 */
	public static void setup(TableManagerFactory tmf, ShardingSQLCacheFactory ssf, ShardingConfigProvider scp,
			ConnectionProvider dsp, Supplier<XDBExternal> xdbExternalSupplier) {
		if (tmf != null) {
			XDBConfig.tmf = tmf;
		}
		if (xdbExternalSupplier != null) {
			XDBConfig.xdbExternalSupplier = xdbExternalSupplier;
		}
		
		ShardingEngineFactory.setup(ssf, scp);
		if (dsp != null) {
			ConnectionProvider.set(dsp);
		}
	}
	
	public static void setupDLock(DLock dlock) {
		DLockImpl.setupDLock(dlock);
	}
	
	public static void setupIDGenner(IDGenner genner) {
		IDUtil.setIDGenner(genner);
	}

	public static void setupShardingRuntime(ShardingRuntime shardingRuntime) {
		XDBConfig.shardingRuntime = shardingRuntime;
	}
	
	public static void setupGovernTimeout(Supplier<Integer> webRequestTimeoutSupplier) {
		XDBConfig.webRequestTimeoutSupplier = webRequestTimeoutSupplier;
	}
	
	public static void setupXDBEnable(Supplier<Boolean> xdbEnableSupplier) {
		XDBConfig.xdbEnableSupplier = xdbEnableSupplier;
	}
	
	public static Supplier<Boolean> getXDBEnableSupplier() {
		return XDBConfig.xdbEnableSupplier;
	}

	public static Supplier<Boolean> getMergeStableEnableSupplier() {
		return mergeStableEnableSupplier;
	}

	public static void setMergeStableEnableSupplier(Supplier<Boolean> mergeStableEnableSupplier) {
		XDBConfig.mergeStableEnableSupplier = mergeStableEnableSupplier;
	}

	public static TableManager getTableManager() {
		return tmf.getTableManager();
	}
	
	public static ShardingSQLCache getShardingSQLCache() {
		return ShardingEngineFactory.getShardingSQLCache();
	}

	public static ShardingConfigProvider getShardingConfigProvider() {
		return ShardingEngineFactory.getShardingConfigProvider();
	}
	
	public static ConnectionProvider getConnectionProvider() throws Exception {
		return ConnectionProvider.get();
	}
	
	static Supplier<XDBExternal> getXDBExternalSupplier() {
		return xdbExternalSupplier;
	}
	
	/**
	 * Returns false when no supplier is installed. A supplier that returns null throws
	 * NullPointerException when its Boolean is unboxed.
	 */
	public static boolean isXDBEnabled() {
		return xdbEnableSupplier != null && xdbEnableSupplier.get();
	}
	
	/**
	 * Returns Integer.MAX_VALUE when no supplier is installed. As with isXDBEnabled, a null from
	 * the supplier fails on unboxing.
	 */
	public static int handleWebRequestTimeout() {
		return webRequestTimeoutSupplier != null ? webRequestTimeoutSupplier.get() : Integer.MAX_VALUE;
	}
	
	public static ShardingRuntime getShardingRuntime() {
		return shardingRuntime;
	}

	public int getQueryTimeoutSeconds() {
		return queryTimeoutSeconds;
	}

	public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
		this.queryTimeoutSeconds = queryTimeoutSeconds;
	}
	
	public int getWaitRWseconds() {
		return waitRWseconds;
	}

	public void setWaitRWseconds(int waitRWseconds) {
		this.waitRWseconds = waitRWseconds;
	}

	public int getQueryFetchSize() {
		return queryFetchSize;
	}

	public void setQueryFetchSize(int queryFetchSize) {
		this.queryFetchSize = queryFetchSize;
	}

	public boolean isEnableParallelExecute() {
		return enableParallelExecute;
	}

	public void setEnableParallelExecute(boolean enableParallelExecute) {
		this.enableParallelExecute = enableParallelExecute;
	}

	public boolean isForceParallelConn() {
		return forceParallelConn;
	}

	public void setForceParallelConn(boolean forceParallelConn) {
		this.forceParallelConn = forceParallelConn;
	}

	public KSQLTransfer getKSqlTransfer() {
		return KSqlTransfer;
	}

	public void setKSqlTransfer(KSQLTransfer kSqlTransfer) {
		KSqlTransfer = kSqlTransfer;
	}

	public boolean isUseKSQL() {
		return useKSQL;
	}

	public void setUseKSQL(boolean useKSQL) {
		this.useKSQL = useKSQL;
	}
	
	/**
	 * Always returns false, and the matching setter ignores its argument.
	 */
	@Deprecated
	public boolean isEnableLogOriginalSQL() {
		return false;
	}
	
	@Deprecated
	public void setEnableLogOriginalSQL(boolean enableLogOriginalSQL) {
	}
	
	public boolean isEnableLogShardingSQL() {
		return enableLogShardingSQL;
	}

	public void setEnableLogShardingSQL(boolean enableLogShardingSQL) {
		this.enableLogShardingSQL = enableLogShardingSQL;
	}

	public boolean isEnableLogNoShardingSQL() {
		return enableLogNoShardingSQL;
	}

	public void setEnableLogNoShardingSQL(boolean enableLogNoShardingSQL) {
		this.enableLogNoShardingSQL = enableLogNoShardingSQL;
	}

	public boolean isIgnoreUnsupportedStatement() {
		return ignoreUnsupportedStatement;
	}

	public void setIgnoreUnsupportedStatement(boolean ignoreUnsupportedStatement) {
		this.ignoreUnsupportedStatement = ignoreUnsupportedStatement;
	}

	public boolean isEnableSharding() {
		return enableSharding;
	}

	public void setEnableSharding(boolean enableSharding) {
		this.enableSharding = enableSharding;
	}

	public boolean isEnableLogStat() {
		return enableLogStat;
	}

	public void setEnableLogStat(boolean enableLogStat) {
		this.enableLogStat = enableLogStat;
	}

	public int getSingleParallelSize() {
		return singleParallelSize;
	}

	public void setSingleParallelSize(int singleParallelSize) {
		this.singleParallelSize = singleParallelSize;
	}

	/**
	 * Backed by the static field that the observer also writes. A value set through this instance
	 * therefore applies process-wide, and it is replaced whenever the observer callback runs.
	 */
	public int getExceedShardingtableQueryLimit() {
		return exceedShardingtableQueryLimit;
	}

	public void setExceedShardingtableQueryLimit(int exceedShardingtableQueryLimit) {
		XDBConfig.exceedShardingtableQueryLimit = exceedShardingtableQueryLimit;
	}

	public int getGlobalParallelSize() {
		return globalParallelSize;
	}

	public void setGlobalParallelSize(int globalParallelSize) {
		this.globalParallelSize = globalParallelSize;
	}

	/**
	 * Reads the supplier installed by the observer or by setMergeStableEnableSupplier, and returns
	 * false while there is none.
	 */
	public static boolean isMergeStableEnable() {
		return mergeStableEnableSupplier != null && mergeStableEnableSupplier.get();
	}

	public static int getMergeStableParallelSize() {
		return mergeStableParallelSize;
	}

	public static int getMergeStreamParallelSize() {
		return mergeStreamParallelSize;
	}

	public static int getMergePerSegSize() {
		return mergePerSegSize;
	}

	public static int getMergePerStoreSize() {
		return mergePerStoreSize;
	}

	public static boolean isMergeSegParallelExecute() {
		return mergeSegParallelExecute;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public boolean isSpaceAsEmptyString() {
		return spaceAsEmptyString;
	}

	public void setSpaceAsEmptyString(boolean spaceAsEmptyString) {
		this.spaceAsEmptyString = spaceAsEmptyString;
	}

	public boolean isDevMode() {
		return devMode;
	}

	public void setDevMode(boolean devMode) {
		this.devMode = devMode;
	}

	public int getModMax() {
		return modMax;
	}

	public void setModMax(int modMax) {
		this.modMax = modMax;
	}

	public boolean isPkSeg() {
		return pkSeg;
	}

	public void setPkSeg(boolean pkSeg) {
		this.pkSeg = pkSeg;
	}

	public int getCacheSqlMaxLength() {
		return cacheSqlMaxLength;
	}

	public int getCacheSqlSize() {
		return cacheSqlSize;
	}

	public int getCacheDefaultSize() {
		return cacheDefaultSize;
	}

	public int getCachePKSize() {
		return cachePKSize;
	}

	public int getCacheShardingFieldValueSize() {
		return cacheShardingFieldValueSize;
	}

	public boolean isShardingSameGroupTable() {
		return shardingSameGroupTable;
	}

	public void setShardingSameGroupTable(boolean shardingSameGroupTable) {
		this.shardingSameGroupTable = shardingSameGroupTable;
	}

	public boolean isMixSharding() {
		return mixSharding;
	}

	public void setMixSharding(boolean mixSharding) {
		this.mixSharding = mixSharding;
	}

	public static boolean isParamWithKSQLTimePattern() {
		return paramWithKSQLTimePattern;
	}

	public static boolean isDistinctTransGroupby() {
		return distinctTransGroupby;
	}
	
	/**
	 * Nothing in this class assigns this field, so this returns its initializer value, true.
	 */
	public static boolean paramUseOpenGaussFiller() {
		return paramUseOpenGaussFiller;
	}

	public int getQueryIndexBatchSize() {
		return queryIndexBatchSize;
	}

	public int getUpdateIndexBatchSize() {
		return updateIndexBatchSize;
	}

	/**
	 * Instance accessors over a static field, so setParseSkip changes the value for every caller
	 * and competes with the observer the same way the sharding-table limit does.
	 */
	public boolean isParseSkip() {
		return parseSkip;
	}

	public void setParseSkip(boolean parseSkip) {
		XDBConfig.parseSkip = parseSkip;
	}

	/**
	 * The field's initializer is true, while its observer registers false as the default. The
	 * value returned is whichever of the two was assigned last.
	 */
	public static boolean isIndexStandardLimit() {
		return indexStandardLimit;
	}

	/**
	 * Returns false at once for an empty set. Otherwise it needs an exact, case-sensitive match
	 * against the configured entries, so null never matches and an entry with leading spaces
	 * matches only the same spaced text.
	 */
	public static boolean isNotifyCacheNumberIgnore(String entityNumber) {
		if (ignoreNotifyCacheNumbers.isEmpty()) {
			return false;
		}

		return ignoreNotifyCacheNumbers.contains(entityNumber);
	}

	public static boolean isUpdateShardAttributeLimit() {
		return updateShardAttributeLimit;
	}

	public static int getUpdateShardAttributeMoveMaxRow() {
		return updateShardAttributeMoveMaxRow;
	}

	public static boolean isArchiveWriteable() {
		return enableArchiveWriteable;
	}

	public static int getExtcontextLevelMaxLevel() {
		return extcontextLevelMaxLevel;
	}
}
