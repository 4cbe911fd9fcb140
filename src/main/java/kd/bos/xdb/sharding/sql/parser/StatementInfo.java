/*
 * Pairs a parsed statement with its SQLInfo and derives three things from it. typeOf gives the
 * statement type. The table list puts the operated table first, then adds every other named table
 * source in traversal order. shardingSQL gives the matching ShardingSQL. Each table is numbered by
 * its index in the list, and duplicates are skipped by node identity. refreshTableInfo rebuilds
 * the list from the current tree, for example after table names are rewritten. shardingSQL builds
 * its object on first use and caches it, and it throws for statements typeOf does not recognise.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.KSQLIfExistsStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLCommentStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLEXECStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTruncateStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.exception.UnsupportedStatementException;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.ddl.CommentShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.TableDDLShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.TruncateShardingSQL;
import kd.bos.xdb.sharding.sql.dml.DeleteShardingSQL;
import kd.bos.xdb.sharding.sql.dml.ExecShardingSQL;
import kd.bos.xdb.sharding.sql.dml.IfExistsShardingSQL;
import kd.bos.xdb.sharding.sql.dml.InsertShardingSQL;
import kd.bos.xdb.sharding.sql.dml.SelectShardingSQL;
import kd.bos.xdb.sharding.sql.dml.UpdateShardingSQL;
import kd.bos.xdb.sharding.sql.visitor.XDBASTVisitorAdapter;

/**
 * 已解析语句及其 SQLInfo：语句分类、按出现顺序的表（被操作的表在最前），以及对应的 ShardingSQL。
 */
public class StatementInfo {

	private final SQLInfo sqlInfo;
	private final SQLStatement stmt;
	private final StatementType stmtType;
	/**
	 * The same list instance is returned by getTableInfos and refilled by refreshTableInfo, so
	 * holders of the list see the rebuilt contents.
	 */
	private final List<TableInfo> tableInfos = new ArrayList<>(4);
	private ShardingSQL shardingSQL;

	public StatementInfo(SQLInfo sqlInfo, SQLStatement stmt) {
		this.sqlInfo = sqlInfo;
		this.stmt = stmt;
		this.stmtType = typeOf(stmt);
		refreshTableInfo();
	}

	private static StatementType typeOf(SQLStatement stmt) {
		// Unrecognised statement kinds end as null, which shardingSQL later rejects.
		if (stmt instanceof SQLSelectStatement) return StatementType.select;
		if (stmt instanceof SQLInsertStatement) return StatementType.insert;
		if (stmt instanceof SQLUpdateStatement) return StatementType.update;
		if (stmt instanceof SQLDeleteStatement) return StatementType.delete;
		if (stmt instanceof SQLCreateTableStatement) return StatementType.create_table;
		if (stmt instanceof SQLAlterTableStatement) return StatementType.alter_table;
		if (stmt instanceof SQLCreateIndexStatement) return StatementType.create_index;
		if (stmt instanceof SQLDropIndexStatement) return StatementType.drop_index;
		if (stmt instanceof SQLDropTableStatement) return StatementType.drop_table;
		if (stmt instanceof SQLTruncateStatement) return StatementType.truncate;
		if (stmt instanceof SQLCommentStatement) return StatementType.comment;
		if (stmt instanceof SQLEXECStatement) return StatementType.exec;
		if (stmt instanceof KSQLIfExistsStatement) return StatementType.if_exists;
		return null;
	}

	/**
	 * 被操作的表（DDL、EXEC、COMMENT 的目标，IF EXISTS 所守护语句的目标，DML 的目标表）
	 */
	private static SQLTableSource targetOf(SQLStatement stmt) {
		if (stmt instanceof SQLInsertStatement) return ((SQLInsertStatement) stmt).getTableSource();
		if (stmt instanceof SQLUpdateStatement) return ((SQLUpdateStatement) stmt).getTableSource();
		if (stmt instanceof SQLDeleteStatement) return ((SQLDeleteStatement) stmt).getTableSource();
		if (stmt instanceof SQLCreateTableStatement) return ((SQLCreateTableStatement) stmt).getTableSource();
		if (stmt instanceof SQLAlterTableStatement) return ((SQLAlterTableStatement) stmt).getTableSource();
		if (stmt instanceof SQLCreateIndexStatement) return ((SQLCreateIndexStatement) stmt).getTable();
		if (stmt instanceof SQLDropIndexStatement) return ((SQLDropIndexStatement) stmt).getTableName();
		// For DROP TABLE or TRUNCATE of several tables only the first is the target. The others
		// are added later only if the traversal reaches them as named table sources.
		if (stmt instanceof SQLDropTableStatement && !((SQLDropTableStatement) stmt).getTableSources().isEmpty())
			return ((SQLDropTableStatement) stmt).getTableSources().get(0);
		if (stmt instanceof SQLTruncateStatement && !((SQLTruncateStatement) stmt).getTableSources().isEmpty())
			return ((SQLTruncateStatement) stmt).getTableSources().get(0);
		if (stmt instanceof SQLCommentStatement) return ((SQLCommentStatement) stmt).getOn();
		if (stmt instanceof SQLEXECStatement) return ((SQLEXECStatement) stmt).getTableSource();
		// IF EXISTS takes its target from the first statement it guards, recursively.
		if (stmt instanceof KSQLIfExistsStatement && !((KSQLIfExistsStatement) stmt).getStatements().isEmpty())
			return targetOf(((KSQLIfExistsStatement) stmt).getStatements().get(0));
		// SELECT has no target here, so its list starts with the first table the traversal meets.
		return null;
	}

