/*
 * Moves rows between sharding tables when an update changes a row's sharding field values so that
 * the row now maps to another shard index. checkMoveLimitRow is called per updated row and queues
 * a ShardingDataMoveMeta for each row whose index changes. moveRow then copies each queued
 * main-table row, and its child and grandchild rows, into the target sharding tables and deletes
 * them from the source tables. onShardingDataMoved passes the queue to the sharding strategy and
 * records the target indexes in the ShardingContext. At transaction end, onBeforeEnd closes the
 * temp cache, publishes commit events or bumps the index store version on rollback, and clears the
 * queue.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.Todo;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.cache.executor.temp.MoveShardingDataTempCache;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.eventbus.UpdateClusterCacheNotify;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingIndexRoute;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.transaction.TransactionListener;
import kd.bos.xdb.transaction.XDBTransactionHook;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.util.Ternary;
import kd.bos.xdb.xpm.metrics.action.sharding.data.ShardingDataMoveSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

final class ShardingDataMover implements TransactionListener {
	
	private final MainTableConfig config;
	
	/**
	 * Sharding field names from the config; oldValues and newValues arrays are read position by
	 * position against them, up to fieldCount.
	 */
	private final String[] fields;
	
	private final int fieldCount;
	
	/**
	 * ShardingContext captured once at construction and reused by moveRow and onShardingDataMoved.
	 */
	private final ShardingContext ctx;
	
	/**
	 * Created on the first moveRow iteration, together with registering this listener; onBeforeEnd
	 * dereferences it without a null check.
	 */
	private MoveShardingDataTempCache tempCache;
	
	/**
	 * Set once any row needs moving and never reset here, even after onBeforeEnd clears dmList.
	 */
	private boolean hasMoveData;
	
	/**
	 * Queue of pending moves, filled by checkMoveLimitRow, consumed by moveRow and the
	 * notification methods, emptied in onBeforeEnd.
	 */
	private List<ShardingDataMoveMeta> dmList = new ArrayList<>();
	
	ShardingDataMover(MainTableConfig config) {
		this.config = config;
		this.fields = config.getShardingFields();
		this.fieldCount = fields.length;
		this.ctx = ShardingContext.get();
	}
	
	/**
	 * The meta is added before the limit test, so with the limit on and maxRow 100, the 101st
	 * queued move throws LimitedSQLException while the earlier 100 stay queued.
	 */
	void checkMoveLimitRow(Object pk, Object[] oldValues, Object[] newValues) throws SQLException {
		Ternary<Boolean, Long, Long> ternary = isNeedMoveRow(pk, oldValues, newValues);
		if(ternary.getV1()) { // 需要迁移
			if(!hasMoveData) {
				hasMoveData = true;
			}
			ShardingDataMoveMeta dm = new ShardingDataMoveMeta(pk, newValues, ternary.getV2(), ternary.getV3());
			dmList.add(dm);
			
			int maxRow = XDBConfig.get().getUpdateShardAttributeMoveMaxRow();
			if(XDBConfig.get().isUpdateShardAttributeLimit() && dmList.size() > maxRow) {
				String msg = "Update shard attribute move row over max limited. maxRow: " + maxRow;
				throw new LimitedSQLException(XDBErrorCode.xdbUpdateMoveRowLimited, msg);
			}
		}
	}
	
	/**
	 * Returns (needsMove, fromIndex, toIndex); toIndex is -1 when the strategy yields no index for
	 * the new values, and moveRow resolves it later.
	 */
	Ternary<Boolean/* 是否需要迁移 :*/, Long, Long> isNeedMoveRow(Object pk, Object[] oldValues, Object[] newValues) throws SQLException {
		// 先判断前后值是否变化
		boolean sameValues = true;
		for(int i = 0; i < fieldCount; i++) {
			// Compared as strings, so Integer 1 and Long 1 count as equal, and so do null and the
			// string "null".
			if(!String.valueOf(oldValues[i]).equals(String.valueOf(newValues[i]))) {
				sameValues = false;
				break;
			}
		}
		if(sameValues) { // 无需迁移
			return new Ternary<>(false, 0l, 0l);
		}
		
		FilterType[] filterTypes = FilterTypeUtil.getEqFilterTypes(fieldCount); // 每个字段值一个过滤类型
		AbstractShardingStrategy ss = (AbstractShardingStrategy) config.getShardingStrategy();
		// Only the first index the strategy returns for the old values is used as the source
		// shard.
		long oldShardingIndex = ss.shardingIndex(filterTypes, oldValues)[0]; // 旧的index
		long[] newShardingIndexies;
		// 计算新的index，跳过 sharding hint
		ShardingHintContext shCtx = ShardingHintContext.get();
		// The flag is switched on only when a hint context exists and is not already skipping, and
		// switched back off afterwards, so the new index comes from the values rather than a
		// sharding hint.
		boolean skipHint = shCtx != null && !shCtx.isSkipHint();
		if(skipHint) { // 跳过 hint
			shCtx.setSkipHint(true);
			newShardingIndexies = ss.shardingIndex(filterTypes, newValues);
			shCtx.setSkipHint(false);
		} else { // 不设置 skip hint
			newShardingIndexies = ss.shardingIndex(filterTypes, newValues);
		}
		// A single unchanged index means no move; several candidate indexes count as a move to the
		// first one.
		if(newShardingIndexies.length == 1 && oldShardingIndex == newShardingIndexies[0]) {
			return new Ternary<>(false, 0l, 0l);
		}
		long newShardingIndex = newShardingIndexies.length == 0 ? -1 : newShardingIndexies[0];
	    return new Ternary<>(true, oldShardingIndex, newShardingIndex); // 需要迁移 
	}
	
	/**
	 * An empty dmList registers no listener and creates no temp cache.
	 */
	void moveRow() throws SQLException {
		for(ShardingDataMoveMeta dm : dmList) {
			if(tempCache == null) {
				XDBTransactionHook.addTransactionListener(this);
				tempCache = CacheContext.get().createTempCache();
			}
			Object[] newValues = dm.getNewValues();
			long newShardingIndex = dm.getToShardingIndex();
			// For -1, the strategy is asked again with index generation enabled, the previous flag
			// is restored, and the generated index is written back into the meta so later
			// callbacks see the real target.
			if(newShardingIndex == -1) {
				// 生成分表序列号
				boolean gen = ctx.__getGenShardingIndexWhenSharding();
				ctx.setGenShardingIndexWhenSharding(true);
				AbstractShardingStrategy ss = (AbstractShardingStrategy) config.getShardingStrategy();
				newShardingIndex = ss.shardingIndex(FilterTypeUtil.getEqFilterTypes(fieldCount), newValues)[0];
				ctx.setGenShardingIndexWhenSharding(gen);
				// 保存到change上下文
				dm.setToShardingIndex(newShardingIndex);
			}
			Object pk = dm.getPKValue();
			// Each queued row moves on its own, as a one-element pk array.
			moveMainTableRow(dm, config, new Object[] {pk}, dm.getFromShardingIndex(), newShardingIndex);
			// 清除索引
			((AbstractShardingStrategy) config.getShardingStrategy()).getIndexPKStore().clearParentPk(config.getTable(), pk);
		}
	}
	
	/**
	 * Both shard indexes must route to the same database, and without archive writes the source
	 * must be the main route; either failure throws before any table is touched. Per batch the
	 * order is insert into target, move children, delete from source, so children still find their
	 * parent keys in place.
	 */
	private void moveMainTableRow(ShardingDataMoveMeta dm, ShardingConfig config, Object[] pks, long fromShardingIndex, long toShardingIndex) throws SQLException {
		ShardingIndexRoute mainIndexRoute = XDBConfig.getShardingConfigProvider().getMainConfig(config.getTable()).getOptions().getIndexRoute();
		String fromRoute = mainIndexRoute.getRoute(fromShardingIndex);
		String toRoute = mainIndexRoute.getRoute(toShardingIndex);
		if(!fromRoute.equalsIgnoreCase(toRoute)) {
			StringBuilder msg = new StringBuilder(1024);
			msg.append("Can not write more than one database: ").append("move table from ").append(fromRoute)
			.append(" to ").append(toRoute);
			throw new LimitedSQLException(XDBErrorCode.xdbMultiDBWrited, msg.toString());
		}
		if(!XDBConfig.get().isArchiveWriteable() && !fromRoute.equals(mainIndexRoute.getMainRouteKey())) { // 修改了归档库的数据
			StringBuilder msg = new StringBuilder(1024);
			msg.append("Can't write archived data, database: ").append(fromRoute);
			throw new LimitedSQLException(XDBErrorCode.xdbArchiveWritedUnmodifiable, msg.toString());
		}
		TableName tn = TableName.of(config.getTable());
		String fromTable = tn.getShardingTable(fromShardingIndex);
		String toTable = tn.getShardingTable(toShardingIndex);
		String pkField = ((AbstractShardingStrategy) config.getShardingStrategy()).getPKField();
		
		TableManager tm = XDBConfig.getTableManager();
		// 1.创建新表
		if(!tm.existTable(toTable)) {
			// 根据原表创建新表（索引，主键等）
			tm.createShardingTable(tn.getOriginalName(), toShardingIndex);
		}
		// 2.分批移动数据
		for(Object[] segpks : ArrayUtil.split(pks, XDBConfig.get().getUpdateIndexBatchSize())) {
			// Builds the placeholder list, e.g. three keys give " in (?,?,?)".
			StringBuilder inSQL = new StringBuilder(segpks.length * 2 + 6).append(" in (");
			for(int i = 0, n = segpks.length; i < n; i++) {
				if(i > 0) {
					inSQL.append(',');
				}
				inSQL.append('?');
			}
			inSQL.append(')');
			// insert into t_demo_shardingindex_1001 select * from t_demo_shardingindex_0_01 where fid in ();
			Todo.todo("test update pk index");
			StringBuilder sql = new StringBuilder(128 + inSQL.length());
			sql.append("insert into ").append(toTable).append(" select * from ")
					.append(fromTable).append(" where ").append(pkField).append(inSQL);
			// toRoute equals fromRoute after the check above, so insert and delete run on the same
			// database.
			executeSQL(toRoute, sql.toString(), segpks);
			// 子表迁移
			for(ShardingConfig childrenConfig : new ArrayList<>(config.getChildrenConfigMap().values())) {
				moveChildrenRow(toRoute, dm, childrenConfig, segpks, fromShardingIndex, toShardingIndex);
			}
			// delete from t_demo_shardingindex_0_01 where fid in ();
			sql.setLength(0);
			sql.append("delete from ").append(fromTable).append(" where ")
					.append(pkField).append(inSQL);
			executeSQL(toRoute, sql.toString(), segpks);
		}
	}
	
	/**
	 * joinFieldValues are the parent's primary keys; rows in the child table whose join field
	 * matches them move from the source to the target sharding table. Returns at once when the
	 * source child table does not exist, so nothing under it moves.
	 */
	private void moveChildrenRow(String dbRoute, ShardingDataMoveMeta dm, ShardingConfig childrenConfig, Object[] joinFieldValues, long fromShardingIndex, long toShardingIndex) throws SQLException {
		TableName childrenTN = TableName.of(childrenConfig.getTable());
		String fromChildrenTable = childrenTN.getShardingTable(fromShardingIndex);
		String toChildrenTable = childrenTN.getShardingTable(toShardingIndex);
		String childrenPKField = ((ChildrenTableConfig) childrenConfig).getPKField();
		String childrenJoinField = ((ChildrenTableConfig) childrenConfig).getJoinField();
		
		TableManager tm = XDBConfig.getTableManager();
		// 1.初始化数据库表
		if(!tm.existTable(fromChildrenTable)) { // 子表未建表
			return;
		}
		if(!tm.existTable(toChildrenTable)) {
			// 根据原表创建新表（索引，主键等）
			tm.createShardingTable(childrenTN.getOriginalName(), toShardingIndex);
		}
		// 2.分批移动数据
		for(Object[] segpks : ArrayUtil.split(joinFieldValues, XDBConfig.get().getUpdateIndexBatchSize())) {
			StringBuilder inSQL = new StringBuilder(segpks.length * 2 + 6).append(" in (");
			for(int i = 0, n = segpks.length; i < n; i++) {
				if(i > 0) {
					inSQL.append(',');
				}
				inSQL.append('?');
			}
			inSQL.append(')');
			// insert into t_demo_shardingindex_1001
			// select * from t_demo_shardingindex_0_01 where fbillentryid in ();
			StringBuilder sql = new StringBuilder(128 + inSQL.length());
			sql.append("insert into ").append(toChildrenTable).append(" select * from ")
					.append(fromChildrenTable).append(" where ").append(childrenJoinField).append(inSQL);
			executeSQL(dbRoute, sql.toString(), segpks);
			// select fid from t_demo_shardingindex_0_01 where fbillentryid in ();
			Object[] childrenPKS;
			// When the join field is the child primary key, the parent keys are the child keys and
			// no query is needed.
			if(childrenPKField.equals(childrenJoinField)) {//子表主键即连接字段
				childrenPKS = segpks;
			} else {
				sql.setLength(0);
				sql.append("select ").append(childrenPKField).append(" from ").append(fromChildrenTable)
						.append(" where ").append(childrenJoinField).append(inSQL);
				// This select reads the source table, so it must run before the delete below.
				childrenPKS = queryPKS(dbRoute, sql.toString(), segpks).toArray();
			}
			if(childrenPKS.length > 0) {
				// The child keys are stored on the meta per table name; grandchildren are then
				// moved by joining on these keys, recursing to any depth of child configs.
				dm.getChildTablePKMap().put(childrenConfig.getTable(), childrenPKS);//增加子表信息
				// 迁移孙表数据
				if(!childrenConfig.getChildrenConfigMap().isEmpty()) {
					for(ShardingConfig subConfig : new ArrayList<>(childrenConfig.getChildrenConfigMap().values())) {
						moveChildrenRow(dbRoute, dm, subConfig, childrenPKS, fromShardingIndex, toShardingIndex);
					}
				}
			}
			// delete from t_demo_shardingindex_0_01 where fbillentryid in ();
			sql.setLength(0);
			sql.append("delete from ").append(fromChildrenTable).append(" where ").append(childrenJoinField).append(inSQL);
			executeSQL(dbRoute, sql.toString(), segpks);
		}
	}
	
	/**
	 * The no-sharding hint makes the literal sharding table names run as written, then the SQL is
	 * converted to the dialect; the route is set in a manage context that the try block closes.
	 */
	private void executeSQL(String dbRoute, String sql, Object[] params) throws SQLException {
		// 关闭自动分表
		sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
		try(XDBManageContext xm = XDB.get().withManageContext()) {
			xm.setRoute(dbRoute);//设置路由
			XDB.get().execute(sql, params);
		}
	}
	
	/**
	 * Collects the first column of each result row, on the given route, with the same no-sharding
	 * and dialect handling as executeSQL.
	 */
	private List<Object> queryPKS(String dbRoute, String sql, Object[] params) throws SQLException {
		// 关闭自动分表
		sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
		List<Object> ret = new ArrayList<>();
		try(XDBManageContext xm = XDB.get().withManageContext()) {
			xm.setRoute(dbRoute);//设置路由
			try(ResultSet rs = XDB.get().query(sql, params)) {
				while(rs.next()) {
					ret.add(rs.getObject(1));
				}
			}
		}
		return ret;
	}
	
	/**
	 * Must run after moveRow, since every toIndex must already be resolved; duplicate target
	 * indexes collapse in the set.
	 */
	void onShardingDataMoved() {
		// 索引改变处理
		config.getShardingStrategy().onShardingDataMoved(dmList);
		// 更新本次执行的sql副本写入新表
		Set<Long> toIndexSet = new HashSet<>(dmList.size());
		for(ShardingDataMoveMeta dm : dmList) {
			toIndexSet.add(dm.getToShardingIndex());
		}
		ctx.setUpdateShardingFieldToNewTables(toIndexSet);
	}

	@Override
	public void onBeforeEnd(boolean rollbacked) {
		try {
			tempCache.setRollbacked(rollbacked);
			// 前置回滚
			tempCache.close();
			if(!rollbacked) {
				if(dmList.size() > 0) {
					config.getShardingStrategy().onShardingDataMoveCommitted(dmList, false);
					((AbstractShardingStrategy) config.getShardingStrategy()).getIndexPKStore().incVersion();
					EventBus.publish(new ShardingDataMoveCommittedEvent(config.getTable(), dmList));
					if(!XDBConfig.get().isNotifyCacheNumberIgnore(config.getEntitynumber()))
						UpdateClusterCacheNotify.notify(new ShardingDataMoveCommittedEvent(config.getTable(), dmList));
				}
				MetricsCollector mc = MetricsCollector.getCurrent();
				if(mc.isActionMetricEnabled()) {
					mc.actionMetric().stat(new ShardingDataMoveSpan(dmList));
				}
			} else {
				// 索引表随事务回滚到旧的分片序号，事务中缓存的新序号作废
				((AbstractShardingStrategy) config.getShardingStrategy()).getIndexPKStore().incVersion();
			}
		} finally {
			XDBTransactionHook.removeTransactionListener(this);
			dmList.clear();
		}
	}

	/**
	 * Stays true after the queue is cleared, as the flag is only ever set.
	 */
	public boolean isHasMoveData() {
		return hasMoveData;
	}
	
}
