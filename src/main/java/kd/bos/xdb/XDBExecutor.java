/*
 * Runs SQL through a sharding engine and executes the resulting per-shard statements over JDBC.
 * Each call first translates the SQL with trans and splits it into SQLInfo entries. It then checks
 * table readiness and the write-route rules and rewrites temp-table facade names. The statements
 * run on connections from XDBConnection, all registered in one AutoCloseSet, which is closed with
 * rollback when anything fails. Multi-shard queries fan out to a thread pool bounded by
 * semaphores, and MergeManager or a stable merge engine combines the results. A thread-local stack
 * of manage contexts switches calls into manager mode, which can override the route.
 */
package kd.bos.xdb;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.KSQLIfExistsStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLEXECStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.thread.ShardingStats;
import kd.bos.util.StringUtils;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.engine.ShardingEngine;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.exception.XdbException;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.highbatch.DBHighBatchContext;
import kd.bos.xdb.highbatch.HighBatchExecutor;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.jdbc.connection.XDBConnection;
import kd.bos.xdb.jdbc.statement.XDBPrepareStatement;
import kd.bos.xdb.jdbc.statement.XDBStatement;
import kd.bos.xdb.merge.MergeManager;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.ResultSetFactory;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSet;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.MergeEngineFactory;
import kd.bos.xdb.parameter.ParameterFillerFactory;
import kd.bos.xdb.parameter.batch.AbstractBatchFiller;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;
import kd.bos.xdb.temptable.manager.TemptableFacadeResolver;
import kd.bos.xdb.temptable.manager.TemptableManager;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.exporter.ExporterService;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.collector.StatTimeStamp;

/**
 * 所有jdbc接口入口类
 */
public class XDBExecutor implements XDB, XDBLogable {

	/**
	 * Per-thread stack of manage contexts. withManageContext pushes onto it and each context's
	 * close pops the last entry; a non-empty stack is what isForManager treats as manager mode.
	 * The list is created lazily on a thread's first push and then kept.
	 */
	private static final ThreadLocal<LinkedList<XDBManageContext>> manageContextListTH = new ThreadLocal<LinkedList<XDBManageContext>>();

	private static final XDBConfig config = XDBConfig.get();

	/**
	 * One sharding engine shared by every call on this class, including the parallel workers.
	 */
	private static final ShardingEngine engine = ShardingEngineFactory.get();

	/**
	 * Package-visible singleton; building it at class load starts ExporterService once.
	 */
	final static XDBExecutor instance = new XDBExecutor();

	protected XDBExecutor() {
		ExporterService.start();
	}

	/**
	 * True only when XDB is enabled and the sharding config provider returns a config for the
	 * table.
	 */
	public boolean isSharding(String tableName) {
		return XDBConfig.isXDBEnabled() && XDBConfig.getShardingConfigProvider().getConfig(tableName) != null;
	}
	
	/**
	 * Returns the shard SQLs without running them. Union results are flattened in chain order, so
	 * A UNION B yields A's SQLInfos and then B's. Every SQL gets the no-sharding hint removed and
	 * the dialect conversion from markDialectSQL.
	 */
	public List<SQLInfo> extractSQLs(String sql,Object... params) throws SQLException{
		sql = trans(sql);
		ShardingResult sr;
		// 只分片：UPDATE 的预处理(迁移数据、同步索引表)只在执行时做
		try (ShardingContext sc = ShardingContext.create()) {
			// The context is closed by the try block before the results are read, so extract-only
			// mode covers only this sharding call.
			sc.setExtractOnly();
			sr = engine.sharding(sql,params);
		}
		List<SQLInfo> ret = new ArrayList<SQLInfo>(4);
		if(sr.withUnion()) {
			do {
				ret.addAll(Arrays.asList(sr.getSQLInfos()));
				sr = sr.getUnionShardingResult();
			}while(sr!=null);
		}else {
			ret.addAll(Arrays.asList(sr.getSQLInfos()));
		}
		for(SQLInfo si : ret) {
			si.setSql(markDialectSQL(si.getSql()));
		}
		return ret;
	}
	