	public SQLInfo getSQLInfo() {
		return sqlInfo;
	}

	public SQLStatement getSQLStatement() {
		return stmt;
	}

	public StatementType getStatementType() {
		return stmtType;
	}

	public List<TableInfo> getTableInfos() {
		return tableInfos;
	}

	/**
	 * 按当前表名重建表列表；树的形状不变，所以每个表的位置（posIndex）不变。
	 */
	public void refreshTableInfo() {
		tableInfos.clear();
		// Adding the target first gives it posIndex 0. For "update t1 set a = 1 where id in
		// (select id from t2)" the list is [t1@0, t2@1].
		addTable(targetOf(stmt));
		// The traversal meets the target again; addTable's identity check keeps it from being
		// added twice.
		stmt.accept(new XDBASTVisitorAdapter() {
			@Override
			public boolean visit(SQLExprTableSource x) {
				addTable(x);
				return true;
			}
		});
	}

	private void addTable(SQLTableSource ts) {
		// This also filters out null targets and non-named sources such as joins and subqueries.
		if (!(ts instanceof SQLExprTableSource)) {
			return;
		}
		for (TableInfo ti : tableInfos) {
			// Identity, not name, so a self-join on t yields two entries with different positions.
			if (ti.getSQLTableSource() == ts) {
				return;
			}
		}
		SQLExpr expr = ((SQLExprTableSource) ts).getExpr();
		// COMMENT ON COLUMN t.c 的表是 t
		if (stmt instanceof SQLCommentStatement && ((SQLCommentStatement) stmt).getOn() == ts
				&& ((SQLCommentStatement) stmt).getType() == SQLCommentStatement.Type.COLUMN
				&& expr instanceof SQLPropertyExpr) {
			expr = ((SQLPropertyExpr) expr).getOwner();
		}
		// Only SQLName expressions produce an entry. posIndex is the current size, so positions
		// run 0 to n-1 with no gaps.
		if (expr instanceof SQLName) {
			String name = SQLUtils.normalize(((SQLName) expr).getSimpleName());
			tableInfos.add(new TableInfo(name, (SQLExprTableSource) ts, tableInfos.size()));
		}
	}

	public boolean isDelete() {
		return stmtType == StatementType.delete;
	}

	/**
	 * 按语句类型创建对应的 ShardingSQL（只创建一次）；其他语句不能分片。
	 */
	public ShardingSQL shardingSQL() {
		// Built once per StatementInfo and reused on later calls.
		if (shardingSQL == null) {
			if (stmtType == null) {
				// 引擎拆分时要读取 ShardingSQL 的语句信息，FinalShardingSQL 没有，只能拒绝
				throw new UnsupportedStatementException(BosRes.get("bos-xdb", "StatementInfo_0", "分片不支持该语句:{0}", this));
			}
			switch (stmtType) {
			case select:
				shardingSQL = new SelectShardingSQL(this);
				break;
			case insert:
				shardingSQL = new InsertShardingSQL(this);
				break;
			case update:
				shardingSQL = new UpdateShardingSQL(this);
				break;
			case delete:
				shardingSQL = new DeleteShardingSQL(this);
				break;
			case exec:
				shardingSQL = new ExecShardingSQL(this);
				break;
			case if_exists:
				shardingSQL = new IfExistsShardingSQL(this);
				break;
			case comment:
				shardingSQL = new CommentShardingSQL(this);
				break;
			case truncate:
				shardingSQL = new TruncateShardingSQL(this);
				break;
			// Covers create_table, alter_table, create_index, drop_index and drop_table.
			default:
				shardingSQL = new TableDDLShardingSQL(this);
				break;
			}
		}
		return shardingSQL;
	}

	@Override
	public String toString() {
		return stmt.toString();
	}
}
