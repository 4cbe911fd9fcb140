/*
 * Sharding support for DELETE statements. The WHERE clause is the only source of sharding
 * conditions. For a DELETE with a FROM clause, the target is temporarily replaced while each
 * sharded statement is rendered. genDeleteShardingIndexPK builds an extra statement that removes
 * the matching rows from the PK index table.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;

import java.util.List;

import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.condition.ShardingUnreplace;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;

public class DeleteShardingSQL extends DMLShardingSQL {

	public DeleteShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		ConditionExprList ce = new ConditionExprList();
		// Only the WHERE clause counts. A DELETE without one yields an empty list, and since full
		// sharding values are not required, the strategy alone decides the groups.
		SQLDeleteStatement stmt = (SQLDeleteStatement) getStatementInfo().getSQLStatement();
		SQLExpr where = stmt.getWhere();
		if (where != null) {
			ce.add(where);
		}
		return ce;
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		//实际是否必带分片属性由ShardingStragegy决定
		return false;
	}

	@Override
	protected ShardingUnreplace replaceWhenGenSQL(SQLStatement stmt, SQLExprTableSource shardingTableExpr) {
		SQLDeleteStatement delStmt=(SQLDeleteStatement) stmt;
		// With a FROM clause and an aliased table source, the target is swapped for a bare
		// identifier of that alias. The returned callback puts the original table source back
		// after rendering. Without FROM, null means there is nothing to undo.
		if(delStmt.getFrom()!=null)
		{
			//含有from子句
			SQLTableSource oldExpr=delStmt.getTableSource();
			if(oldExpr.getAlias() != null)
			{
				//有定义别名
				delStmt.setTableSource(new SQLIdentifierExpr(oldExpr.getAlias()));
			}
			return ()->{delStmt.setTableSource(oldExpr);};
		}
		return null;
	}

	public ShardingSQL genDeleteShardingIndexPK(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		TableName tn=TableName.of(strategy.getConfig().getTable());
		String pkTable=tn.getPKTable();
		String pkField=((AbstractShardingStrategy)strategy).getPKField();
		
		SQLInfo sqlInfo=genNoShardingSQL();
		String sql=sqlInfo.getSql();
		// Everything from the first " from " of the unsharded SQL is kept. For example, "DELETE
		// FROM t WHERE a=?" becomes "DELETE FROM <pkTable> WHERE FPK IN (SELECT <pkField> from t
		// WHERE a=?)", so the original parameters still match the placeholders.
		int pos=sql.toLowerCase().indexOf(" from ");
		sql="DELETE FROM "+pkTable+" WHERE FPK IN (SELECT "+pkField+sql.substring(pos)+")";
		
		// The route of the unsharded SQL is reused, while the target table recorded is the PK
		// table.
		SQLInfo si=new SQLInfo(sqlInfo.getDbRoute(), sql, this.getSQLInfo().getParams(), true, pkTable);
		DeleteIndexPKFinalShardingSQL deleteIndexPKFinalShardingSQL=new DeleteIndexPKFinalShardingSQL(si, this.getShardingTables());
		return deleteIndexPKFinalShardingSQL;
	}
	
	/**
	 * Adds no behaviour to FinalShardingSQL; only its type differs.
	 */
	private static final class DeleteIndexPKFinalShardingSQL extends FinalShardingSQL{

		public DeleteIndexPKFinalShardingSQL(SQLInfo sqlInfo, List<String> shardingTables) {
			super(sqlInfo, shardingTables);
		}
		
	}
	

	
	
}
