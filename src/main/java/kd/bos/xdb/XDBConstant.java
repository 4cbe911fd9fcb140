/*
 * Holds the configuration property keys read by the sharding engine, one String constant per key,
 * plus one constant that is a plain name rather than a key. XDBLog, for example, watches
 * XDB_LOG_SHARDING and XDB_LOG_SHARDING_RESULT through ConfigurationUtil.observeBoolean and
 * switches its output on their values. The interface declares no methods and only serves as a
 * shared namespace, so code refers to these names instead of repeating the key strings.
 */
package kd.bos.xdb;

/**
 * Every field here is implicitly public static final and a compile-time constant. Java inlines its
 * string into each class that uses it, so a changed value reaches those classes only once they are
 * recompiled.
 */
public interface XDBConstant {

	/**
	 * 分表开关：是否启用分表引擎，true=启用；false=不启用
	 */
	String XDB_ENABLE = "xdb.enable";

	/**
	 * 混合分表策略 XDBSharding与 KSharding混用
	 */
	String XDB_MIXSHARDING = "xdb.mixSharding";

	/*
	 * 系统和开发环境同tenant使用同一个分库
	 * */
	String XDB_SHARDINGSAMEGROUPTABLE = "xdb.shardingSameGroupTable";

	/**
	 * 是否启用开发环境账号的分表；规则：只要账号id转字符串后包含任一配置的值，就启用
	 */
	String XDB_ENABLE_ACCOUNTIDS = "xdb.enable.accountids";

	/**
	 * 归档的表是否可写:是否可写(true=可写)
	 */
	String XDB_ARCHIVE_WRITEABLE = "xdb.archive.writeable";

	/**
	 * The key strings must match the configuration entry exactly, including case. This dotted
	 * lowercase key differs from camel-case keys such as xdb.devmode.runAlone below.
	 */
	String XDB_DEVMODE = "xdb.devmode";

	/**
	 * Deprecated keys like this one stay defined so that callers which still reference them keep
	 * compiling. The same holds for XDB_PKSEG, XDB_MOD_MAX and XDB_LOG_ORIGINAL.
	 */
	@Deprecated
	String XDB_DEVMODE_RUNALONE = "xdb.devmode.runAlone";

	/**
	 * 预设主键的区段长度
	 */
	@Deprecated
	String XDB_PKSEG = "xdb.pkseg";

	/**
	 * 分表数(mod)
	 */
	@Deprecated
	String XDB_MOD_MAX = "xdb.mod.max";

	/**
	 * 是否输出分表sql：(true=输出；false=关闭输出)
	 */
	String XDB_LOG_SHARDING = "xdb.log.sharding";

	/**
	 * XDBLog observes this key into logShardingResult, which gates logShardingSQL. That method
	 * writes a summary only when the first SQLInfo of a result is a sharding SQL.
	 */
	String XDB_LOG_SHARDING_RESULT = "xdb.log.sharding.result";

	/**
	 * 是否输出非分表sql：(true=输出日志，false=关闭)
	 */
	String XDB_LOG_NOSHARDING = "xdb.log.nosharding";

	/**
	 * 分表后真实数据库是不是强制使用多个连接
	 */
	String XDB_FORCEPARALLELCONN = "xdb.forceParallelConn";

	/**
	 * 分库分表SQL执行是否并发
	 */
	String XDB_ENABLEPARALLELEXECUTE = "xdb.enableParallelExecute";

	/**
	 * 是否输出被分表的原始sql(true=输出；false=不输出)
	 */
	@Deprecated
	String XDB_LOG_ORIGINAL = "xdb.log.original";

	/**
	 * 是否统计分表SQL:(true=统计；false=不统计)
	 */
	String XDB_LOG_STAT = "xdb.log.stat";

	String XDB_MVTASK_RUNNING_APPID = "xdb.mvtask.running.appid";

	/**
	 * The keys from here down to XDB_SHARDINGMOVING_DISABLE_QUICK all share the xdb.shardingmoving
	 * prefix. XDB_MOVING_FAST_INDEX_COUNT further down uses xdb.moving instead, so a lookup by
	 * prefix would not find it with these.
	 */
	String XDB_SHARDINGMOVING_THREADS = "xdb.shardingmoving.threads";

