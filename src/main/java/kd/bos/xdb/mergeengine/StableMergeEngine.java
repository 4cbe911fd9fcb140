/*
 * Runs every SQL of a sharding result, following the UNION chain branch by branch, and merges the
 * results through MergeManager. merge gathers the branches and calls execute once per branch.
 * execute either runs each SQL in the calling thread or submits it to ParallelExecutor, limited by
 * one semaphore for the whole query plus the global semaphore. query gets a connection and
 * statement, both registered in the shared AutoCloseSet, and prefetches sharded results. Only the
 * last branch's merged set gets the AutoCloseSet as its closer. On any failure, merge waits for
 * every collected future before closing the set.
 */
package kd.bos.xdb.mergeengine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.util.StringUtils;
import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.ExceedShardingQueryLimit;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.ParallelExecutor;
import kd.bos.xdb.ParallelTag;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLog;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.jdbc.connection.XDBConnection;
import kd.bos.xdb.jdbc.statement.XDBPrepareStatement;
import kd.bos.xdb.merge.MergeManager;
import kd.bos.xdb.merge.ResultSetFactory;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSet;
import kd.bos.xdb.parameter.ParameterFillerFactory;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.collector.StatTimeStamp;

/**
 * 稳定合并引擎：执行分片结果(含 UNION 各分支)的全部 SQL，各分片结果预读后即归还连接，
 * 并行数受 xdb.merge.stable.parallel.size 与全局并行数限制(xdb.merge.parallel.execute 关闭或管理模式时串行)，
 * 再按 MergeManager 的规则合并。结果集关闭时关闭本次查询的连接和语句。
 */
class StableMergeEngine implements MergeEngine {
	private static final XDBConfig config = XDBConfig.get();

	@Override
	public ResultSet merge(ExecutionContext ctx) throws SQLException {
		MetricsCollector mc = MetricsCollector.getCurrent();
		AutoCloseSet acs = new AutoCloseSet();
		// Declared outside the try block so the catch block can wait for every future submitted
		// before the failure.
		List<List<Future<ResultSet>>> futures = new ArrayList<>();
		try {
			List<ShardingResult> branches = new ArrayList<>();
			// Walks the union chain from the root, so a query without UNION yields exactly one
			// branch.
			for (ShardingResult r = ctx.sr; r != null; r = r.getUnionShardingResult()) {
				branches.add(r);
			}
			// One semaphore is shared by all branches, so the parallel limit covers the whole
			// query rather than each branch.
			Semaphore sp = new Semaphore(XDBConfig.getMergeStableParallelSize());
			for (ShardingResult branch : branches) {
				futures.add(execute(branch, ctx, acs, sp, mc));
			}
			List<Pair<ShardingResult, ResultSet>> merged = new ArrayList<>(branches.size());
			for (int i = 0; i < branches.size(); i++) {
				ShardingResult branch = branches.get(i);
				List<Future<ResultSet>> fs = futures.get(i);
				ResultSet[] rss = new ResultSet[fs.size()];
				for (int j = 0; j < rss.length; j++) {
					// Blocks on each future in submission order; on the serial path the futures
					// are already complete.
					rss[j] = fs.get(j).get();
				}
				// 只由最后一个分支的结果集关闭连接：UNION 结果集依次关闭各分支
				AutoCloseable closer = i == branches.size() - 1 ? () -> acs.close(false) : null;
				merged.add(new Pair<>(branch, MergeManager.merge(ShardingEngineFactory.getShardingConfigProvider(),
						branch.getStatementInfo(), closer, rss, branch.getSelectFeature(), mc)));
			}
			// For a single branch, the first merged set is also the one holding the closer.
			if (!ctx.sr.withUnion()) {
				return merged.get(0).getV2();
			}
			// The metrics select feature is switched to the union root's feature before the union
			// merge.
			mc.sqlFeature().setSelectFeature(ctx.sr.getUnionRootSelectFeature());
			return MergeManager.union(ShardingEngineFactory.getShardingConfigProvider(), ctx.sr.getStatementInfo(), merged,
					ctx.sr.getParentStmt(), ctx.sr.getSelectFeature(), ctx.sr.getUnionRootSelectFeature(), mc);
		} catch (Exception e) {
			// 还在执行的分片先结束，它们取得的连接、语句都已登记，才一并关闭
			for (List<Future<ResultSet>> fs : futures) {
				for (Future<ResultSet> f : fs) {
					try {
						f.get();
					} catch (Exception ignored) {
						// 已有要抛出的异常
					}
				}
			}
			// A close failure is attached as suppressed, so the original exception is still the
			// one thrown.
			try {
				acs.close(true);
			} catch (SQLException ce) {
				e.addSuppressed(ce);
			}
			throw ExceptionUtil.as(SQLException.class, e);
		}
	}

