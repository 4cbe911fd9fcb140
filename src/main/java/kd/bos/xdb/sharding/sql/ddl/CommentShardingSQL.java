/*
 * Rewrites a COMMENT ON TABLE or COMMENT ON COLUMN statement so that it runs once for each
 * physical table behind a sharded table. The target tables are the prototype table, the original
 * snapshot table and every sharding table. Each target gets its own statement text, routed by the
 * index route of the main config. The prototype statement is also repeated on every archive route.
 * Every result is a FinalShardingSQL, so no condition-based sharding follows.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLCommentStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingIndexRoute;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;

public class CommentShardingSQL extends ShardingSQL {

	/**
	 * -- 设置表注释:规则将他分发到多个表中设置注释
	 * -- 设置列注释:规则将他分发到多个表中设置注释
	 * 
	 * 
	COMMENT ON {TABLE $shardingSourceTable | COLUMN $column}
	  IS $comment
	 */
	
	public CommentShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		// The parsed statement is only read here. genDDL builds the text by hand, so the shared
		// AST is never changed.
		SQLCommentStatement sqlCommentStatement=(SQLCommentStatement) this.stmtInfo.getSQLStatement();
		List<String> optTableList=getOperateTableList(strategy);
		
		// The routing config is looked up through the original name of the configured table, so
		// one index route serves every table in the list.
		TableName configTableName=TableName.of(strategy.getConfig().getTable());
		ShardingIndexRoute indexRoute=XDBConfig.getShardingConfigProvider()
				.getMainConfig(configTableName.getOriginalName())
				.getOptions().getIndexRoute();
		Set<String> archiveRoutes=indexRoute.getAllArchiveRoutes();
		
		List<ShardingSQL> retList=new ArrayList<>(3);
		
		for(String tableName:optTableList)
		{
			// Every target gets the same comment text; only the table name changes.
			String sql=genDDL(tableName, sqlCommentStatement);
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
	 * 获取受注释影响的所有表
	 */
	private List<String> getOperateTableList(ShardingStrategy strategy)
	{
		List<String> optTableList=new ArrayList<>();
		TableName tn=TableName.of(strategy.getConfig().getTable());
		optTableList.add(tn.getPrototypeTable());
		optTableList.add(tn.getOriginalsnapTable());
		//所有的分表
		String[] tableNames=strategy.getAllShardingTables(false);
		optTableList.addAll(Arrays.asList(tableNames));
		return optTableList;
	}
	
	
	/**
	 * 生成目标表DDL语句
	 * @param shardingTable
	 * @param stmt
	 * @return
	 */
	private String genDDL(String shardingTable,SQLCommentStatement stmt)
	{
		StringBuilder stringBuilder=new StringBuilder();
		stringBuilder.append("COMMENT ON ");
		
		SQLCommentStatement.Type type=stmt.getType();
		SQLExprTableSource on=stmt.getOn();
		
		if(type==SQLCommentStatement.Type.TABLE)
		{
			stringBuilder.append("TABLE ");
			stringBuilder.append(SQLUtil.wrapSQLTableName(shardingTable));
		}
		else
		{
			// Any type other than TABLE is handled as a column and is cast to SQLPropertyExpr.
			// Only the column name is kept, and the sharding table name takes the place of the
			// owner.
			SQLPropertyExpr propertyExpr=(SQLPropertyExpr)on.getExpr();
			String column =propertyExpr.getName();
			
			stringBuilder.append("COLUMN ");
			stringBuilder.append(SQLUtil.wrapSQLTableName(shardingTable));
			stringBuilder.append(".").append(column);
		}
		
		// The comment expression is appended through its string form, so it keeps the text of the
		// parsed statement.
		stringBuilder.append(" IS ").append(stmt.getComment());
		return stringBuilder.toString();
	}
	

	
	

}