	String XDB_SHARDINGMOVING_PARALLEL_ENABLE = "xdb.shardingmoving.parallel.enable";

	String XDB_SHARDINGMOVING_PARALLEL_THREADS = "xdb.shardingmoving.parallel.threads";

	String XDB_SHARDINGMOVING_ENABLE = "xdb.shardingmoving.enable";

	String XDB_SHARDINGMOVING_INTERVAL = "xdb.shardingmoving.interval";

	String XDB_SHARDINGMOVING_BACKUP_ENABLE = "xdb.shardingmoving.backup.enable";

	String XDB_SHARDINGMOVING_ITEMS = "xdb.shardingmoving.items";

	String XDB_SHARDINGMOVING_DISABLE_QUICK = "xdb.shardingmoving.disable.quick";

	String XDB_CACHE_SQL_MAX_LENGTH = "xdb.cache.sql.maxLength";

	String XDB_CACHE_DEFAULT_SIZE = "xdb.cache.default.size";

	/**
	 * 最大缓存的SQL数量
	 */
	String XDB_CACHE_SQL_SIZE = "xdb.cache.sql.size";

	/**
	 * 缓存的分表字段最大数量：当前 userId，orgId，系统id，单据id等不重复的数量
	 */
	String XDB_CACHE_SHARDINGFIELDVALUE_SIZE = "xdb.cache.shardingfieldvalue.size";

	/**
	 * 主键缓存大小
	 */
	String XDB_CACHE_PK_SIZE = "xdb.cache.pk.size";

	String XDB_QUERY_INDEX_BATCHSIZE = "xdb.query.index.batchsize";

	String XDB_UPDATE_INDEX_BATCHSIZE = "xdb.update.index.batchsize";

	/*
	 * 将kbi的where参数格式yyyyMM 改为 yyyy-MM
	 */
	String XDB_PARAM_WITH_KSQL_TIME_PATTERN = "xdb.param.withKSQLTimePattern";

	/*
	 * openGauss数据库中将字符' 转换成特殊字符是否启用
	 */
	String XDB_PARAM_USEOPENGAUSSFILLER = "xdb.param.useOpenGaussFiller";

	/**
	 * This key and the next end in parallel_query_size, with underscores, unlike the dotted or
	 * camel-case endings elsewhere. A config entry has to use this exact spelling to be picked up.
	 */
	String XDB_SINGLE_PARALLEL_SIZE = "xdb.single.parallel_query_size";

	String XDB_GLOBAL_PARALLEL_SIZE = "xdb.global.parallel_query_size";

	String XDB_EXCEED_SHARDINGTABLE_QUERY_LIMIT = "xdb.exceed.shardingtable.query.limit";

	String XDB_DISTINCT_TRANS_GROUPBY = "xdb.distinct.trans.groupby";

	String XDB_ORDERBY_USE_GREEDYSTREAM = "xdb.orderby.useGreedyStream";

	String XDB_MERGE_STABLE_ENABLE = "xdb.merge.stable.enable";

	String XDB_MERGE_STABLE_PARALLEL_SIZE = "xdb.merge.stable.parallel.size";

	/**
	 * 计算合并，每个计算称之为一个stream，一次合并操作可以有多个stream
	 */
	String XDB_MERGE_STREAM_PARALLEL_SIZE = "xdb.merge.stream.parallel.size";

	/**
	 * 是否并行执行分段合并，主要是seg stream内的操作
	 */
	String XDB_MERGE_SEG_PARALLEL_EXECUTE = "xdb.merge.parallel.execute";

	/**
	 * 每个seg执行merge时，最多处理多少行
	 */
	String XDB_MERGE_PER_SEG_SIZE = "xdb.merge.per.seg.size";

	/**
	 * 每批执行合并时，涉及到的物理库数量
	 */
	String XDB_MERGE_PER_STORE_SIZE = "xdb.merge.per.store.size";