	/**
	 * 执行一个分支的 SQL：管理模式、只有一条 SQL 或关闭了分段并行时在当前线程依次执行，否则提交到并行线程池。
	 */
	private List<Future<ResultSet>> execute(ShardingResult branch, ExecutionContext ctx, AutoCloseSet acs, Semaphore sp,
			MetricsCollector mc) throws Exception {
		// Each SQLInfo is one statement of this branch, and their count is the round count used in
		// every tag.
		SQLInfo[] sis = branch.getSQLInfos();
		List<Future<ResultSet>> fs = new ArrayList<>(sis.length);
		int roundCount = sis.length;
		// Shared by all tags of this branch, so each parallel tag sees the same completion
		// counter.
		AtomicInteger completedCount = new AtomicInteger();
		int round = 0;
		// The limit applies only to multi-SQL queries outside manager mode, and only when a limit
		// context is set and not skipped. Example: limit 50 and 60 SQLs throws before any SQL
		// runs.
		if (roundCount > 1 && !ctx.forManager && ExceedShardingQueryLimit.get() != null && !ExceedShardingQueryLimit.get().isSkipExceedLimit()
				&& roundCount > config.getExceedShardingtableQueryLimit()) {
			throw new LimitedSQLException(XDBErrorCode.exceedShardingTableQueryLimit, BosRes.get("bos-xdb", "StableMergeEngine_1",
					"查询分片数量过载，请缩小范围进行查询，原始SQL:{0}，分片数量:{1}。", ctx.originalSQL, roundCount));
		}
		// Serial path: each SQL runs in the calling thread and its result is wrapped as an already
		// completed future.
		if (roundCount == 1 || ctx.forManager || !XDBConfig.isMergeSegParallelExecute()) {
			for (SQLInfo si : sis) {
				// 分片所在路由(管理模式下设置了路由时用该路由)随标记交给连接层；无路由时用当前上下文的连接
				String route = ctx.forManager && !StringUtils.isEmpty(ctx.forManagerRoute) ? ctx.forManagerRoute : si.getDbRoute();
				// The tag stays null when there is no route, so requireConnection is called
				// without one.
				ParallelTag tag = null;
				round++;
				if (!StringUtils.isEmpty(route)) {
					tag = new ParallelTag(acs.parallelId(), round, roundCount, completedCount);
					// When the manager route differs from the shard's own route, the tag carries a
					// copy of the SQLInfo with the manager route. Otherwise it carries the
					// original.
					tag.setSqlInfo(route.equals(si.getDbRoute()) ? si
							: new SQLInfo(route, si.getSql(), si.getParams(), si.isShardingSQL(), si.getShardingTable()));
				}
				ResultSet rs;
				try (StatTimeStamp ss = mc.collectExecuteSpent()) {
					rs = query(si, branch, tag, ctx, acs, mc);
				}
				fs.add(CompletableFuture.completedFuture(rs));
			}
			return fs;
		}
		// Captured in the calling thread so pool threads can be set up with the same context.
		ParallelExecuteContext pec = ExtContext.getParallelExecuteContext();
		for (SQLInfo si : sis) {
			ParallelTag tag = new ParallelTag(acs.parallelId(), ++round, roundCount, completedCount);
			tag.setSqlInfo(si);
			// Both permits are taken in the calling thread, so submission blocks once either limit
			// is reached. If the wait on the global semaphore is interrupted, the branch permit is
			// released first so it is not lost.
			sp.acquire();
			try {
				XDBConnection.getGlobalParallelSizeSemaphore().acquire();
			} catch (InterruptedException e) {
				sp.release();
				throw e;
			}
			// The task releases both permits in finally whether the query succeeds or fails. It
			// clears the thread context only when it was set up.
			fs.add(ParallelExecutor.submit(() -> {
				if (config.isEnableParallelExecute()) {
					ParallelExecutor.setupParallelThreadContext(tag, pec, mc);
				}
				try (StatTimeStamp ss = mc.collectExecuteSpentSync()) {
					return query(si, branch, tag, ctx, acs, mc);
				} finally {
					XDBConnection.getGlobalParallelSizeSemaphore().release();
					sp.release();
					if (config.isEnableParallelExecute()) {
						ParallelExecutor.clearParallelThreadContext(tag);
					}
				}
			}));
		}
		return fs;
	}

	private ResultSet query(SQLInfo si, ShardingResult branch, ParallelTag tag, ExecutionContext ctx, AutoCloseSet acs,
			MetricsCollector mc) throws SQLException {
		// Sharded SQL gets its parameters reworked by shardParams, which is passed the branch's
		// SQL count. Other SQL uses its parameters unchanged.
		Object[] params = si.isShardingSQL()
				? MergeFeatureVisitor.shardParams(branch.getSelectFeature(), branch.getStatementInfo(), branch.getSQLInfos().length, si.getParams()) : si.getParams();
		XDBLog.logSharding(si, ctx.forManager, null);
		Connection con = null;
		try {
			// The connection and the statement are registered in acs, which closes them later
			// along with the merged result set or on failure.
			con = XDBConnection.get().requireConnection(tag, ctx.forManager, acs, ctx.writtenInTX, ctx.originalSQL);
			PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(acs, con, si.getSql(), ctx.queryTimeoutSeconds, mc);
			// With the factory as shown, both paths end in ParameterSetter.fill.
			if (XDBConfig.paramUseOpenGaussFiller()) {
				ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
						.fill(si.isShardingSQL(), ps, params);
			} else {
				ParameterSetter.fill(si.isShardingSQL(), ps, params);
			}
			ResultSet rs = ResultSetFactory.get(ps, null);
			// Only sharded results are prefetched, so non-sharded result sets stay live on their
			// statement.
			return si.isShardingSQL() ? FetchedResultSet.fetch(rs, config.getFetchSize()) : rs;
		} finally {
			// Runs whether the query succeeded or not, after any prefetch of the result.
			if (con != null) {
				XDBConnection.get().releaseConnectionForQuery(con);
			}
		}
	}
}
