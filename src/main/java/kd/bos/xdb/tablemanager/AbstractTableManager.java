/*
 * Creates database tables by copying an existing table's structure, primary key, indexes and
 * column comments, for sharding child tables, prototype and backup tables, restored original
 * tables and cross-route copies. Each request goes through createTableLike, which picks a path by
 * database type. MySQL-family databases run "create table ... like", while Oracle- and
 * PostgreSQL-style databases assemble the DDL from metadata queried through Imeta. When creation
 * runs on the context's own route and the table has a main-table sharding config, composite
 * indexes over sharding fields are added to a new prototype or removed from a restored original.
 * Assembled creations write their outcome to a shard log table, and the cache notifier and version
 * updator are supplied through setters.
 */
package kd.bos.xdb.tablemanager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.date.DateDayStrategy;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.Imeta;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.tablemanager.meta.PkInfo;
import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;
import kd.bos.xdb.util.DateUtil;
import kd.bos.xdb.xpm.metrics.action.sharding.table.CreateTableSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public abstract class AbstractTableManager implements TableManager, XDBLogable {

	/**
	 * Optional; while it is null, creation notifications are skipped.
	 */
	private ChangeTableCacheNotifier changeTableCacheNotifier;

	protected TableVersionUpdator tableVersionUpdator;

	/**
	 * Forwards the event only when a notifier has been set, and does nothing otherwise.
	 */
	protected void fireTableCreated(String tableName, long currentVersion) {
		if (changeTableCacheNotifier != null) {
			changeTableCacheNotifier.notifyCreated(tableName, currentVersion);
		}
	}

	public ChangeTableCacheNotifier getChangeTableCacheNotifier() {
		return changeTableCacheNotifier;
	}

	@Override
	public void setChangeTableCacheNotifier(ChangeTableCacheNotifier changeTableCacheNotifier) {
		this.changeTableCacheNotifier = changeTableCacheNotifier;
	}

	@Override
	public void setTableVersionUpdator(TableVersionUpdator tvu) {
		this.tableVersionUpdator = tvu;
	}

	@Override
	public TableVersionUpdator getTableVersionUpdator() {
		return tableVersionUpdator;
	}

	@Override
	public void clearCahce(String tableName) {
		// init empty impl.
	}

	@Override
	public void add2Cahce(String specificTableName) {
		// init empty impl.
	}

	@Override
	public void removeCahce(String specificTableName) {
		// init empty impl.
	}

	@Override
	public String createShardingTable(String tableName, long shardingIndex) throws SQLException {
		// TableName derives the child name from the logical name and shardingIndex, and the
		// child's structure is copied from the prototype, not from the original table.
		TableName tn = TableName.of(tableName);
		String prototypeTable = tn.getPrototypeTable(); // 原型表
		String shardingTable = tn.getShardingTable(shardingIndex); // 子表
		createTableLike(shardingTable, prototypeTable);
		return shardingTable;
	}

	@Override
	public String createShardingTable(String dbRoute, String tableName, long shardingIndex) throws SQLException {
		TableName tn = TableName.of(tableName);
		String prototypeTable = tn.getPrototypeTable(); // 原型表
		String shardingTable = tn.getShardingTable(shardingIndex); // 子表
		createTableLike(dbRoute, shardingTable, prototypeTable);
		return shardingTable;
	}

	@Override
	public String createPrototypeTable(String tableName) throws SQLException {
		// Both copies come from the original, so the backup keeps the original indexes unchanged
		// while the prototype may also receive the composite sharding-field indexes added by
		// handleIndexFieldCombinations.
		TableName tn = TableName.of(tableName);
		// 创建备份表
		createTableLike(tn.getOriginalsnapTable(), tn.getOriginalName()); // 备份表
		// 创建原型表
		createTableLike(tn.getPrototypeTable(), tn.getOriginalName());
		return tn.getPrototypeTable();
	}

	@Override
	public String createOriginalTable(String tableName, boolean isOriSnap) throws SQLException {
		// isOriSnap picks the source: the backup gives the structure as it was before prototyping,
		// while copying from the prototype also makes handleIndexFieldCombinations drop the
		// XDB_IDX_ indexes the prototype carried.
		TableName tn = TableName.of(tableName);
		// 创建原始表
		if (isOriSnap) {
			createTableLike(tn.getOriginalName(), tn.getOriginalsnapTable());
		} else {
			createTableLike(tn.getOriginalName(), tn.getPrototypeTable());
		}
		return tn.getOriginalName();
	}

	/**
	 * copy 原表的 表结构和索引。相同tableName不会重复创建
	 * 
	 * @param table 新建表名
	 * @param likeTable 参照表（按照该表创建）
	 */
	private void createTableLike(final String dbRoute, final String table, final String likeTable)
			throws SQLException {
		// The database type comes from the current connection holder, not from dbRoute, so every
		// route is assumed to use the same type.
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		Callable<?> call = () -> {
			switch (dbType) {
			case dm:
			case oracle:
			case yasdb:
			case oceanbase_oracle:
			case hana:
				__doCreateTableLike_oracle(dbRoute, table, likeTable);
				break;
			case derby:
			case mysql:
			case polardb:
			case tdsql:
			case tidb:
            case goldendb:
				__doCreateTableLike(dbRoute, table, likeTable);
				break;
			case postgresql:
			case gs:
			case gs100:
			case gaussdb:
			case gaussdb_oracle:
			case gauss200:
			case gbase:
			case kingbase:
			case vastbase:
			case sqlserver:
				__doCreateTableLike_pg(dbRoute, table, likeTable);
				break;
			default:
				throw new UnsupportedOperationException(BosRes.get("bos-xdb", "AbstractTableManager_0",
						"尚未实现复制表结构和索引: dbType={0}", dbType));
			}
			return null;
		};
		// Only MySQL and PolarDB run without the lock and rely on "if not exists". Every other
		// type, including those that also use the "like" path, takes the per-table lock and checks
		// existence first, so concurrent creators do not both run the DDL.
		boolean withIfNotExists = dbType == DBType.mysql || dbType == DBType.polardb;
		if (withIfNotExists) {
			try {
				call.call();
			} catch (Exception e) {
				// SQLException passes through unchanged, and any other checked exception from the
				// Callable is wrapped as unchecked.
				if (e instanceof SQLException) {
					throw (SQLException) e;
				}
				throw ExceptionUtil.wrap(e);
			}
		} else {
			// 不支持if not exists ,锁表后再创建一次
			LockCreateTableCall.lockAndCall(table, () -> {
				// Existence is checked again under the lock because another creator may have
				// finished the table while this call waited.
				if (!existTable(dbRoute, table)) {
					try {
						call.call();
					} catch (Exception e) {
						if (e instanceof SQLException) {
							throw (SQLException) e;
						}
						throw ExceptionUtil.wrap(e);
					}
				}
			});
		}
	}

	private void createTableLike(final String table, final String likeTable) throws SQLException {
		{ // Tracing
			// The metrics span is recorded only on this overload, and only when action metrics are
			// enabled.
			MetricsCollector mc = MetricsCollector.getCurrent();
			if (mc.isActionMetricEnabled()) {
				mc.actionMetric().stat(new CreateTableSpan(table, likeTable));
			}
		}
		// Using the context's own route means the route check before handleIndexFieldCombinations
		// always passes for calls made through here.
		createTableLike(ExtContext.get().getDBRoute(), table, likeTable);
	}

	private void __doCreateTableLike(String dbRoute, String table, String likeTable) throws SQLException {
		// The statement is wrapped with the no-sharding hint and then translated by KSQL.dialect
		// before it runs.
		String sql = NoShardingHint.genNoShardingSQL("create table if not exists " + table + " like " + likeTable);
		sql = KSQL.dialect(sql);
		try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.__doCreateTableLike")) {
			xdbe.execute(dbRoute, sql);
			// 处理组合索引
			if (ExtContext.get().getDBRoute().equalsIgnoreCase(dbRoute)) {
				// Composite indexes are handled only on the context's own route, because the index
				// metadata queries in handleIndexFieldCombinations take no route.
				handleIndexFieldCombinations(xdbe, table, likeTable);
			}
		}
	}

	private void __doCreateTableLike_pg(String dbRoute, String table, String likeTable) throws SQLException {
		// Only the source name is case-normalised (lower case here, upper case in the Oracle-style
		// branch) before the metadata lookups, and the new table name is passed on unchanged.
		likeTable = likeTable.toLowerCase();
		__doCreateTableLikeByAssembleSql(dbRoute, table, likeTable);
	}

	private void __doCreateTableLike_oracle(String dbRoute, String table, String likeTable) throws SQLException {
		likeTable = likeTable.toUpperCase();
		__doCreateTableLikeByAssembleSql(dbRoute, table, likeTable);
	}

	private void __doCreateTableLikeByAssembleSql(String dbRoute, String table, String likeTable) throws SQLException {
		// Returns quietly if the table already exists. A failure in any later step is written to
		// the shard log and rethrown wrapped, and statements that already ran are not reversed
		// here.
		if (!existTable(dbRoute, table)) {
			try {
				try (XDBExternal xdbe = XDBExternal.notSupported("xdb.__doCreateTableLikeByAssembleSql")) {
					// 新建表
					Imeta meta = MetaFactory.getMeta();
					// The same column list is reused below, so only columns whose comment is
					// non-null get a comment statement.
					List<Column> columnList = meta.queryColumns(dbRoute, likeTable);
					String createTableSQL = meta.createTableSql(table, columnList);
					createTableSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTableSQL));
					xdbe.execute(dbRoute, createTableSQL);

					// 查询主键
					PkInfo pkInfo = meta.queryPkInfo(dbRoute, likeTable);
					// A primary key is created only when the source has a named one.
					if (null != pkInfo.getIndexName()) {
						// 创建主键索引
						String createTablePK = meta.createPkIndexSql(table, pkInfo);
						createTablePK = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTablePK));
						xdbe.execute(dbRoute, createTablePK);
					}
					// 查询索引
					List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(dbRoute, table, likeTable,
							pkInfo);
					for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {
						String createIndexSql = indexInfo.getCreateIndexSql();
						createIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSql));
						xdbe.execute(dbRoute, createIndexSql);
					}
					// 表字段的注释
					List<Column> commentColumnList = columnList.stream().filter(item -> item.getColumnComment() != null)
							.collect(Collectors.toList());
					for (Column column : commentColumnList) {
						String alterCommentSql = meta.alterCommentSql(table, column);
						alterCommentSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(alterCommentSql));
						xdbe.execute(dbRoute, alterCommentSql);
					}

					// 处理组合索引
					if (ExtContext.get().getDBRoute().equalsIgnoreCase(dbRoute)) {
						handleIndexFieldCombinations(xdbe, table, likeTable);
					}
					// 保存建表日志
					String log = MessageFormat.format(
							"CreateShardingTableSucceed, shardingTable:{0}, likeTable:{1}, columnSize:{2}, pkInfo:{3}, indexSize:{4}",
							table, likeTable, columnList.size(),
							null != pkInfo.getIndexName() ? pkInfo.getIndexName() : "NotExist",
							createIndexSqlInfoList.size());
					// The log row is keyed by likeTable; the message records the column count, the
					// primary key name or "NotExist", and the index count.
					insertCreateShardTableLog(likeTable, log);
				}
			} catch (Throwable e) {
				// The full stack trace goes into the message, which insertCreateShardTableLog then
				// cuts to its length cap.
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String log = MessageFormat.format(
						"CreateShardingTableError, shardingTable:{0}, likeTable:{1}, errorinfo:{2}", table,
						likeTable, sw.toString());
				insertCreateShardTableLog(likeTable, log);

				throw ExceptionUtil.wrap(e);
			}
		}
	}

	/**
	 * 插入建表日志
	 */
	void insertCreateShardTableLog(String likeTable, String logInfo) {
		// Any failure while writing the log is only reported through log.error and never
		// propagates, so logging cannot replace the creation's own outcome or exception.
		try {
			String sql = "insert into t_cbs_shard_log(fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime) values (?,?,?,?,?,?)";
			sql = "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
			String progresstype = "CreateShardingTable";
			SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			logInfo = "[" + sdf.format(new Date()) + "] " + logInfo;
			long id = IDUtil.id();
			// 确保日志不过长
			int maxLength = 1_333;
			if (logInfo.length() > maxLength) {
				logInfo = logInfo.substring(0, maxLength);
			}
			try (XDBExternal xdbe = XDBExternal.notSupported("xdb.insertCreateShardTableLog")) {
				// The row is always written on the "sys" route, with ftaskid fixed at 0 and a
				// fresh id from IDUtil.
				xdbe.execute("sys", sql, new Object[] { id, 0L, likeTable, logInfo, progresstype, new Date() });
			}
		} catch (Throwable e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String shardLog = MessageFormat.format(
					"CreateShardingTable insertCreateShardTableLogError, likeTable:{0}, log:{1}, errorinfo:{2}",
					likeTable, logInfo, sw.toString());
			log.error(shardLog);
		}
	}

	/**
	 * 处理组合索引
	 */
	private void handleIndexFieldCombinations(XDBExternal xdbe, String table, String likeTable) {
		// The config is looked up by the new table's original name, and tables without a
		// MainTableConfig are left untouched.
		TableName likeTableName = TableName.of(likeTable);
		TableName tableName = TableName.of(table);
		ShardingConfig config = XDBConfig.getShardingConfigProvider()
				.getConfig(tableName.getOriginalName());
		if (config instanceof MainTableConfig) {
			// 从原始表创建原型表
			if (tableName.isPrototypeTable() && likeTableName.isOriginalTable()) {
				createIndexShardFieldCombinations(xdbe, likeTable, table);
			}
			// 从原型表创建原始表
			if (tableName.isOriginalTable() && likeTableName.isPrototypeTable()) {
				dropIndexShardFieldCombinations(table);
			}
		}
	}

	/**
	 * 创建分表字段的组合索引
	 */
	private void createIndexShardFieldCombinations(XDBExternal xdbe, String likeTable, String table) {
		// Reads the config under likeTable, the original table in the only call, and casts it to
		// MainTableConfig.
		MainTableConfig mainTableConfig = (MainTableConfig) XDBConfig.getShardingConfigProvider()
				.getConfig(likeTable);
		String[] shardingFields = mainTableConfig.getShardingFields();
		// By default every sharding field is kept; the three strategies below narrow this list.
		String[] retainFields = shardingFields;
		Imeta imeta = MetaFactory.getMeta();
		List<IndexInfo> indexInfoList = getIndexInfoListExcludePk(likeTable);
		if (log.isInfoEnabled()) {
			log.info("AbstractTableManager getTableIndex likeTable:{},table,{},indexInfoList:{}", likeTable, table,
					toJsonString(indexInfoList));
		}
		ShardingStrategy shardingStrategy = XDBConfig.getShardingConfigProvider().getConfig(likeTable)
				.getShardingStrategy();
		if (shardingStrategy instanceof MapStrategy || shardingStrategy instanceof DateDayStrategy
				|| shardingStrategy instanceof IDSequenceStrategy) {
			// getRetainFields gives a non-empty list only for MapStrategy, so for date-day and
			// ID-sequence strategies every sharding field is removed. For example, sharding fields
			// [forgid, fdate] with forgid retained give delFieldsList [fdate].
			retainFields = getRetainFields(shardingStrategy);
			List<String> delFieldsList = new ArrayList<>(Arrays.asList(shardingFields));
			List<String> retainFieldsList = new ArrayList<>(Arrays.asList(retainFields));
			delFieldsList.removeAll(retainFieldsList);
			if (CollectionUtils.isEmpty(delFieldsList)) {
				// 没有需删除的字段，不维护索引
				return;
			}
			// 需删除的索引
			Set<String> delIndex = new HashSet<>();
			// 保留的索引
			List<IndexInfo> retainIndexInfoList = new ArrayList<>(10);
			for (IndexInfo indexInfo : indexInfoList) {
				List<IndexColumnString> columnList = indexInfo.getColumnNameList();
				// Each index column is lower-cased with the English locale before it is compared
				// with the removed fields. An index that loses columns is marked for dropping and
				// keeps only its trimmed column list in memory.
				List<IndexColumnString> newColumnList = columnList.stream()
						.filter(c -> !delFieldsList.contains(c.getColumn().toLowerCase(Locale.ENGLISH)))
						.collect(Collectors.toList());
				boolean isChanged = columnList.size() != newColumnList.size();
				if (isChanged) {
					indexInfo.setColumnNameList(newColumnList);
					delIndex.add(indexInfo.getIndexName());// 删除索引
				}
				// An index made only of removed fields ends up empty, so it is dropped and never
				// rebuilt.
				if (CollectionUtils.isNotEmpty(indexInfo.getColumnNameList())) {
					retainIndexInfoList.add(indexInfo);
				}
			}
			if (log.isInfoEnabled()) {
				log.info("AbstractTableManager delIndex:{},retainFields:{}", delIndex, Arrays.toString(retainFields));
			}
			if (CollectionUtils.isNotEmpty(delIndex) && CollectionUtils.isNotEmpty(retainIndexInfoList)) {
				// 去掉重复的索引
				if (log.isInfoEnabled()) {
					log.info("AbstractTableManager duplicate removal before retainIndexInfoList:{}",
							toJsonString(retainIndexInfoList));
				}
				// Duplicates are looked for among all surviving indexes, including unchanged ones,
				// and their names join delIndex, so they are dropped as well.
				Set<String> duplicateKeySet = getDuplicateKeySet(retainIndexInfoList);
				delIndex.addAll(duplicateKeySet);
				retainIndexInfoList = retainIndexInfoList.stream()
						.filter(indexInfo -> !duplicateKeySet.contains(indexInfo.getIndexName()))
						.collect(Collectors.toList());
				log.info("AbstractTableManager delIndex:{}", delIndex);
				// The drop comes before the re-creation, so a trimmed index can be rebuilt under
				// its old name.
				dropIndex(table, delIndex);
				if (log.isInfoEnabled()) {
					log.info("AbstractTableManager duplicate removal after retainIndexInfoList:{}",
							toJsonString(retainIndexInfoList));
				}
				for (IndexInfo indexInfo : retainIndexInfoList) {
					// Only changed indexes that survived duplicate pruning are rebuilt; unchanged
					// ones were already copied when the table was created.
					if (delIndex.contains(indexInfo.getIndexName())) {
						CreateIndexSqlInfo createIndexSqlInfo = imeta.createIndexSql(table, indexInfo);
						String sql = KSQL.dialect(
								NoShardingHint.genNoShardingSQL(createIndexSqlInfo.getCreateIndexSql()));
						xdbe.execute(sql);
					}
				}
			} else {
				// 如果存在无效索引直接删除
				if (CollectionUtils.isNotEmpty(delIndex)) {
					dropIndex(table, delIndex);
				}
			}
			// The combination check below sees only the surviving indexes with their trimmed
			// columns.
			indexInfoList = retainIndexInfoList;
		}

		String pkField = mainTableConfig.getPKField();
		Set<String> retainFieldsSet = new LinkedHashSet<>();
		// Going through the set drops the key field; the remaining fields keep the configured
		// order.
		if (pkField != null) { // 去掉主键字段
			// For example, retained fields [fid, forgid, fdate] with key field fid become [forgid,
			// fdate].
			for (String retainField : retainFields) {
				if (retainField.equalsIgnoreCase(pkField)) {
					continue;
				}
				retainFieldsSet.add(retainField);
			}
			retainFields = retainFieldsSet.toArray(new String[0]);
		}
		// 看保留字段存在联合索引
		List<String[]> notExistsIndexs = getNotExistsIndexFieldCombinations(retainFields, indexInfoList);
		for (String[] fields : notExistsIndexs) {
			String indexName = "XDB_IDX_" + IDUtil.stringId();
			createTableIndex(xdbe, table, indexName, fields);
		}
	}

	/**
	 * Compares every pair i<j; when one index's columns are a prefix of the other's, the shorter
	 * one is marked. With equal lengths the earlier one is marked, so for A(forgid, fdate) and
	 * B(forgid) B is marked, and for C(forgid) and D(forgid) C is marked.
	 */
	private Set<String> getDuplicateKeySet(List<IndexInfo> retainIndexInfoList) {
		Set<String> duplicateKeySet = new HashSet<>();
		for (int i = 0; i < retainIndexInfoList.size() - 1; i++) {
			for (int j = i + 1; j < retainIndexInfoList.size(); j++) {
				IndexInfo indexInfo = retainIndexInfoList.get(i);
				IndexInfo innerIndexInfo = retainIndexInfoList.get(j);
				boolean isDel = isDuplicate(indexInfo, innerIndexInfo);
				if (isDel) {
					if (indexInfo.getColumnNameList().size() > innerIndexInfo.getColumnNameList().size()) {
						duplicateKeySet.add(innerIndexInfo.getIndexName());
					} else {
						duplicateKeySet.add(indexInfo.getIndexName());
					}
				}
			}
		}
		return duplicateKeySet;
	}

	private List<IndexInfo> getIndexInfoListExcludePk(String table) {
		Imeta imeta = MetaFactory.getMeta();
		List<IndexInfo> indexInfoList = imeta.queryIndexInfos(table);
		PkInfo pkInfo = imeta.queryPkInfo(table);
		// Index names are compared without case; a null primary key name matches nothing, so all
		// indexes are kept.
		return indexInfoList.stream().filter(indexInfo -> !indexInfo.getIndexName().equalsIgnoreCase(pkInfo.getIndexName()))
				.collect(Collectors.toList());
	}

	/**
	 * True when the shorter column list is a prefix of the longer one, with a case-sensitive
	 * comparison; if either list is empty, the loop does not run and the result is true.
	 */
	private boolean isDuplicate(IndexInfo index1, IndexInfo index2) {
		List<IndexColumnString> columnNameList = index1.getColumnNameList();
		List<IndexColumnString> innerColumnNameList = index2.getColumnNameList();
		int n = Math.min(columnNameList.size(), innerColumnNameList.size());
		boolean isDuplicate = true;
		for (int i = 0; i < n; i++) {
			if (!columnNameList.get(i).getColumn().equals(innerColumnNameList.get(i).getColumn())) {
				isDuplicate = false;
				break;
			}
		}
		return isDuplicate;
	}

	private String[] getRetainFields(ShardingStrategy shardingStrategy) {
		// An empty result means that every sharding field is removed from the indexes.
		String[] retainFields = new String[0];
		if (shardingStrategy instanceof MapStrategy) {
			retainFields = ((MapStrategy) shardingStrategy).getRetainIndexFields();
		}
		return retainFields;
	}

	private String toJsonString(Object obj) {
		try {
			return JSONUtils.toString(obj);
		} catch (IOException e) {
			// The JSON checked exception is wrapped so the call can be used inside log statements.
			throw ExceptionUtil.wrap(e);
		}
	}

	private void createTableIndex(XDBExternal xdbe, String table, String indexName, String[] fields) {
		log.info(MessageFormat.format("AbstractTableManager createTableIndex table:{0}, indexName:{1}, fields:{2}",
				table, indexName, Arrays.toString(fields)));
		// The generated name is replaced by AliasManager's alias for this table. Fields keep their
		// order, so [forgid, fdate] gives "CREATE INDEX <alias> ON <table>(forgid,fdate)".
		String shardingIndexName = AliasManager.get().getIndexAliasName(table, indexName);
		StringBuilder createTableIndex = new StringBuilder(256);
		createTableIndex.append("CREATE INDEX ").append(shardingIndexName).append(" ON ").append(table).append('(');
		int i = 0;
		for (String field : fields) {
			if (i > 0)
				createTableIndex.append(',');
			createTableIndex.append(field);
			i++;
		}
		createTableIndex.append(')');
		String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTableIndex.toString()));
		xdbe.execute(sql);
	}

	private void dropIndexShardFieldCombinations(String table) {
		// 删除XDB_IDX_开头的联合索引
		Imeta meta = MetaFactory.getMeta();
		List<IndexInfo> indexInfoList = meta.queryIndexInfos(table);
		for (IndexInfo indexInfo : indexInfoList) {
			// The prefix test ignores case and matches the names built in
			// createIndexShardFieldCombinations.
			if (indexInfo.getIndexName().toUpperCase().startsWith("XDB_IDX_")) {
				meta.dropIndex(table, indexInfo.getIndexName());
			}
		}
	}

	private void dropIndex(String table, Set<String> indexs) {
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		// Only Oracle gets an upper-cased table name, and each index name is turned into its alias
		// before it is dropped.
		if (dbType == DBType.oracle) {
			table = table.toUpperCase();
		}
		for (String index : indexs) {
			String indexName = AliasManager.get().getIndexAliasName(table, index);
			MetaFactory.getMeta().dropIndex(table, indexName);
		}
	}

	/**
	 * 获取建表主表联合索引Fields里不存在于当前表的
	 *
	 * @param shardingFields,表配置的联合索引fields
	 * @param retainIndexInfoList,当前表的索引
	 * 
	 * @return List<String[]>，不存在于当前表联合索引Fields的组合
	 */
	private List<String[]> getNotExistsIndexFieldCombinations(String[] shardingFields,
			List<IndexInfo> retainIndexInfoList) {
		// Returns each suffix of the field list that no index begins with. For [a, b, c] it tests
		// (a,b,c), (b,c) and (c); an index (b,c,x) covers (b,c), so only the other two missing
		// suffixes are returned.
		List<String[]> indexCombinas = new ArrayList<>(shardingFields.length);
		int n = shardingFields.length;
		for (int i = 0; i < n; i++) {
			boolean isContain = false;
			for (IndexInfo indexInfo : retainIndexInfoList) {
				List<IndexColumnString> columnStringList = indexInfo.getColumnNameList();
				int l = columnStringList.size();
				for (int j = 0; j < l; j++) {
					// An index shorter than the suffix runs out of columns before the last field
					// is reached, so it does not count as containing the suffix.
					if (!columnStringList.get(j).getColumn().equalsIgnoreCase(shardingFields[i + j])) {
						break;
					}
					if (i + j == n - 1) {
						isContain = true;
						break;
					}
				}
				if (isContain) {
					break;
				}
			}
			// 不包含
			if (!isContain) {
				String[] index = new String[shardingFields.length - i];
				System.arraycopy(shardingFields, i, index, 0, shardingFields.length - i);
				indexCombinas.add(index);
			}
			// With more than three fields, only the full list (i=0) is checked before returning.
			if (n > 3) {
				return indexCombinas;
			}
		}
		return indexCombinas;
	}

	/**
	 * 判断表是否存在，存在返回true，不存在返回false。
	 * 
	 * @param dbRoute 数据路由
	 * @param tableName 表名
	 * @throws SQLException ex
	 */
	@Override
	public boolean existTable(String dbRoute, String tableName) throws SQLException {
		// Single quotes in the name are doubled so it stays one literal, and String.valueOf turns
		// a null name into the text "null".
		String sql = NoShardingHint.genNoShardingSQL(
				"SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME='" + String.valueOf(tableName).replace("'", "''")
						+ "'");
		AtomicBoolean exist = new AtomicBoolean(false);
		try (XDBExternal xdbe = XDBExternal.requiresNew("existTable")) {
			xdbe.query(dbRoute, sql, null, rs -> {
				try {
					// Only the first row matters, and the result set is closed once it has been
					// found.
					if (rs.next()) {
						exist.set(true);
						rs.close();
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			});
		}
		return exist.get();
	}

	@Override
	public void createCrossTable(String originalRoute, String originalTable, String targetRoute, String targetTable)
			throws SQLException {
		// Unlike createTableLike, this always takes the lock, whatever the database type, and it
		// adds no composite indexes and writes no shard log.
		Callable<?> call = () -> {
			__docreateCrossTableLike(originalRoute, originalTable, targetRoute, targetTable);
			return null;
		};
		LockCreateTableCall.lockAndCall(targetTable, () -> {
			if (!existTable(targetRoute, targetTable)) {
				try {
					call.call();
				} catch (Exception e) {
					if (e instanceof SQLException) {
						throw (SQLException) e;
					}
					throw ExceptionUtil.wrap(e);
				}
			}
		});
	}

	private void __docreateCrossTableLike(String originalRoute, String originalTable, String targetRoute,
			String targetTable) throws SQLException {
		// Existence is checked once more here. Columns, primary key and indexes are read from
		// originalRoute, and all statements run on targetRoute.
		if (!existTable(targetRoute, targetTable)) {
			try (XDBExternal xdbe = XDBExternal.notSupported("xdb.__docreateCrossTableLike")) {
				// 新建表
				Imeta meta = MetaFactory.getMeta();
				List<Column> columnList = meta.queryColumns(originalRoute, originalTable);
				String createTableSQL = meta.createTableSql(targetTable, columnList);
				createTableSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTableSQL));
				xdbe.execute(targetRoute, createTableSQL);

				// 查询主键
				PkInfo pkInfo = meta.queryPkInfo(originalRoute, originalTable);
				if (null != pkInfo.getIndexName()) {
					// 创建主键索引
					String createTablePK = meta.createPkIndexSql(targetTable, pkInfo);
					createTablePK = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTablePK));
					xdbe.execute(targetRoute, createTablePK);
				}
				// 查询索引
				List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(originalRoute, targetTable,
						originalTable, pkInfo);
				for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {
					String createIndexSql = indexInfo.getCreateIndexSql();
					createIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSql));
					xdbe.execute(targetRoute, createIndexSql);
				}
				// 表字段的注释
				List<Column> commentColumnList = columnList.stream().filter(item -> item.getColumnComment() != null)
						.collect(Collectors.toList());
				for (Column column : commentColumnList) {
					String alterCommentSql = meta.alterCommentSql(targetTable, column);
					alterCommentSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(alterCommentSql));
					xdbe.execute(targetRoute, alterCommentSql);
				}
			}
		}

	}

	/**
	 * 创建主键Sql
	 * 
	 * @param tableName 表名
	 * @param column 主键列名
	 */
	public String createTablePkIndexSQL(String tableName, String column) {
		// Only builds the SQL and does not run it. The key is named "pk_" plus the table name and
		// covers the single given column.
		PkInfo pkInfo = new PkInfo();
		pkInfo.setIndexName("pk_" + tableName);
		pkInfo.setAliasName("pk_" + tableName);
		pkInfo.addColumn(column, true);
		String createTablePk = MetaFactory.getMeta().createPkIndexSql(tableName, pkInfo);
		createTablePk = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTablePk));
		return createTablePk;
	}
}
