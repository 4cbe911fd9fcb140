/*
 * Shards EXEC-style ALTER statements (object name changes, column changes, index and primary key
 * changes) on a sharded table. The constructor first rejects statements that change the table
 * itself or touch a configured sharding field. sharding() renders one statement per strategy group
 * without using any conditions. It then adds prototype and original snapshot statements, each
 * guarded by an if-exists hint, and copies the prototype statement to every archive route. genSQL
 * swaps the table, the index name and the owner references in the one shared AST, and restores
 * them afterwards.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.KSQLPAlterColumnStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPAlterPKStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPDropIdxStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPModifyObjectNameStatement;
import com.alibaba.druid.sql.ast.statement.SQLEXECIndex;
import com.alibaba.druid.sql.ast.statement.SQLEXECStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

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

public class ExecShardingSQL extends DMLShardingSQL {

	public ExecShardingSQL(StatementInfo statementInfo) {
		super(statementInfo);
		// The check runs in the constructor, so a refused statement fails before any sharding work
		// is done.
		limitDropTabOrChgShardField((SQLEXECStatement)stmtInfo.getSQLStatement());
	}

	private void limitDropTabOrChgShardField(SQLEXECStatement stmt)
	{
		SQLExprTableSource tableSource=stmt.getTableSource();
		
		SQLExpr column=null;
		// A name change aimed at the table itself is refused at once; otherwise its column is kept
		// for the sharding-field check below.
		if(stmt instanceof KSQLPModifyObjectNameStatement) {
			if(((KSQLPModifyObjectNameStatement)stmt).isAlterTable()) {
				throw new LimitedSQLException(XDBErrorCode.xdbDeleteShardingTable
						, BosRes.get("bos-xdb", "ExecShardingSQL_0", "不允许删除分片表，请先删除分片配置。")
						+ stmt.getTableSource().getName().getSimpleName());
			}
			
			column=((KSQLPModifyObjectNameStatement)stmt).getColumn();

		}
		//index not
		if(stmt instanceof KSQLPAlterPKStatement) {
			//alter primary key don't need limit
		}
		//drop index not
		if(stmt instanceof KSQLPDropIdxStatement) {
			//don't need limit
		}
		// Primary key and drop-index statements leave column null, so only name changes and column
		// alterations reach the field check.
		if(stmt instanceof KSQLPAlterColumnStatement) {

			column=((KSQLPAlterColumnStatement)stmt).getColumn();

		}
		
		ShardingConfigProvider scp=ShardingEngineFactory.get().getShardingConfigProvider();
		// The config is looked up by the table name as written. With no sharding config, or no
		// column, nothing is refused.
		ShardingConfig config=scp.getConfig(tableSource.getName().toString());
		if(column != null && config != null) {
			Set<String> fields=new HashSet<>(Arrays.asList(config.getShardingFields()));
			// The column expression becomes a PropertyInfo, and its field is compared with the
			// configured sharding fields; a match throws LimitedSQLException.
			PropertyInfo pi=PropertyInfo.of(column, true);
			if(fields.contains(pi.getField())) {
				throw new LimitedSQLException(XDBErrorCode.xdbDeleteShardingColumn
						, BosRes.get("bos-xdb", "ExecShardingSQL_1", "不允许删除分片属性: ") + column);
			}

		}
	}
	
	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		//作为特例，alter table不要求带着分片属性
		ConditionExprList ce = collectConditionExprs();
		// collectConditionExprs returns an empty list and full sharding values are not required,
		// so the groups depend only on the strategy.
		ConditionShardingSQL.Pair<ParamsGroup, List<ConditionInfo>> pair = mapParamsGroup(ce);
		List<ConditionInfo> allCI = pair.getValue();
		ParamsGroup pg = pair.getKey();
		List<ShardingSQL> ret = new ArrayList<ShardingSQL>(16);
		
		ShardingGroupTable[] groups = strategy.shardingGroups(pg, isFullShardingValueRequired());
		List<ShardingFieldValue> fieldValues=new ArrayList<>();
		
		boolean isFirst=true;
		for(ShardingGroupTable group : groups) {	
			// Only the field values of the first group are kept and copied into the prototype and
			// snapshot groups. With no groups the list stays empty.
			if(isFirst)
			{
				fieldValues=group.getFieldValues();
				isFirst=false;
			}
			SQLInfo shardedSQLInfo = genSQL(group, allCI, shardingSourceTable);
			ShardingSQL shardingSQL = genShardingSQL(shardedSQLInfo, group.getShardingTable());
			ret.add(shardingSQL);
		}
		
		String originalTableName=shardingSourceTable.getName();
		TableName tableName = TableName.of(originalTableName);
		String prototypeTable=tableName.getPrototypeTable();
		
		ShardingGroupTable prototypeGroup= new ShardingGroupTable(prototypeTable);
		for(ShardingFieldValue fieldValue:fieldValues)
		{
			prototypeGroup.addShardingFieldValue(fieldValue);
		}
		//原型表存在时才执行
		prototypeGroup.setIfExistsShardingHintContext(tableName.getOriginalName());
		
		SQLInfo prototypeSqlInfo = genSQL(prototypeGroup, allCI, shardingSourceTable);
		ShardingSQL prototypeShardingSQL = genShardingSQL(prototypeSqlInfo, prototypeTable);
		ret.add(prototypeShardingSQL);
		
		// Archive copies reuse the SQL text, parameters and hint context of the prototype
		// statement, but run on the archive route instead of the index route.
		Set<String> archiveRoutes=XDBConfig.getShardingConfigProvider()
				.getMainConfig(tableName.getOriginalName())
				.getOptions().getIndexRoute().getAllArchiveRoutes();
		for(String archiveRoute:archiveRoutes) {
			SQLInfo archiveSqlInfo=new SQLInfo(archiveRoute, prototypeSqlInfo.getSql(), prototypeSqlInfo.getParams(), true, prototypeTable);
			archiveSqlInfo.setShardingHintContext(prototypeSqlInfo.getShardingHintContext());
			ShardingSQL archivePrototypeShardingSQL = genShardingSQL(archiveSqlInfo, prototypeTable);
			ret.add(archivePrototypeShardingSQL);
		}
		
		// The snapshot statement is not copied to the archive routes. The final order is group
		// statements, prototype, archive copies, then snapshot.
		String originalsnapTable=tableName.getOriginalsnapTable();
		ShardingGroupTable originalsnapGroup=new ShardingGroupTable(originalsnapTable);
		for(ShardingFieldValue fieldValue:fieldValues)
		{
			originalsnapGroup.addShardingFieldValue(fieldValue);
		}
		//原始快照表存在时才执行
		originalsnapGroup.setIfExistsShardingHintContext(tableName.getOriginalName());
		
		SQLInfo originalsnapSqlInfo = genSQL(originalsnapGroup, allCI, shardingSourceTable);
		ShardingSQL originalsnapSQL = genShardingSQL(originalsnapSqlInfo, originalsnapTable);
		ret.add(originalsnapSQL);

		return ret.toArray(new ShardingSQL[ret.size()]);
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		return false;
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		return new ConditionExprList();
	}

	@Override
	protected SQLInfo genSQL(ShardingGroupTable group, List<ConditionInfo> allCI, TableInfo shardingTable) {
		SQLInfo sqlInfo = stmtInfo.getSQLInfo();
		SQLStatement stmt = stmtInfo.getSQLStatement();
		Object[] params = sqlInfo.getParams();
		expandSQLVariant(stmt, params);
		ShardingUnreplace unreplace = null;
		// The statement object is the same for every group. The original table expression is saved
		// so the finally block can put it back; otherwise the next group would start from the
		// previous table name.
		SQLExpr originTableExpr = shardingTable.getSQLTableSource().getExpr();

		try {
			// 修改表
			shardingTable.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(group.getShardingTable()));
			// Owner resolution runs after the swap and again after the restore in finally, so it
			// always matches the table expression in place.
			resolveSQLPropertyExprOwner(stmt);
			unreplace = replaceWhenGenSQL(stmt, shardingTable.getSQLTableSource());
			
			//索引名称
			String orignalIndexName=null;
			// The index name is replaced by the alias AliasManager gives for this sharding table
			// and original index name. It is set back right after the text is rendered.
			if(stmt instanceof SQLEXECIndex) {
				//修改索引
				orignalIndexName=((SQLEXECIndex)stmt).getIndexName().toString();
				String shardingTableName=shardingTable.getSQLTableSource().getName().toString();
				String shardingIndexName = AliasManager.get().getIndexAliasName(shardingTableName, orignalIndexName);
				((SQLEXECIndex)stmt).setIndexName(new SQLIdentifierExpr(shardingIndexName));

			}
			
			String sql = stmt.toString();
			
			if(stmt instanceof SQLEXECIndex) {
				//还原索引
				((SQLEXECIndex)stmt).setIndexName(new SQLIdentifierExpr(orignalIndexName));
			}

			//不能使用sharding解析的dbroute,需使用目标表的dbroute
			String dbRoute=XDBConfig
					.getShardingConfigProvider()
					.getMainConfig(TableName.of(group.getShardingTable()).getOriginalName())
					.getOptions()
					.getIndexRoute()
					.getRoute(group.getShardingTable());
			SQLInfo ret = new SQLInfo(dbRoute, sql, params, true, group.getShardingTable());
			// The group's hint context is carried over; for the prototype and snapshot groups it
			// holds the if-exists hint.
			ret.setShardingHintContext(group.getShardingHintContext());
			return ret;
		} finally {
			if (unreplace != null) {
				unreplace.unreplace();
			}
			shardingTable.getSQLTableSource().setExpr(originTableExpr);
			resolveSQLPropertyExprOwner(stmt);
		}
	}
	
	

}
