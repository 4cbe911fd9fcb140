/*
 * Rewrites a reparsed table DDL statement in place into the DDL for one sharded table. genDDL
 * finds the table sources that name the source table once per statement object. On every call it
 * points them at the target table and, for index statements, renames the index through
 * AliasManager. The same object is reused for every target, so each rewrite reads its names from
 * the original statement and not from the copy already changed.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLCreateIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import java.util.ArrayList;
import java.util.List;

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

	/* 重新解析的语句及其中源表的表源：同一语句依次生成各目标表的 DDL，表源按对象记住 */
	private SQLDDLStatement parsedStmt;
	/**
	 * Table sources of parsedStmt that named the source table; valid only while genDDL keeps
	 * receiving that same object.
	 */
	private List<SQLExprTableSource> sources;

	@Override
	protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
		if (stmt != parsedStmt) {
			String sourceTable = stmtInfo.getTableInfos().get(0).getName();
			List<SQLExprTableSource> list = new ArrayList<>(2);
			stmt.accept(new XDBASTVisitorAdapter() {
				@Override
				public boolean visit(SQLExprTableSource x) {
					// Quotes stripped and compared case-insensitively, so a quoted T_A and plain
					// t_a both match source table t_a.
					if (x.getExpr() instanceof SQLName
							&& SQLUtils.normalize(((SQLName) x.getExpr()).getSimpleName()).equalsIgnoreCase(sourceTable)) {
						list.add(x);
					}
					return true;
				}
			});
			// Cached because after the first rewrite these sources name a sharded table and a
			// fresh search would no longer find them.
			parsedStmt = stmt;
			sources = list;
		}
		for (SQLExprTableSource ts : sources) {
			ts.setExpr(SQLUtil.wrapSQLTableName(shardingTable));
		}
		// 同一个语句对象会依次生成各目标表的 DDL，索引名总是从原语句取
		SQLStatement original = stmtInfo.getSQLStatement();
		if (stmt instanceof SQLCreateIndexStatement) {
			// Reading from the rewritten stmt would yield the alias of the previous target instead
			// of the original index name.
			String indexName = ((SQLCreateIndexStatement) original).getName().getSimpleName();
			((SQLCreateIndexStatement) stmt).setName(new SQLIdentifierExpr(AliasManager.get().getIndexAliasName(shardingTable, indexName)));
		} else if (stmt instanceof SQLDropIndexStatement) {
			String indexName = ((SQLDropIndexStatement) original).getIndexName().getSimpleName();
			((SQLDropIndexStatement) stmt).setIndexName(new SQLIdentifierExpr(AliasManager.get().getIndexAliasName(shardingTable, indexName)));
		}
		return stmt.toString();
	}
}