	/**
	 * 是否允许多库分片写<br>
	 * 当前定义的SQL: DDL，EXEC，TRUNCATE，以及首条语句为DDL或EXEC的IF EXISTS
	 */
	private boolean isPermittedMultiWrited(ShardingResult ... srs) {
		// Only the first sharding result decides the outcome; batch callers pass several results
		// for one SQL text.
		StatementInfo statementInfo = srs[0].getStatementInfo();
		if(statementInfo!=null) {
			if(statementInfo.getStatementType().isDDL()||
					statementInfo.getStatementType()==StatementType.exec||
					statementInfo.getStatementType()==StatementType.truncate) {
				return true;
			}
			else if (statementInfo.getStatementType()==StatementType.if_exists) {
				// The cast relies on an if_exists statement always carrying a
				// KSQLIfExistsStatement. Only the first inner statement counts: IF EXISTS followed
				// by CREATE is permitted, while one whose first statement is an UPDATE falls
				// through to false.
				SQLStatement stmt = statementInfo.getSQLStatement();
				List<SQLStatement> sqlStatementList = ((KSQLIfExistsStatement) stmt).getStatements();
				if(!sqlStatementList.isEmpty()) {
					SQLStatement sqlStatement = sqlStatementList.get(0);
					if(sqlStatement instanceof SQLDDLStatement || sqlStatement instanceof SQLEXECStatement) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Gathers the route of every shard SQL, treating an empty route as the main route from
	 * ExtContext, and returns the single route left. Routes that differ from main and that
	 * XDBExternal says are not the same database are recorded as archive routes. At least one
	 * SQLInfo must exist, since the result is read with iterator().next().
	 */
	private String checkMultiDBRouteWrited(ShardingResult ... srs) {
		Set<String> routes = new HashSet<String>();
		Set<String> archiveRoutes = new HashSet<String>();
		for(ShardingResult sr : srs){
			if(sr.getSQLInfos().length>0) {
				for(SQLInfo sqlInfo:sr.getSQLInfos()) {
					String route = StringUtils.isNotEmpty(sqlInfo.getDbRoute()) ? sqlInfo.getDbRoute()
							: ExtContext.get().getDBRoute();
					routes.add(route);
					if (!route.equals(ExtContext.get().getDBRoute())) {
						// Each SQLInfo on a non-main route opens its own new XDBExternal scope for
						// this lookup, so the check repeats once per SQL rather than once per
						// distinct route.
						try (XDBExternal xdbe=XDBExternal.requiresNew("xdb.isUseTheSameDatabase")){
							final boolean isUseTheSameDatabase = xdbe.isUseTheSameDatabase(route, ExtContext.get().getDBRoute());
							if (!isUseTheSameDatabase) {
								archiveRoutes.add(route);
							}
						}
					}
				}
			}
		}
		// 不允许写 archive 路由数据
		if (!XDBConfig.get().isArchiveWriteable() && (archiveRoutes.size() > 0)) {
			// The message lists offending SQLs as route:sql lines. The break leaves only the inner
			// loop, and the final substring keeps at most 10240 characters plus "..." so the text
			// stays bounded.
			StringBuilder msg = new StringBuilder(1024);
			msg.append("Can't write archived data, database: ").append(String.join(",", archiveRoutes));
			msg.append("\r\n[write-sql]\r\n");
			StringBuilder sql = new StringBuilder(10240);	//10kb
			for(ShardingResult sr : srs){
				for(SQLInfo sqlInfo:sr.getSQLInfos()) {
					if(!sqlInfo.getDbRoute().equals(ExtContext.get().getDBRoute())) {
						sql.append(sqlInfo.getDbRoute()).append(":").append(sqlInfo.getSql()).append("\r\n");
						if(sql.length()>=10240) {
							break;
						}
					}
				}
			}
			msg.append(sql.length()<=10240?sql:(sql.substring(0,10240)+"..."));
			throw new LimitedSQLException(XDBErrorCode.xdbArchiveWritedUnmodifiable, msg.toString());
		}

		//不允许写多个数据库路由
		if(routes.size()>1) {
			StringBuilder msg = new StringBuilder(1024);
			msg.append("Can not write more than one database: ").append(String.join(",", routes));
			msg.append("\r\n[write-sql]\r\n");
			StringBuilder sql = new StringBuilder(10240);	//10kb
			for(ShardingResult sr : srs){
				for(SQLInfo sqlInfo:sr.getSQLInfos()) {
					sql.append(sqlInfo.getDbRoute()).append(":").append(sqlInfo.getSql()).append("\r\n");
					if(sql.length()>=10240) {
						break;
					}
				}
			}
			msg.append(sql.length()<=10240?sql:(sql.substring(0,10240)+"..."));
			throw new LimitedSQLException(XDBErrorCode.xdbMultiDBWrited, msg.toString());
		}
		
		return routes.iterator().next();
	}
	
	/**
	 * Collects the sharding table of every shard SQL, including non-sharding SQL that still names
	 * one. It passes the table names to the sharding runtime's waitForReadable for reads or
	 * waitForWriteable for writes. Sharding SQL with no recorded table is gathered into the text
	 * buffer instead of the list.
	 */
	private void checkShardingTableRW(boolean read,ShardingResult ... srs){
		List<String> tableList = new ArrayList<String>(10);
		StringBuilder sql = new StringBuilder(10240);	//10kb
		for(ShardingResult sr : srs){
			if(sr.getSQLInfos().length>0) {
				for(SQLInfo sqlInfo:sr.getSQLInfos()) {
					if(sqlInfo.isShardingSQL()) {
						if(StringUtils.isEmpty(sqlInfo.getShardingTable())) {
							if(sql.length()<10240) {
								sql.append(sqlInfo.getDbRoute()).append(":").append(sqlInfo.getSql()).append("\r\n");
							}
						}else {
							tableList.add(sqlInfo.getShardingTable());
						}
					}else if(!StringUtils.isEmpty(sqlInfo.getShardingTable())) {
						tableList.add(sqlInfo.getShardingTable());
					}
				}
			}
		}
		if(sql.length()>0) {
			StringBuilder msg = new StringBuilder(1024);
			msg.append("These sql have no records sharding table : ");
			msg.append("\r\n[sql]\r\n");
			msg.append(sql.length()<=10240?sql:(sql.substring(0,10240)+"..."));
		}
		String [] tables = tableList.toArray(new String[tableList.size()]);
		if(read) {
			XDBConfig.getShardingRuntime().waitForReadable(tables);
		}else {
			XDBConfig.getShardingRuntime().waitForWriteable(tables);
		}
	}

	/**
	 * Only sharding SQL is checked, and the comparison ignores case. For example, a shard planned
	 * for route "r1" while the call runs on "r2" raises LimitedSQLException, and the SQL in the
	 * message is capped at 10240 characters.
	 */
	private void checkExpectedActualRoute(SQLInfo si, String curRoute) {
		if (si.isShardingSQL() && !si.getDbRoute().equalsIgnoreCase(curRoute)) {
			StringBuilder msg = new StringBuilder(1024);
			msg.append("The expected route is: [").append(si.getDbRoute()).append("], but the actual route is: [")
					.append(curRoute).append("].");
			msg.append("\r\nsql:\r\n");
			msg.append(si.getSql().length() <= 10240 ? si.getSql() : (si.getSql().substring(0, 10240) + "..."));

			throw new LimitedSQLException(XDBErrorCode.xdbRouteInconsistency, msg.toString());
		}
	}

	/**
	 * 获取临时表解析器
	 */
	private TemptableFacadeResolver getTemptableFacadeResolver() {
		// Returns null when there is no facade context or it lists no tables; the handle methods
		// treat null as "leave SQL unchanged".
		TemptableFacadeContext context = TemptableFacadeContexts.get();
		if (context == null || context.isTableListEmpty()) {
			return null;
		}

		return new TemptableFacadeResolver(context, TemptableManager.get());
	}

	/**
	 * 将 sql 中的门面主表解析为临时表(单条 SQL 版本)
	 */
	private String handleTemptableSingle(String routeKey, TemptableFacadeResolver facadeResolver, String sql) {
		if (facadeResolver == null) {
			return sql;
		}

		return facadeResolver.resolve(routeKey, sql);
	}

	/**
	 * 将 sql 中的门面主表解析为临时表(数组版本)
	 */
	private void handleTemptableForUpdate(String dbRoute, TemptableFacadeResolver facadeResolver, ShardingResult ... srs) {
		// Every shard SQL is resolved against the one write route passed in. The query variant
		// instead uses each SQLInfo's own route.
		if (facadeResolver == null) {
			return;
		}

		for (ShardingResult sr : srs) {
			for (SQLInfo sqlInfo : sr.getSQLInfos()) {
				String newSql = facadeResolver.resolve(dbRoute, sqlInfo.getSql());
				sqlInfo.setSql(newSql);
			}
		}
	}

	/**
	 * 将 sql 中的门面主表解析为临时表<br>
	 * 内置解析器版本, 仅用于 query 中.
	 */
	private void handleTemptableForQuery(ShardingResult sr) {
		TemptableFacadeContext context = TemptableFacadeContexts.get();
		if (context == null || context.isTableListEmpty()) {
			return;
		}

		TemptableFacadeResolver resolver = new TemptableFacadeResolver(context, TemptableManager.get());
		for (SQLInfo sqlInfo : sr.getSQLInfos()) {
			String newSql = resolver.resolve(sqlInfo.getDbRoute(), sqlInfo.getSql());
			sqlInfo.setSql(newSql);
		}
	}


	/**
	 * Flow: translate, shard, reject non-select, log, check readability, resolve facades, then use
	 * either stable merge or the fan-out path below. originalSQL keeps the untranslated text for
	 * connection requests and error messages.
	 */
	public ResultSet query(String sql,Object ... params) throws SQLException{
		MetricsCollector mc = MetricsCollector.getCurrent();
		String originalSQL = sql;
		sql = trans(sql);
		ShardingResult sr = engine.sharding(sql,params);

		// A null statement info skips the select check.
		if(sr.getStatementInfo()!=null&&sr.getStatementInfo().getStatementType()!=StatementType.select) {
			throw new XdbException("Query non select statement: " + sql);
		}

		// Computed once on the calling thread and passed to every shard query, including those run
		// by worker threads.
		final boolean writtenInTX = ExtContext.writtenInTX(sql);

		XDBLog.logShardingSQL(sr, sql, params);
		checkShardingTableRW(true,sr);
		//解析临时表门面
		handleTemptableForQuery(sr);
		// Stable merge returns early. createExecutionContext gathers its own timeout and
		// writtenInTX, so autoCloseSet and the timeout below serve only the legacy path.
		if(XDBConfig.isMergeStableEnable()) {
			return doStableQuery(sr, originalSQL);
		}
		AutoCloseSet autoCloseSet = new AutoCloseSet();
		final int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
		if(sr.withUnion()) {
			List<Pair<ShardingResult,ResultSet>> rss = new ArrayList<Pair<ShardingResult,ResultSet>>();
			List<Future<Pair<ShardingResult,ResultSet>>> listFS = new ArrayList<Future<Pair<ShardingResult,ResultSet>>>(2);
			ShardingResult unionSR = sr;
			// The union chain is counted first so each ParallelTag knows the total. A UNION B
			// UNION C gives roundCount 3 and tags numbered 1/3, 2/3 and 3/3.
			int roundCount = 0;
			while(unionSR!=null) {
				unionSR = unionSR.getUnionShardingResult();
				roundCount++;
			}
			unionSR = sr;
			int round = 0;
			AtomicInteger completedCount = new AtomicInteger();
			// Caps concurrent union branches at getSingleParallelSize. The permit is taken on the
			// submitting thread and released in the task's finally, so submission blocks once the
			// cap is reached.
			final Semaphore sp = new Semaphore(config.getSingleParallelSize());
			while(unionSR!=null) {
				// Captured on the calling thread so the worker can install the same parallel
				// context before running.
				final ParallelExecuteContext pec = ExtContext.getParallelExecuteContext();
				final ShardingResult cur = unionSR;
				final ParallelTag tag = new ParallelTag(autoCloseSet.parallelId(),++round,roundCount,completedCount);
				try {
					sp.acquire();
				}catch(InterruptedException e) {
					throw logAndConvertException(e);
				}
				// Each branch calls doQuery, which may itself fan out over that branch's shards.
				Future<Pair<ShardingResult,ResultSet>> f = ParallelExecutor.submit(()->{
					if(config.isEnableParallelExecute()) {
						ParallelExecutor.setupParallelThreadContext(tag, pec, mc);
					}
					try {
						ResultSet rs = doQuery(cur, originalSQL, engine ,autoCloseSet,queryTimeoutSeconds,tag, mc, writtenInTX);
						return new Pair<ShardingResult,ResultSet>(cur,rs);
					}finally {
						sp.release();
						if(config.isEnableParallelExecute()) {
							ParallelExecutor.clearParallelThreadContext(tag);
						}
					}
				});
				listFS.add(f);
				unionSR = unionSR.getUnionShardingResult();
			}
			try {
				// Futures are awaited in submission order, so rss keeps union order; the first
				// failed branch is converted and thrown.
				for(Future<Pair<ShardingResult,ResultSet>> f : listFS) {
					rss.add(f.get());
				}
			}catch(Exception e) {
				throw logAndConvertException(e);
			}
			mc.sqlFeature().setSelectFeature(sr.getUnionRootSelectFeature());
			return MergeManager.union(
					engine.getShardingConfigProvider(),sr.getStatementInfo(),rss,sr.getParentStmt(),
					sr.getSelectFeature(), sr.getUnionRootSelectFeature(), mc);
		}else {
			// A single result passes a null parent tag, which doQuery replaces whenever the shard
			// carries a route.
			return doQuery(sr, originalSQL, engine, autoCloseSet,queryTimeoutSeconds,null, mc, writtenInTX );
		}
	}

	/**
	 * A LIMIT given as parameters is widened per shard (offset 0, rows offset+count) and applied again
	 * on the merged rows, as the stable merge engine does.
	 */
	private static Object[] shardParams(ShardingResult sr, SQLInfo si) {
		return si.isShardingSQL() ? MergeFeatureVisitor.shardParams(sr.getSelectFeature(), sr.getStatementInfo(),
				sr.getSQLInfos().length, si.getParams()) : si.getParams();
	}

	/**
	 * Runs every SQLInfo of one sharding result and merges their result sets. A single shard or
	 * manager mode runs sequentially on the caller's thread; otherwise each shard runs on a worker
	 * thread. On failure the AutoCloseSet is closed with rollback; on success closing is handed to
	 * the merged result through a callback.
	 */
	private ResultSet doQuery(final ShardingResult sr,String originalSQL,ShardingEngine engine,
			final AutoCloseSet autoCloseSet,final int queryTimeoutSeconds,
			final ParallelTag parentTag, final MetricsCollector mc, final boolean writtenInTX) throws SQLException {
		SQLInfo[] sqlInfos = sr.getSQLInfos();
		int roundCount = sqlInfos.length;
		List<ResultSet> rsList = new ArrayList<ResultSet>(roundCount);
		final boolean forManager = isForManager();
		try {
			// Manager mode stays sequential whatever the shard count and never hits the
			// shard-count limit below.
			if (roundCount == 1 || forManager) {
				for(SQLInfo si : sqlInfos) {
					XDBLog.logSharding(si,forManager,null);
					Connection con = null;
					// 分片所在路由(管理模式下设置了路由时用该路由)随标记交给连接层，同 StableMergeEngine
					String route = forManager && !StringUtils.isEmpty(forManagerRoute()) ? forManagerRoute() : si.getDbRoute();
					// With no route, the given parent tag is used as is. Otherwise a fresh tag
					// carries the route, and a copied SQLInfo is built when the manager route
					// differs from the planned one.
					ParallelTag tag = parentTag;
					if (!StringUtils.isEmpty(route)) {
						tag = new ParallelTag(autoCloseSet.parallelId(), 1, roundCount, new AtomicInteger());
						tag.setSqlInfo(route.equals(si.getDbRoute()) ? si
								: new SQLInfo(route, si.getSql(), si.getParams(), si.isShardingSQL(), si.getShardingTable()));
					}
					try (StatTimeStamp ss = mc.collectExecuteSpent()) {
						// The connection is assigned inside the call so the finally block can
						// release it even when preparing or filling fails.
						PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(autoCloseSet,
								con = XDBConnection.get().requireConnection(tag, isForManager(), autoCloseSet, writtenInTX,
										originalSQL),
								si.getSql(), queryTimeoutSeconds, mc);
						// The config selects either the openGauss-style filler looked up by
						// database type or ParameterSetter; the same switch recurs in every
						// execution path.
						if (XDBConfig.paramUseOpenGaussFiller()) {
							ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
									.fill(si.isShardingSQL(), ps, shardParams(sr, si));
						} else {
							ParameterSetter.fill(si.isShardingSQL(), ps, shardParams(sr, si));
						}

						ResultSet rs = ResultSetFactory.get(ps, null);
						// Only sharding SQL results go through FetchedResultSet.fetch with the
						// configured fetch size; non-sharding results are used as returned.
						if (si.isShardingSQL()) {
							rs = FetchedResultSet.fetch(rs, config.getFetchSize());
						}
						rsList.add(rs);
					} finally {
						// The connection is handed back for query use once the result set exists,
						// before the merge reads any rows.
						if(con!=null) {
							XDBConnection.get().releaseConnectionForQuery(con);
						}
					}
				}
			}else {
				// The limit applies only when an ExceedShardingQueryLimit is set and not told to
				// skip. For example, with a limit of 100 a query hitting 120 shards fails, and the
				// message carries the original SQL and the count.
				if (ExceedShardingQueryLimit.get() != null && !ExceedShardingQueryLimit.get().isSkipExceedLimit()) {
					if(roundCount > config.getExceedShardingtableQueryLimit()) {
						throw new LimitedSQLException(XDBErrorCode.exceedShardingTableQueryLimit
									,BosRes.get("bos-xdb", "XDBExecutor_1","查询分片数量过载，请缩小范围进行查询，原始SQL:{0}，分片数量:{1}。", new Object[] {originalSQL, roundCount}));
					}
				}
				List<Future<ResultSet>> listFS = new ArrayList<Future<ResultSet>>(roundCount);
				int round = 0;
				AtomicInteger completedCount = new AtomicInteger();
				final ParallelExecuteContext pec = ExtContext.getParallelExecuteContext();
				// Each shard needs two permits, this call's semaphore and the global one. Both are
				// acquired in that order on the submitting thread and released in the worker's
				// finally.
				final Semaphore sp = new Semaphore(config.getSingleParallelSize());
				for(SQLInfo si : sqlInfos) {
					final ParallelTag tag = new ParallelTag(autoCloseSet.parallelId(),++round,roundCount,completedCount);
					tag.setSqlInfo(si);
					try {
						sp.acquire();
						XDBConnection.getGlobalParallelSizeSemaphore().acquire();
					}catch(InterruptedException e) {
						throw logAndConvertException(e);
					}
					Future<ResultSet> f = ParallelExecutor.submit(()->{
						if(config.isEnableParallelExecute()) {
							ParallelExecutor.setupParallelThreadContext(tag, pec, mc);
						}
						PreparedStatement ps;
						// Per-shard stats record the original SQL and the total shard count.
						ShardingStats shardingStats = ShardingStats.create();
						shardingStats.setOriginalSQL(originalSQL);
						shardingStats.setShardingCount(roundCount);
						Connection con = null;
						try {
							try (StatTimeStamp ss = mc.collectExecuteSpentSync()) {
								ps = XDBPrepareStatement.get().prepareStatement(autoCloseSet,
										con = XDBConnection.get().requireConnection(tag, isForManager(), autoCloseSet,
												writtenInTX, originalSQL),
										si.getSql(), queryTimeoutSeconds, mc);
								if (XDBConfig.paramUseOpenGaussFiller()) {
									ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
											.fill(si.isShardingSQL(), ps, shardParams(sr, si));
								} else {
									ParameterSetter.fill(si.isShardingSQL(), ps, shardParams(sr, si));
								}

								ResultSet rs = ResultSetFactory.get(ps, null);
								if (si.isShardingSQL()) {
									rs = FetchedResultSet.fetch(rs, config.getFetchSize());
								}
								return rs;
							}
						} finally {
							if(con!=null) {
								XDBConnection.get().releaseConnectionForQuery(con);
							}
							XDBConnection.getGlobalParallelSizeSemaphore().release();
							sp.release();
							if(config.isEnableParallelExecute()) {
								ParallelExecutor.clearParallelThreadContext(tag);
							}
						}
					});
					listFS.add(f);
				}
				// Results are collected in shard order, so rsList lines up with sqlInfos.
				for(Future<ResultSet> f : listFS) {
					rsList.add(f.get());
				}
			}
		}catch(Exception e) {
			// Any failure, even after some shards succeeded, closes everything with rollback
			// before rethrowing as SQLException.
			close(autoCloseSet,true);
			throw logAndConvertException(e);
		}
		// The close callback runs without rollback and is handed to the merge, so connections and
		// statements stay open while the merged result set is read.
		return MergeManager.merge(engine.getShardingConfigProvider(), sr.getStatementInfo(),
				() -> close(autoCloseSet, false),
				rsList.toArray(new ResultSet[rsList.size()]),sr.getSelectFeature(), mc);
	}

	private ResultSet doStableQuery(ShardingResult sr, String originalSQL)
			throws SQLException {
		return MergeEngineFactory.get(sr).merge(createExecutionContext(sr, originalSQL));
	}

	/**
	 * writtenInTX is recomputed here by translating originalSQL again, and the timeout is read at
	 * creation time.
	 */
	private ExecutionContext createExecutionContext(ShardingResult sr, String originalSQL) throws SQLException {
		return new ExecutionContext(sr, originalSQL, isForManager(), forManagerRoute(),
				ExtContext.writtenInTX(trans(originalSQL)), QueryTimeoutImpl.getQueryTimeoutSeconds());
	}

	/**
	 * Runs every shard SQL on the connection for the main and current routes and sums the
	 * executeUpdate counts; shard updates of 3 and 2 rows return 5. Any exception sets rollback,
	 * so the finally closes with rollback.
	 */
	public int update(String sql,Object ... params) throws SQLException{
		AutoCloseSet autoCloseSet = new AutoCloseSet();
		boolean rollback = false;
		int c = 0;
		try {
			sql = trans(sql);
			ShardingResult sr = engine.sharding(sql,params);
			// Permitted multi-writes (DDL, exec, truncate and qualifying IF EXISTS) skip both the
			// readiness and single-route checks and run on the main route.
			boolean isPermittedMultiWrited = isPermittedMultiWrited(sr);
			if(!isPermittedMultiWrited) {
				checkShardingTableRW(false,sr);
				checkMultiDBRouteWrited(sr);
			}
			int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
			MetricsCollector mc = MetricsCollector.getCurrent();
			final String mainRoute = ExtContext.get().getDBRoute();
			final String curRoute = isPermittedMultiWrited?mainRoute:getCurrentRoute(sr);

			//解析临时表门面
			TemptableFacadeResolver resolver = getTemptableFacadeResolver();
			// Facades are resolved after the route is fixed because resolution is keyed by that
			// route.
			handleTemptableForUpdate(curRoute, resolver, sr);

			SQLInfo[] sqlInfos = sr.getSQLInfos();
			for(SQLInfo si : sqlInfos) {
				// A mismatching shard aborts the call. Shards already run in this loop are then
				// rolled back through the finally.
				checkExpectedActualRoute(si, curRoute);
				XDBLog.logSharding(si,isForManager());
				try (StatTimeStamp ss = mc.collectExecuteSpent()){
					try (PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(autoCloseSet,
							XDBConnection.get().requireConnection(autoCloseSet, isForManager(), mainRoute, curRoute),
							si.getSql(), queryTimeoutSeconds, mc)) {
						if (XDBConfig.paramUseOpenGaussFiller()) {
							ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
									.fill(si.isShardingSQL(), ps, si.getParams());
						} else {
							ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
						}

						c += ps.executeUpdate();
					}
				}
			}
		}catch(Exception e) {
			rollback = true;
			throw logAndConvertException(e);
		}finally {
			close(autoCloseSet,rollback);
		}
		return c;
	}

	/**
	 * Same checks and route selection as update. The result is the AND of each statement's
	 * execute() return, so it is true only if every shard's first result was a result set, and
	 * true when there are no shards.
	 */
	public boolean execute(String sql,Object ... params) throws SQLException{
		AutoCloseSet autoCloseSet = new AutoCloseSet();
		boolean rollback = false;
		boolean b = true;
		try {
			sql = trans(sql);
			ShardingResult sr = engine.sharding(sql,params);
			boolean isPermittedMultiWrited = isPermittedMultiWrited(sr);
			if(!isPermittedMultiWrited) {
				checkShardingTableRW(false,sr);
				checkMultiDBRouteWrited(sr);
			}
			int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
			final String mainRoute = ExtContext.get().getDBRoute();
			final String curRoute = isPermittedMultiWrited?mainRoute:getCurrentRoute(sr);


			//解析临时表门面
			TemptableFacadeResolver resolver = getTemptableFacadeResolver();
			handleTemptableForUpdate(curRoute, resolver, sr);

			SQLInfo[] sqlInfos = sr.getSQLInfos();
			for(SQLInfo si : sqlInfos) {
				checkExpectedActualRoute(si, curRoute);
				XDBLog.logSharding(si,isForManager());
				b &= doExecute(si.isShardingSQL(), autoCloseSet, markDialectSQL(si.getSql()),
						si.getParams(), XDBConnection.get().requireConnection(autoCloseSet, isForManager(), mainRoute, curRoute),queryTimeoutSeconds);
			}
		}catch(Exception e) {
			rollback = true;
			throw logAndConvertException(e);
		}finally {
			close(autoCloseSet,rollback);
		}
		return b;
	}

	/**
	 * With parameters the SQL runs on a PreparedStatement; without them it runs as plain
	 * Statement.execute. Metrics record SQL text here only in the no-parameter case, because the
	 * prepared path records its own.
	 */
	private boolean doExecute(boolean shardingSQL,AutoCloseSet autoCloseSet,String sql,Object [] params,Connection con,int queryTimeoutSeconds) throws SQLException {
		MetricsCollector mc = MetricsCollector.getCurrent();
		// XDBPrepareStatement records the SQL that has parameters
		if(mc.isActionMetricEnabled() && (params==null||params.length==0)) {
			mc.collectSQL(sql);
		}
		if(params!=null&&params.length!=0) {
			try(StatTimeStamp ss = mc.collectExecuteSpent()){
				try (PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(autoCloseSet, con, sql,queryTimeoutSeconds, mc)) {
					if (XDBConfig.paramUseOpenGaussFiller()) {
						ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
								.fill(shardingSQL, ps, params);
					} else {
						ParameterSetter.fill(shardingSQL, ps, params);
					}
					return ps.execute();
				}
			}
		}else {
			try (StatTimeStamp ss = mc.collectExecuteSpent()){
				try (Statement stmt = XDBStatement.get().createStatement(autoCloseSet, con,queryTimeoutSeconds)) {
					return stmt.execute(sql);
				}
			}
		}

	}

	/**
	 * Null or empty rows fall back to a single update without parameters, and one row to update
	 * with that row; both return a one-element array. Otherwise each row is sharded. The rows then
	 * run as JDBC batches grouped by shard SQL, and the counts are mapped back to row positions.
	 */
	public int[] executeBatch(String sql,List<Object[]> paramsList) throws SQLException{
		if(paramsList==null||paramsList.isEmpty()) {
			return new int[] {update(sql)};
		}
		if(paramsList.size()==1) {
			return new int[] {update(sql, paramsList.get(0))};
		}
		MetricsCollector mc = MetricsCollector.getCurrent();
		AutoCloseSet autoCloseSet = new AutoCloseSet();
		boolean rollback = false;
		int[] ret;
		try {
			sql = trans(sql);
			boolean isForManager = isForManager();
			int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
			ShardingResult[] srs = engine.batchSharding(sql,paramsList);
			// for openGauss
			final DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
			TemptableFacadeResolver resolver = getTemptableFacadeResolver();
			// A null sharding result means the SQL is not sharded: every row goes into one
			// PreparedStatement batch on the current route.
			if(srs==null) {
				XDBLog.logSharding(new SQLInfo(sql,paramsList.toArray(),false),isForManager());
				String mainRoute = ExtContext.get().getDBRoute();
				String curRoute = getCurrentRoute(null);
				sql = handleTemptableSingle(curRoute, resolver, sql);
				// When a DBHighBatchContext is present, HighBatchExecutor gets the first try. A
				// non-null result is returned directly, and null falls back to the JDBC batch.
				if (DBHighBatchContext.get() != null && (ret = HighBatchExecutor.execute(sql, paramsList, null, curRoute,
						XDBConnection.get().requireConnection(autoCloseSet, isForManager, mainRoute, curRoute))) != null) {
					return ret;
				}
				PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(autoCloseSet,
						XDBConnection.get().requireConnection(autoCloseSet, isForManager, mainRoute, curRoute),
						sql, queryTimeoutSeconds, mc);
				if (XDBConfig.paramUseOpenGaussFiller()) {
					ParameterFillerFactory.getBatchSetter(dbType, false, ps).fill(paramsList);
				} else {
					new ParameterSetter.BatchSetter(false, ps).fill(paramsList);
				}

				ret = ps.executeBatch();
			}else {
				boolean isPermittedMultiWrited = isPermittedMultiWrited(srs);
				if(!isPermittedMultiWrited) {
					checkShardingTableRW(false, srs);
					checkMultiDBRouteWrited(srs);
				}
				// Counts sharding results, one increment per result, so result i is treated as row
				// i of paramsList and its counts land in ret[i].
				int paramsIndex = 0;
				// Statements are shared by shard SQL text. If rows 0 and 2 go to table t_1 and row
				// 1 to t_2, the t_1 statement batches rows 0 and 2 at positions 0 and 1.
				Map<String,PreparedStatement> psMap = new HashMap<String, PreparedStatement>();
				Map<PreparedStatement,Integer> batchSeqMap = new HashMap<PreparedStatement, Integer>();
				AtomicInteger batchSeq = new AtomicInteger();
				List<Statement> stmts = new ArrayList<Statement>();
				Statement noParameterStmt = null;
				BatchUpdateResult bur = null;
				//for openGauss
				if(XDBConfig.paramUseOpenGaussFiller()) {
					bur = new BatchUpdateResult(srs.length,dbType,true);
				}else {
					bur = new BatchUpdateResult(srs.length,false);
				}
				final String mainRoute = ExtContext.get().getDBRoute();
				final String curRoute = isPermittedMultiWrited? mainRoute : getCurrentRoute(srs[0]);

				handleTemptableForUpdate(curRoute, resolver, srs);
				if (DBHighBatchContext.get() != null && (ret = HighBatchExecutor.execute(sql, paramsList, srs, curRoute,
						XDBConnection.get().requireConnection(autoCloseSet, isForManager, mainRoute, curRoute))) != null) {
					return ret;
				}

				for(ShardingResult sr : srs) {
					SQLInfo[] sqlInfos = sr.getSQLInfos();
					for(SQLInfo si : sqlInfos) {
						checkExpectedActualRoute(si, curRoute);
						Object [] aparams = si.getParams();
						if(aparams!=null&&aparams.length!=0){
							// The lambda cannot throw checked exceptions, so SQLException is
							// wrapped unchecked; the outer catch converts it back.
							PreparedStatement stmt = psMap.computeIfAbsent(si.getSql(), (String key)->{
								try {
									PreparedStatement ps =  XDBPrepareStatement.get().prepareStatement(autoCloseSet,
											XDBConnection.get().requireConnection(autoCloseSet, isForManager, mainRoute, curRoute)
											,key,queryTimeoutSeconds, mc);
									stmts.add(ps);
									if(XDBLog.enableShardingOutSQL) {
										// Batch numbers are assigned only when sharding SQL
										// logging is on and serve solely to tag log lines.
										batchSeqMap.put(ps, batchSeq.incrementAndGet());
										XDBLog.logSharding(si, isForManager, "#batch-"+batchSeq.get()+" sql");
									}
									return ps;
								}catch(SQLException e) {
									throw ExceptionUtil.wrap(e);
								}
							});
							// bind must come before addBatch, because addBatch reads the
							// statement's first recorded item to find its setter.
							bur.bind(stmt,paramsIndex);
							bur.addBatch(si.isShardingSQL(),stmt, aparams);
						}else {
							// Shard SQL without parameters goes, dialect-marked, into one shared
							// plain Statement batch. Only the first such SQL is recorded for
							// metrics.
							XDBLog.logSharding(si, isForManager);
							String noParameterSQL = markDialectSQL(si.getSql());
							if(noParameterStmt == null) {
								if(mc.isActionMetricEnabled()) {
									mc.collectSQL(noParameterSQL);
								}
								noParameterStmt = XDBStatement.get().createStatement(autoCloseSet,
										XDBConnection.get().requireConnection(autoCloseSet, isForManager, mainRoute, curRoute),queryTimeoutSeconds);
								stmts.add(noParameterStmt);
							}
							noParameterStmt.addBatch(noParameterSQL);
							bur.bind(noParameterStmt,paramsIndex);
						}
					}
					paramsIndex++;
				}
				// Statements run in creation order, and each is closed in finally even when its
				// batch fails.
				for(Statement stmt : stmts) {
					try(StatTimeStamp ss = mc.collectExecuteSpent()){
						// Parameters are logged only when sharding output and parameter logging
						// are on and no-sharding SQL logging is off. The plain Statement has no
						// recorded rows, hence the null guard.
						if(XDBLog.enableShardingOutSQL&&XDBLog.logWithParameter&&!config.isEnableLogNoShardingSQL()) {
							List<Object[]> pList = bur.getParamsList(stmt);
							if(log.isInfoEnabled() && pList != null) {
								log.info("#batch-"+batchSeqMap.get(stmt)+" parameters("+pList.size()+"): " + ArrayUtil.toParameterString(pList.toArray()));
							}
						}
						bur.addBatchResult(stmt,stmt.executeBatch());
					}finally {
						stmt.close();
					}
				}
				ret = bur.genBatchResult();
			}
		}catch(Exception e) {
			rollback = true;
			throw logAndConvertException(e);
		}finally {
			close(autoCloseSet,rollback);
		}
		return ret;
	}

	//单条sql批量处理，支持多个数据库实例批量处理
	public int[] executeBatch(String sql) throws SQLException {
		try {
			sql = trans(sql);
			// Sharded without parameters. No shard SQL yields an empty array; permitted
			// multi-writes go per route through XDBExternal, and everything else runs as one batch
			// on a single route.
			ShardingResult sr = engine.sharding(sql, null);
			SQLInfo[] sqlInfos = sr.getSQLInfos();
			if (sqlInfos.length == 0) {
				return new int[0];
			}

			boolean isPermittedMultiWrited = isPermittedMultiWrited(sr);
			if (isPermittedMultiWrited) {
				return executeBatchForMultiRoute(sr);
			}
			else {
				return executeBatchForSingleRoute(sql, sr);
			}
		}
		catch (Exception e) {
			throw logAndConvertException(e);
		}
	}

	/**
	 * Groups shard SQL by route, using the main route for an empty one. Each SQL has its
	 * parameters inlined by SQLUtil.toSQLString, is dialect-marked and runs through a new
	 * XDBExternal inside a manage context. The single returned count is the number of execute
	 * calls that returned true, so three DDLs that each return false give {0}. Routes are visited
	 * in HashMap order.
	 */
	private int[] executeBatchForMultiRoute(ShardingResult sr) throws SQLException {
		SQLInfo[] sqlInfos = sr.getSQLInfos();

		String mainRoute = ExtContext.get().getDBRoute();

		Map<String, List<SQLInfo>> sqlInfoMap = new HashMap<>(2);
		for (SQLInfo sqlInfo : sqlInfos) {
			String curRoute = StringUtils.isEmpty(sqlInfo.getDbRoute()) ? mainRoute : sqlInfo.getDbRoute();
			List<SQLInfo> sqlInfoList = sqlInfoMap.computeIfAbsent(curRoute, (String key) -> new ArrayList<>());
			sqlInfoList.add(sqlInfo);
		}

		int ret = 0;
		for (Map.Entry<String, List<SQLInfo>> entry : sqlInfoMap.entrySet()) {
			String curRoute = entry.getKey();
			List<SQLInfo> sqlInfoList = entry.getValue();

			for (SQLInfo si : sqlInfoList) {
				XDBLog.logSharding(si, isForManager());

				String siSQL;
				Object[] params = si.getParams();
				if (params != null && params.length != 0) {
					siSQL = SQLUtil.toSQLString(si.getSql(), params);
				}
				else {
					siSQL = si.getSql();
				}
				siSQL = markDialectSQL(siSQL);

				try (XDBManageContext xm = XDB.get().withManageContext()) {
					try (XDBExternal xdbe = XDBExternal.requiresNew("executeBatchForMultiRoute")) {
						boolean executed = xdbe.execute(curRoute, siSQL);
						ret += (executed ? 1 : 0);
					}
				}
			}
		}

		return new int[] {ret};
	}

	/**
	 * Runs all shard SQL on one Statement of the current route and always returns one count. The
	 * MetricsCollector captured at entry is restored in finally.
	 */
	private int[] executeBatchForSingleRoute(String sql, ShardingResult sr) throws SQLException {
		AutoCloseSet autoCloseSet = new AutoCloseSet();
		final int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
		boolean rollback = false;

		MetricsCollector cur = MetricsCollector.getCurrent();

		try {
			MetricsCollector mc = cur;
			checkShardingTableRW(false, sr);
			checkMultiDBRouteWrited(sr);

			final String mainRoute = ExtContext.get().getDBRoute();
			final String curRoute = getCurrentRoute(sr);

			SQLInfo[] sqlInfos = sr.getSQLInfos();
			try (Statement stmt = XDBStatement.get().createStatement(autoCloseSet,
					XDBConnection.get().requireConnection(autoCloseSet, isForManager(), mainRoute, curRoute),
					queryTimeoutSeconds)) {
				TemptableFacadeResolver resolver = getTemptableFacadeResolver();
				final boolean collect = mc.isActionMetricEnabled();
				final SQLInfo first = sqlInfos[0];
				int shardingCount = 0;
				// A single non-sharding SQL runs the whole translated statement directly, with
				// facades resolved on that text. It skips the route-consistency check and returns
				// its update count.
				if (sqlInfos.length == 1 && (!first.isShardingSQL())) {
					++shardingCount;
					XDBLog.logSharding(first, isForManager());

					String nsql = handleTemptableSingle(curRoute, resolver, sql);
					nsql = markDialectSQL(nsql);
					if (collect) {
						mc.collectSQL(nsql);
					}
					try (StatTimeStamp ss = mc.collectExecuteSpent()) {
						stmt.execute(nsql);
						return new int[] {stmt.getUpdateCount()}; // 该方法只能如此调用一次
					}
				}

				handleTemptableForUpdate(curRoute, resolver, sr);

				// Parameters are inlined into the text because a plain Statement batch cannot bind
				// them.
				for (SQLInfo si : sqlInfos) {
					checkExpectedActualRoute(si, curRoute);

					++shardingCount;
					XDBLog.logSharding(si, isForManager());

					String siSQL;
					Object[] params = si.getParams();
					if (params != null && params.length != 0) {
						siSQL = SQLUtil.toSQLString(si.getSql(), params);
					}
					else {
						siSQL = si.getSql();
					}
					siSQL = markDialectSQL(siSQL);

					if (collect) {
						mc.collectSQL(siSQL);
					}
					stmt.addBatch(siSQL);
				}
				try (StatTimeStamp ss = mc.collectExecuteSpent()) {
					int[] uc = stmt.executeBatch();
					// A one-element result is returned as is; otherwise the counts are summed.
					// shardingCount equals the number of batched SQLs here, so shard counts 1, 0
					// and 4 return {5}.
					if (uc.length == 1) {
						return uc;
					}
					else {
						int ret = 0;
						for (int j = 0; j < shardingCount; j++) {
							ret += uc[j];
						}

						return new int[] {ret};
					}
				}
			}
		}
		catch (Exception e) {
			rollback = true;
			throw logAndConvertException(e);
		}
		finally {
			close(autoCloseSet, rollback);
			MetricsCollector.setCurrent(cur);
		}
	}

	/**
	 * Pushes a new context for this thread. Its close removes the last pushed context, whichever
	 * one closes, and restores the MetricsCollector current at creation, so contexts must be
	 * closed in reverse order of opening.
	 */
	public XDBManageContext withManageContext() throws SQLException {
		MetricsCollector mc = MetricsCollector.getCurrent();
		XDBManageContext ctx = new XDBManageContext() {
			private String route;
			public void close() {
				manageContextListTH.get().removeLast();
				MetricsCollector.setCurrent(mc);
			}
			public void setRoute(String dbRoute) {
				this.route = dbRoute;
			}
			public String getRoute() {
				return route;
			}

		};
		LinkedList<XDBManageContext> ctxList = manageContextListTH.get();
		if(ctxList==null) {
			ctxList = new LinkedList<XDBManageContext>();
			manageContextListTH.set(ctxList);
		}
		ctxList.add(ctx);

		// SQL run under the context is flagged as manager SQL on the metrics sub-collector.
		mc.subCollector().sqlFeature().setManagerSQL(true);
		return ctx;
	}

	@Override
	public boolean atParallelThread() {
		return Thread.currentThread() instanceof ParallelExecutor.ParallelThread;
	}

	private final boolean isForManager() {
		LinkedList<XDBManageContext> ctxList = manageContextListTH.get();
		return ctxList!=null&&!ctxList.isEmpty();
	}

	/**
	 * Uses the innermost (most recently pushed) context's route. It is null outside manager mode
	 * or when no route was set.
	 */
	private final String forManagerRoute() {
		if(isForManager()) {
			XDBManageContext manageContext = manageContextListTH.get().getLast();
			return manageContext.getRoute();
		}else {
			return null;
		}
	}

	/**
	 * Priority order: manager route, then the first shard's route, then the main route. A non-null
	 * result must hold at least one SQLInfo.
	 */
	private final String getCurrentRoute(ShardingResult sr) {
		if(isForManager()&&null!=forManagerRoute()) {
			return forManagerRoute();
		}else if(sr!=null&&!StringUtils.isEmpty(sr.getSQLInfos()[0].getDbRoute())){
			return sr.getSQLInfos()[0].getDbRoute();
		}else {
			return ExtContext.get().getDBRoute();
		}
	}

	private void close(AutoCloseSet autoCloseSet,boolean rollback) throws SQLException {
		autoCloseSet.close(rollback);
	}
	
	/**
	 * The no-sharding hint is always stripped. KSQL dialect conversion is applied only when the
	 * config does not use KSQL.
	 */
	private String markDialectSQL(String sql) {
		sql = NoShardingHint.removeNoShardingSQL(sql);
		if(config.isUseKSQL()) {
			return sql;
		}else {
			return KSQL.dialect(sql);
		}
	}

	public boolean existTable(String tableName) throws SQLException {
		return XDBConfig.getTableManager().existTable(tableName);
	}

	public String[] getExistShardingTables(String tableName) throws SQLException {
		return XDBConfig.getTableManager().getShardingTable(tableName);
	}

	/**
	 * Conversion happens only when KSQL is off and a transfer is configured. The translated SQL is
	 * wrapped by genNoShardingSQL, and markDialectSQL later strips that hint from each shard SQL.
	 */
	private String trans(String sql) throws SQLException{
		if(!config.isUseKSQL()) {
			KSQLTransfer sqlTransfer = config.getKSqlTransfer();
			if(sqlTransfer!=null) {
				DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
				sql = NoShardingHint.genNoShardingSQL(sqlTransfer.trans(sql, dbType));
			}
		}
		return sql;
	}

	/**
	 * Maps each statement's batch positions back to parameter rows, so per-statement counts can be
	 * summed per row. Items come in a plain and an openGauss-filler variant chosen by
	 * useOpenGaussBatch.
	 */
	private static class BatchUpdateResult {
		static class PItem{
			/**
			 * paramsIndex is the row; batchIndex is the position within its statement's batch.
			 * setter0 and parmasList0 are filled only on a statement's first item.
			 */
			int paramsIndex;
			int batchIndex;
			ParameterSetter.BatchSetter setter0;
			List<Object[]> parmasList0;
		}
		//for openGauss
		static class PItemUseOpenGaussFiller{
			int paramsIndex;
			int batchIndex;
			AbstractBatchFiller setter0;
			List<Object[]> parmasList0;
		}

		/**
		 * Next free batch position per statement.
		 */
		Map<Statement,Integer> batchIndexMap = new HashMap<Statement,Integer>();
		Map<Statement,int[]> resultMap = new ConcurrentHashMap<Statement,int[]>();
		Map<Statement,List<PItem>> piitemListMap = new HashMap<Statement,List<PItem>>();
		//for openGauss
		Map<Statement,List<PItemUseOpenGaussFiller>> pItemUseOpenGaussFillerListMap = new HashMap<Statement,List<PItemUseOpenGaussFiller>>();

		/**
		 * One slot per sharding result, meaning one per parameter row.
		 */
		final int[] ret;
		//for openGauss
		final boolean useOpenGaussBatch;
		//for openGauss
		DBType dbType;

		BatchUpdateResult(int count , boolean useOpenGaussBatch){
			ret = new int[count];
			this.useOpenGaussBatch = useOpenGaussBatch;
		}

		/**
		 * Only this constructor sets dbType, which the openGauss path needs to obtain its batch
		 * filler.
		 */
		BatchUpdateResult(int count, DBType dbType, boolean useOpenGaussBatch){
			ret = new int[count];
			this.dbType = dbType;
			this.useOpenGaussBatch = useOpenGaussBatch;
		}

		/**
		 * Records the row at the statement's next position. Binding statement S for rows 0 then 2
		 * gives items (0,0) and (2,1) and leaves S's next position at 2.
		 */
		void bind(Statement stmt,int paramsIndex) {
			int batchIndex = batchIndexMap.computeIfAbsent(stmt, (t)->0);
			doBind(stmt, paramsIndex, batchIndex);
			batchIndex++;
			batchIndexMap.put(stmt, batchIndex);
		}

		void doBind(Statement stmt,int paramsIndex, int batchIndex) {
			if (useOpenGaussBatch) {
				PItemUseOpenGaussFiller pitemUseOpenGauss = new PItemUseOpenGaussFiller();
				pitemUseOpenGauss.paramsIndex = paramsIndex;
				pitemUseOpenGauss.batchIndex = batchIndex;

				List<PItemUseOpenGaussFiller> piitemUseOpenGaussList = pItemUseOpenGaussFillerListMap.get(stmt);
				if (piitemUseOpenGaussList == null) {
					piitemUseOpenGaussList = new ArrayList<PItemUseOpenGaussFiller>();
					pItemUseOpenGaussFillerListMap.put(stmt, piitemUseOpenGaussList);
				}
				piitemUseOpenGaussList.add(pitemUseOpenGauss);

			} else {
				PItem pitem = new PItem();
				pitem.paramsIndex = paramsIndex;
				pitem.batchIndex = batchIndex;

				List<PItem> piitemList = piitemListMap.get(stmt);
				if(piitemList==null) {
					piitemList = new ArrayList<PItem>();
					piitemListMap.put(stmt, piitemList);
				}
				piitemList.add(pitem);
			}
		}

		/**
		 * 添加一组批量参数，按是否使用openGauss填充器区分处理
		 */
		void addBatch(boolean isShardingSQL,PreparedStatement ps,Object params[]) throws SQLException {
			//openGauss
			if (useOpenGaussBatch) {
				// The statement's first item lazily holds the batch filler and the list of added
				// rows, which is later used for parameter logging.
				PItemUseOpenGaussFiller pitemUseOpenGauss = pItemUseOpenGaussFillerListMap.get(ps).get(0);
				if (pitemUseOpenGauss.setter0 == null) {
					pitemUseOpenGauss.setter0 = ParameterFillerFactory.getBatchSetter(dbType, isShardingSQL, ps);
					pitemUseOpenGauss.parmasList0 = new ArrayList<Object[]>(256);
				}
				pitemUseOpenGauss.setter0.fill(params);
				pitemUseOpenGauss.parmasList0.add(params);

			} else {
				// Same first-item rule for the ParameterSetter path.
				PItem pitem = piitemListMap.get(ps).get(0);
				if (pitem.setter0 == null) {
					pitem.setter0 = new ParameterSetter.BatchSetter(isShardingSQL, ps);
					pitem.parmasList0 = new ArrayList<Object[]>(256);
				}
				pitem.setter0.fill(params);
				pitem.parmasList0.add(params);

			}
		}

		/**
		 * Returns null for a statement whose rows carried no parameters, since its first item
		 * never got a list.
		 */
		List<Object[]> getParamsList(Statement stmt) {
			//openGauss
			return useOpenGaussBatch ? pItemUseOpenGaussFillerListMap.get(stmt).get(0).parmasList0 : piitemListMap.get(stmt).get(0).parmasList0;
		}

		void addBatchResult(Statement stmt,int[] ret) {
			resultMap.put(stmt,ret);
		}

		/**
		 * Adds uc[batchIndex] into ret[paramsIndex] for every bound item, and statements with
		 * empty results are skipped. With S returning [1,3] and items (0,0),(2,1), row 0 gains 1
		 * and row 2 gains 3; rows split over several shards get the sum.
		 */
		int[] genBatchResult() {
			for(Iterator<Map.Entry<Statement, int[]>> iterator = resultMap.entrySet().iterator();iterator.hasNext();) {
				Map.Entry<Statement, int[]> e = iterator.next();
				Statement stmt = e.getKey();
				final int[] uc = resultMap.get(stmt);
				if(uc.length==0) {
					continue;
				}
				//openGauss
				if (useOpenGaussBatch) {
					List<PItemUseOpenGaussFiller> piitemList = pItemUseOpenGaussFillerListMap.get(stmt);
					for (PItemUseOpenGaussFiller itemUseOpenGauss : piitemList) {
						ret[itemUseOpenGauss.paramsIndex] += uc[itemUseOpenGauss.batchIndex];
					}
				} else {
					List<PItem> piitemList = piitemListMap.get(stmt);
					for (PItem item : piitemList) {
						ret[item.paramsIndex] += uc[item.batchIndex];
					}
				}
			}
			return ret;
		}
	}

	public QueryTimeout timeout(int seconds) {
		return QueryTimeoutImpl.timeout(seconds);
	}
	/**
	 * Converts any exception to SQLException through ExceptionUtil.as for rethrowing.
	 */
	private SQLException logAndConvertException(Exception e) {
		return ExceptionUtil.as(SQLException.class, e);
	}
}