	String XDB_SORT_THREADPOOL_CORESIZE = "xdb.sort.threadpool.coresize";

	String XDB_SORT_THREADPOOL_MAXSIZE = "xdb.sort.threadpool.maxsize";

	String XDB_DLOCK_TYPE = "xdb.dlock.type";

	/**
	 * Unlike every other entry, this value is not a dotted xdb.* property key but a bare name. It
	 * is therefore outside the key namespace the rest of the interface shares.
	 */
	String XDB_PROJECT_NAME = "bos-xdb";

	String XDB_MANAGER_CHECK_DUPLICATE = "xdb.manager.check.duplicate";

	String XDB_MANAGER_MOVING_LOG = "xdb.manager.moving.log";

	String XDB_MANAGER_IGNORE_CONFIG_ERROR = "xdb.manager.ignore_config_error";

	String XDB_MOVING_FAST_INDEX_COUNT = "xdb.moving.fastIndex.count";

	String XDB_PARSE_SKIP_ENABLE = "xdb.parse.skip.enable";

	String XDB_NOTIFY_CACHE_IGNORE_NUMBERS = "xdb.notify.cache.ignore.numbers";

	String XDB_INDEX_STANDARD_LIMIT = "xdb.index.standard.limit";

	String XDB_UPDATE_SHARD_ATTRIBUTE_LIMIT = "xdb.update.shard.attribute.limit";

	String XDB_UPDATE_SHARD_ATTRIBUTE_MOVE_MAXROW = "xdb.update.shard.attribute.move.maxRow";

	/**
	 * 给kcontext使用，查询时携带更多附加信息
	 */
	String XDB_EXT_CONTEXT_MAXLEVEL = "xdb.ext.context.maxLevel";

	/**
	 * sql可以不带条件查
	 */
	String XDB_UNCONDITION = "xdb.uncondition";

	/**
	 * 是否屏蔽zk监听，true=启用
	 */
	String XDB_EXCLUDE_ZK = "xdb.exclude.zk";

	String XDB_INDEXPK_HEART_TIME = "xdb.indexpk.heart.time";

	String XDB_INDEXPK_VERSION_TIMEOUT = "xdb.indexpk.version.timeout";

	String XDB_TABLEVERSION_TIMEOUT = "xdb.tableversion.timeout";

	String XDB_XPM_ENABLE = "xdb.xpm.enable";

	String XDB_XPM_IGNORECOLLECTORALL = "xdb.xpm.ignoreCollectorAll";

	String XDB_XPM_FILTER_ONLYSHARDINGQUERY = "xdb.xpm.filter.onlyShardingQuery";

	String XDB_XPM_ALARM_ENABLE = "xdb.xpm.alarm.enable";

	String XDB_XPM_ALARM_SHARDINGTABLECOUNT = "xdb.xpm.alarm.shardingTableCount";

	String XDB_XPM_ALARM_TOTALSPENT = "xdb.xpm.alarm.totalSpent";

	String XDB_XPM_ALARM_EXECUTEERROR = "xdb.xpm.alarm.executeError";

	String XDB_XPM_ALARM_UPDATESHARDINGFIELD = "xdb.xpm.alarm.updateShardingField";

	String XDB_XPM_ALARM_DISTINCTSQLMETRIC = "xdb.xpm.alarm.distinctSqlMetric";

	String XDB_XPM_ALARM_TYPE = "xdb.xpm.alarm.type";

	String XDB_XPM_EXPORT_LOGEACHMETRICS = "xdb.xpm.export.logEachMetrics";

	String XDB_XPM_EXPORT_QUEUE = "xdb.xpm.export.queue";

	String XDB_XPM_EXPORT_INTERVAL = "xdb.xpm.export.interval";

	String XDB_XPM_EXPORT_TYPE = "xdb.xpm.export.type";

	String XDB_XPM_CLEAN_ENABLE = "xdb.xpm.clean.enable";

	String XDB_XPM_CLEAN_TOPREMAIN = "xdb.xpm.clean.topRemain";

	String XDB_XPM_CLEAN_INTERVAL = "xdb.xpm.clean.interval";

}
