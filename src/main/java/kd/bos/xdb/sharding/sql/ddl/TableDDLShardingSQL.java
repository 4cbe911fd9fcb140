package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLCreateIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.visitor.XDBASTVisitorAdapter;
import kd.bos.xdb.tablemanager.AliasManager;

/**
 * CREATE TABLE、ALTER TABLE、DROP TABLE、CREATE INDEX、DROP INDEX：把语句中的源表换成目标表；
 * 索引语句的索引名换成目标表的索引别名。
 */
public class TableDDLShardingSQL extends DDLShardingSQL {

	public TableDDLShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
		String sourceTable = stmtInfo.getTableInfos().get(0).getName();
		stmt.accept(new XDBASTVisitorAdapter() {
			@Override
			public boolean visit(SQLExprTableSource x) {
				if (x.getExpr() instanceof SQLName
						&& SQLUtils.normalize(((SQLName) x.getExpr()).getSimpleName()).equalsIgnoreCase(sourceTable)) {
					x.setExpr(SQLUtil.wrapSQLTableName(shardingTable));
				}
				return true;
			}
		});
		// 同一个语句对象会依次生成各目标表的 DDL，索引名总是从原语句取
		SQLStatement original = stmtInfo.getSQLStatement();
		if (stmt instanceof SQLCreateIndexStatement) {
			String indexName = ((SQLCreateIndexStatement) original).getName().getSimpleName();
			((SQLCreateIndexStatement) stmt).setName(new SQLIdentifierExpr(AliasManager.get().getIndexAliasName(shardingTable, indexName)));
		} else if (stmt instanceof SQLDropIndexStatement) {
			String indexName = ((SQLDropIndexStatement) original).getIndexName().getSimpleName();
			((SQLDropIndexStatement) stmt).setIndexName(new SQLIdentifierExpr(AliasManager.get().getIndexAliasName(shardingTable, indexName)));
		}
		return stmt.toString();
	}
}
