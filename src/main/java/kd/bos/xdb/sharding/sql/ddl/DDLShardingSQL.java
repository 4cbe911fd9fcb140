/*
 * Base class that fans one DDL statement on a sharded table out to the prototype table, the
 * original snapshot table and all sharding tables. DROP TABLE also reaches the map table and the
 * PK table, and it clears the table manager cache. Subclasses render the text for a single target
 * through genDDL, working on a freshly parsed copy of the statement. Each target becomes a
 * FinalShardingSQL on its index route, and the prototype statement is repeated on every archive
 * route.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingIndexRoute;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.tablemanager.TableName;

public abstract class DDLShardingSQL extends ShardingSQL {

	public DDLShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		// One fresh parse is made per sharding call, and that same copy is passed to genDDL for
		// every target table in the loop.
		SQLDDLStatement ddlStmt=reParseStatement();
		List<String> optTableList=getOperateTableList(strategy);
		
		TableName configTableName=TableName.of(strategy.getConfig().getTable());
		ShardingIndexRoute indexRoute=XDBConfig.getShardingConfigProvider()
				.getMainConfig(configTableName.getOriginalName())
				.getOptions().getIndexRoute();
		Set<String> archiveRoutes=indexRoute.getAllArchiveRoutes();
		
		List<ShardingSQL> retList=new ArrayList<>(3);
		
		for(String tableName:optTableList)
		{
			String sql=genDDL(tableName, ddlStmt);
			//原型表、原始快照表走索引表路由，所有分表走普通路由
			String dbRoute=indexRoute.getRoute(tableName);
			ShardingSQL ss=new FinalShardingSQL(new SQLInfo(dbRoute, sql, null, true, tableName),tableName);
			retList.add(ss);
			//索引表归档路由
			if(TableName.of(tableName).isPrototypeTable()) {
				for(String archiveRoute:archiveRoutes) {
					ShardingSQL archiveRouteSl=new FinalShardingSQL(new SQLInfo(archiveRoute, sql, null, true, tableName),tableName);
					retList.add(archiveRouteSl);
				}
			}
		}
		return retList.toArray(new ShardingSQL[retList.size()]);
	}
	
	/*
	 * 获取受DDL影响的所有表
	 */
	private List<String> getOperateTableList(ShardingStrategy strategy)
	{
		List<String> optTableList=new ArrayList<>();
		TableName tn=TableName.of(strategy.getConfig().getTable());
		optTableList.add(tn.getPrototypeTable());
		optTableList.add(tn.getOriginalsnapTable());
		
		String[] tableNames;
		//drop时需处理映射表、索引表、清理缓存
		if(this.stmtInfo.getStatementType()==StatementType.drop_table)
		{
			// For DROP the order becomes prototype, snapshot, then the map and PK tables when
			// present, then the sharding tables.
			tableNames=strategy.getAllShardingTables(true);
			// The map table is added only for a MapStrategy. The PK table is added only when the
			// config indexes the PK and the strategy is not a ChildrenStrategy.
			if(strategy instanceof MapStrategy) {
				optTableList.add(tn.getMapTable());
			}
			if(!(strategy instanceof ChildrenStrategy) && strategy.getConfig().isIndexPK()) {
				optTableList.add(tn.getPKTable());
			}
			
			// The cache entry for the original name is cleared while the statements are being
			// built, before any of them has run.
			XDBConfig.getTableManager().clearCahce(tn.getOriginalName());
		}
		else
		{
			// Every statement type other than DROP TABLE passes false here.
			tableNames=strategy.getAllShardingTables(false);
		}
		optTableList.addAll(Arrays.asList(tableNames));
		return optTableList;
	}
	
	/**
	 * 重新解析语句，确保DDL对象为一新对象，避免后续修改引起多线程共享问题
	 * @return
	 */
	protected SQLDDLStatement reParseStatement()
	{
		// The parse reuses the sharding flag, the SQL text and the parameters of the original
		// SQLInfo, so it describes the same statement as stmtInfo.
		StatementInfo shardingStmtInfo = SQLParser.parse(this.stmtInfo.getSQLInfo().isShardingSQL(), this.stmtInfo.getSQLInfo().getSql(), 
				this.stmtInfo.getSQLInfo().getParams());
		return (SQLDDLStatement) shardingStmtInfo.getSQLStatement();
	}
	
	/**
	 * 生成目标表DDL语句
	 * @param shardingTable 目标表
	 * @param stmt 重新解析得到的DDL语句
	 * @return
	 */
	protected abstract String genDDL(String shardingTable,SQLDDLStatement stmt);
	

}
