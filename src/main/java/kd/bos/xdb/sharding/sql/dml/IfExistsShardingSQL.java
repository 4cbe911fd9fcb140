/*
 * Routes a KSQL IF EXISTS statement across sharded tables. The constructor first rejects dropping
 * a sharded table or dropping a sharding column. sharding() takes the WHERE clause of the guarding
 * SELECT as the routing condition and asks the strategy for shard groups. genSQL then renders one
 * SQLInfo per group by temporarily pointing the shared statement tree at that group's table and
 * restoring it in finally. When the guarded statement is DDL, sharding() also adds copies for the
 * prototype table, each archive route and the original snapshot table, and then rewrites
 * table-name parameters in every produced SQL.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.KSQLIfExistsStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableDropColumnItem;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableItem;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.sharding.ShardingFieldValue;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.PropertyInfo;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ShardingUnreplace;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.AliasManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.metrics.action.sharding.spec.IfExistsSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class IfExistsShardingSQL extends DMLShardingSQL {

	/**
	 * Sharding field names whose condition values carry a table name. Condition fields are
	 * lowercased before the lookup in sharding(), so entries here must stay lowercase to match.
	 */
	private static final String ksqlTabNameKeys = "ksql_tabname,ksql_col_tabname,ksql_cons_tabname";

	private static final Set<String> ksqlTabNameKeySet = new HashSet<>(Arrays.asList(ksqlTabNameKeys.split(",")));

	public IfExistsShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
		// Validation runs while the object is built, so a forbidden statement fails before any
		// routing is attempted.
		limitDropTabOrChgShardField((KSQLIfExistsStatement) stmtInfo.getSQLStatement());
	}

	/**
	 * Only the first guarded statement is inspected. A DROP TABLE always throws here, whether or
	 * not the table has sharding config. The message appends the name of the first dropped table.
	 */
	private void limitDropTabOrChgShardField(KSQLIfExistsStatement stmt) {
		List<SQLStatement> sqlStatementList = stmt.getStatements();
		if (!sqlStatementList.isEmpty()) {
			SQLStatement sqlStatement = sqlStatementList.get(0);
			if (sqlStatement instanceof SQLDropTableStatement) {
				throw new LimitedSQLException(XDBErrorCode.xdbDeleteShardingTable,
						BosRes.get("bos-xdb", "IfExistsShardingSQL_0", "不允许删除分片表，请先删除分片配置。")
								+ ((SQLExprTableSource) ((SQLDropTableStatement) sqlStatement).getTableSources().get(0)).getName().toString());
			} else if (sqlStatement instanceof SQLAlterTableStatement) {
				final ShardingConfigProvider scp = ShardingEngineFactory.get().getShardingConfigProvider();
				ShardingConfig config = scp.getConfig(((SQLAlterTableStatement) sqlStatement).getTableSource().getName().toString());
				// A null config means the altered table has no sharding config, so every ALTER on
				// it is allowed.
				if (config != null) {
					Set<String> fields = new HashSet<>(Arrays.asList(config.getShardingFields()));
					for (SQLAlterTableItem alterItem : ((SQLAlterTableStatement) sqlStatement).getItems()) {
						if (alterItem instanceof SQLAlterTableDropColumnItem) {
							for (SQLName sqlName : ((SQLAlterTableDropColumnItem) alterItem).getColumns()) {
								// Each dropped column is turned into a PropertyInfo, and its field
								// is compared with the configured sharding fields. One match
								// aborts the whole statement.
								PropertyInfo pi = PropertyInfo.of(sqlName, true);
								if (fields.contains(pi.getField())) {
									throw new LimitedSQLException(XDBErrorCode.xdbDeleteShardingColumn,
											BosRes.get("bos-xdb", "IfExistsShardingSQL_1", "不允许删除分片属性: ") + sqlName);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		return false;
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		// Only the WHERE of the first query block counts, and only when the condition's first
		// child is a SELECT. In every other case the list is empty, and the strategy routes with
		// no condition values.
		ConditionExprList ce = new ConditionExprList();
		KSQLIfExistsStatement stmt = (KSQLIfExistsStatement) stmtInfo.getSQLStatement();
		List<SQLObject> childrens = stmt.getCondition().getChildren();
		if (!childrens.isEmpty() && childrens.get(0) instanceof SQLSelect) {
			SQLSelect condition = (SQLSelect) childrens.get(0);
			SQLExpr where = condition.getFirstQueryBlock().getWhere();
			if (where != null) {
				ce.add(where);
			}
		}
		return ce;
	}

	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		ConditionExprList ce = collectConditionExprs();
		ConditionShardingSQL.Pair<ParamsGroup, List<ConditionInfo>> pair = mapParamsGroup(ce);
		List<ConditionInfo> allCI = pair.getValue();
		ParamsGroup pg = pair.getKey();

		ShardingGroupTable[] groups = strategy.shardingGroups(pg, isFullShardingValueRequired());
		// With no groups, nothing is produced at all, not even the DDL prototype, archive or
		// snapshot copies.
		if (groups.length == 0) {
			return new ShardingSQL[0];
		}

		// The first group's field values are reused for the prototype and snapshot copies and for
		// the table-name key check below.
		List<ShardingFieldValue> fieldValues = groups[0].getFieldValues();

		// The extra slot holds the prototype copy added for DDL.
		List<ShardingSQL> ret = new ArrayList<>(groups.length + 1);

		for (ShardingGroupTable group : groups) {
			SQLInfo shardedSQLInfo = genSQL(group, allCI, shardingSourceTable);
			ShardingSQL shardingSQL = genShardingSQL(shardedSQLInfo, group.getShardingTable());
			ret.add(shardingSQL);
		}
		String originalTableName = shardingSourceTable.getName();
		TableName tableName = TableName.of(originalTableName);
		KSQLIfExistsStatement ifStmt = (KSQLIfExistsStatement) stmtInfo.getSQLStatement();
		// 再对if后面的做一次分组
		SQLStatement execStmt = ifStmt.getStatements().get(0);
		// Only DDL gets the extra copies. Plain DML runs only against the shard groups.
		if (execStmt instanceof SQLDDLStatement) {
			String prototypeTable = tableName.getPrototypeTable();
			ShardingGroupTable prototypeGroup = new ShardingGroupTable(prototypeTable);
			for (ShardingFieldValue fieldValue : fieldValues) {
				prototypeGroup.addShardingFieldValue(fieldValue);
			}
			prototypeGroup.setIfExistsShardingHintContext(tableName.getOriginalName());

			SQLInfo prototypeSqlInfo = genSQL(prototypeGroup, allCI, shardingSourceTable);
			ShardingSQL prototypeShardingSQL = genShardingSQL(prototypeSqlInfo, prototypeTable);
			ret.add(prototypeShardingSQL);

			// Each archive route gets the prototype's SQL text, parameters and hint context
			// unchanged. Only the route differs.
			Set<String> archiveRoutes = XDBConfig.getShardingConfigProvider().getMainConfig(tableName.getOriginalName())
					.getOptions().getIndexRoute().getAllArchiveRoutes();
			for (String archiveRoute : archiveRoutes) {
				SQLInfo archiveSqlInfo = new SQLInfo(archiveRoute, prototypeSqlInfo.getSql(), prototypeSqlInfo.getParams(),
						true, prototypeTable);
				archiveSqlInfo.setShardingHintContext(prototypeSqlInfo.getShardingHintContext());
				ShardingSQL archivePrototypeShardingSQL = genShardingSQL(archiveSqlInfo, prototypeTable);
				ret.add(archivePrototypeShardingSQL);
			}

			String originalsnapTable = tableName.getOriginalsnapTable();
			ShardingGroupTable originalsnapGroup = new ShardingGroupTable(originalsnapTable);
			for (ShardingFieldValue fieldValue : fieldValues) {
				originalsnapGroup.addShardingFieldValue(fieldValue);
			}
			originalsnapGroup.setIfExistsShardingHintContext(tableName.getOriginalName());

			SQLInfo originalsnapSqlInfo = genSQL(originalsnapGroup, allCI, shardingSourceTable);
			ShardingSQL originalsnapShardingSQL = genShardingSQL(originalsnapSqlInfo, originalsnapTable);
			ret.add(originalsnapShardingSQL);

		}
		// 处理需要替换表参数的分片字段
		Set<String> ks = new HashSet<>(fieldValues.size());
		// Collect the sharding fields that carry table names. Only the fields present in the first
		// group's values are considered.
		for (ShardingFieldValue fv : fieldValues) {
			if (ksqlTabNameKeySet.contains(fv.getField())) {
				ks.add(fv.getField());
			}
		}
		if (!ks.isEmpty()) {
			boolean hasAlterValue = false;
			// alterValue[i] flags condition i, and the same index is later used as a parameter
			// position. This relies on condition i lining up with parameter i.
			boolean[] alterValue = new boolean[allCI.size()];
			for (int i = 0; i < alterValue.length; i++) {
				if (ks.contains(allCI.get(i).getField().toLowerCase())) {
					alterValue[i] = true;
					if (!hasAlterValue) {
						hasAlterValue = true;
					}
				}
			}
			if (hasAlterValue) {
				MetricsCollector mc = MetricsCollector.getCurrent();
				for (ShardingSQL ss : ret) {
					SQLInfo si = ss.getSQLInfo();
					TableName tn = TableName.of(ss.getShardingTables().get(0));
					// The parameter is replaced with the shard's alias joined to its suffix by
					// "$". For example, alias "A" and suffix "2" give "A$2".
					String replaceTableName = tn.getAliasName() + "$" + tn.getSuffix();
					Object[] params = si.getParams();
					// The original array stays untouched, so the metric span can record the
					// parameters both before and after replacement.
					Object[] newParams = Arrays.copyOf(params, params.length);
					for (int j = 0; j < alterValue.length; j++) {
						if (alterValue[j]) {
							newParams[j] = replaceTableName;
						}
					}
					si.setParams(newParams);
					if (mc.isActionMetricEnabled()) {
						mc.actionMetric().stat(new IfExistsSpan(si.getSql(), params, Arrays.copyOf(newParams, params.length)));
					}
				}
			}
		}
		// Runs after the table-name key pass, on the arrays just set. Any parameter still equal to
		// the source table name becomes that SQL's own shard table.
		replaceParams(originalTableName, ret);
		return ret.toArray(new ShardingSQL[ret.size()]);
	}

	/**
	 * Gives each SQLInfo its own copy of the parameter array. For each produced SQL, every parameter
	 * whose string form equals the original table name, ignoring case, is replaced by the first
	 * sharding table of that SQL. Null arrays and null parameters are skipped.
	 */
	private void replaceParams(String originalTableName, List<ShardingSQL> ret) {
		Object[] params;
		String shardingTable;
		for (ShardingSQL shardingSQL:ret) {
			params = shardingSQL.getSQLInfo().getParams();
			if(params != null) {
				// 各分片语句共用一个参数数组，先复制再替换
				params = params.clone();
				shardingSQL.getSQLInfo().setParams(params);
				int paramIndex = 0;
				shardingTable = shardingSQL.getShardingTables().get(0);
				for(Object param:params) {
					if(param != null && originalTableName.equalsIgnoreCase(String.valueOf(param))) {
						params[paramIndex] = shardingTable;
					}
					paramIndex++;
				}
			}
		}
	}

	@Override
	protected SQLInfo genSQL(ShardingGroupTable group, List<ConditionInfo> allCI, TableInfo shardingTable) {
		// The statement tree and parameter array are shared by every call, so each change here
		// must be undone before the next group is rendered.
		SQLInfo sqlInfo = stmtInfo.getSQLInfo();
		SQLStatement stmt = stmtInfo.getSQLStatement();
		Object[] params = sqlInfo.getParams();
		expandSQLVariant(stmt, params);
		ShardingUnreplace unreplace = null;
		SQLExpr originTableExpr = shardingTable.getSQLTableSource().getExpr();
		try {
			// Property owners are re-resolved right after the table expression is swapped, so
			// column references render against the shard name. They are resolved again after the
			// restore in finally.
			shardingTable.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(group.getShardingTable()));
			resolveSQLPropertyExprOwner(stmt);
			unreplace = replaceWhenGenSQL(stmt, shardingTable.getSQLTableSource());
			//处理IF EXISTS CREATE/DROP INDEX
			String dbRoute = XDBConfig.getShardingConfigProvider()
					.getMainConfig(TableName.of(group.getShardingTable()).getOriginalName()).getOptions().getIndexRoute()
					.getRoute(group.getShardingTable());
			List<SQLStatement> sqlStatementList = ((KSQLIfExistsStatement) stmt).getStatements();
			if (!sqlStatementList.isEmpty()) {
				SQLStatement sqlStatement = sqlStatementList.get(0);
				// Index DDL takes its own path with renamed indexes. The early return still passes
				// through finally, so the tree is restored.
				if (sqlStatement instanceof SQLCreateIndexStatement) {
					return getCreateIndexSQLInfo((KSQLIfExistsStatement) stmt, shardingTable,
							params, dbRoute);
				} else if (sqlStatement instanceof SQLDropIndexStatement) {
					return getDropIndexSQLInfo((KSQLIfExistsStatement) stmt, shardingTable,
							params, dbRoute);
				}
			}
			SQLInfo ret = new SQLInfo(dbRoute,
					stmt.toString(), params, true, group.getShardingTable());
			ret.setShardingHintContext(group.getShardingHintContext());
			return ret;
		} finally {
			// unreplace stays null if replaceWhenGenSQL threw, so only a completed replacement is
			// undone.
			if (unreplace != null) {
				unreplace.unreplace();
			}
			shardingTable.getSQLTableSource().setExpr(originTableExpr);
			resolveSQLPropertyExprOwner(stmt);
		}
	}

	/**
	 * Renders CREATE INDEX with the index name swapped for the shard's alias from AliasManager.
	 * Parameters equal to the original index name, ignoring case, are replaced in a clone, so the
	 * caller's array is unchanged. Null parameters give a null clone.
	 */
	private SQLInfo getCreateIndexSQLInfo(final KSQLIfExistsStatement stmt, final TableInfo shardingTable,
			Object[] params, String dbRoute) {
		Object[] cloneParams = null;
		final SQLCreateIndexStatement sqlStatement = (SQLCreateIndexStatement)stmt.getStatements().get(0);
		final String orignalIndexName = sqlStatement.getName().toString();
		final String shardingTableName = shardingTable.getSQLTableSource().getName().toString();
		final String shardingIndexName = AliasManager.get().getIndexAliasName(shardingTableName, orignalIndexName);
		sqlStatement.setName(new SQLIdentifierExpr(shardingIndexName));
		if (params != null) {
			cloneParams = params.clone();
			for (int i = 0; i < cloneParams.length; i++) {
				final String paramStr = String.valueOf(cloneParams[i]);
				if (orignalIndexName.equalsIgnoreCase(paramStr)) {
					cloneParams[i] = shardingIndexName;
				}
			}
		}
		// The SQL text is captured while the alias is in place. The original name is then put back
		// so the next group starts from the unmodified tree.
		final String sql = stmt.toString();
		sqlStatement.setName(new SQLIdentifierExpr(orignalIndexName));
		return new SQLInfo(dbRoute, sql, cloneParams, true, shardingTableName);
	}

	/**
	 * Mirrors getCreateIndexSQLInfo for DROP INDEX. It swaps the index name for the alias,
	 * rewrites matching parameters in a clone, renders the SQL, then restores the original index
	 * name.
	 */
	private SQLInfo getDropIndexSQLInfo(final KSQLIfExistsStatement stmt, final TableInfo shardingTable,
			Object[] params, String dbRoute) {
		Object[] cloneParams = null;
		final SQLDropIndexStatement sqlStatement = (SQLDropIndexStatement)stmt.getStatements().get(0);
		final String orignalIndexName = sqlStatement.getIndexName().toString();
		final String shardingTableName = shardingTable.getSQLTableSource().getName().toString();
		final String shardingIndexName = AliasManager.get().getIndexAliasName(shardingTableName, orignalIndexName);
		sqlStatement.setIndexName(new SQLIdentifierExpr(shardingIndexName));
		if (params != null) {
			cloneParams = params.clone();
			for (int i = 0; i < cloneParams.length; i++) {
				final String paramStr = String.valueOf(cloneParams[i]);
				if (orignalIndexName.equalsIgnoreCase(paramStr)) {
					cloneParams[i] = shardingIndexName;
				}
			}
		}
		final String sql = stmt.toString();
		sqlStatement.setIndexName(new SQLIdentifierExpr(orignalIndexName));
		return new SQLInfo(dbRoute, sql, cloneParams, true, shardingTableName);
	}
}
