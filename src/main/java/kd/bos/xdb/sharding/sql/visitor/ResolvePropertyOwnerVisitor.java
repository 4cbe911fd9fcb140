/*
 * Walks a SQL tree and, for each qualified column t.col or t.*, finds the table source its
 * qualifier refers to. When that qualifier is the bare table name rather than an alias, it is
 * replaced with a copy of the source's current table expression. A reference that druid already
 * resolved keeps its table source. Otherwise the visitor searches the nearest enclosing query
 * block, update or delete for an unaliased table with the same original name. Both visit methods
 * run the same resolve-then-rename steps and return true, so nested subqueries are visited as
 * well.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import kd.bos.xdb.tablemanager.TableName;

/**
 * 表名替换（及还原）后，把以表名（非别名）限定的列 t.col 的所有者改为表源当前的表名。
 * druid 未解析的（如 t.*）按原始表名在所属查询块中查找表源，并记下解析结果。
 */
public class ResolvePropertyOwnerVisitor extends XDBASTVisitorAdapter {

	public ResolvePropertyOwnerVisitor() {
	}

	@Override
	public boolean visit(SQLPropertyExpr x) {
		// The resolved source is recorded on the node even when the owner is an alias and stays
		// unchanged, so later passes can read it.
		SQLTableSource ts = resolve(x, x.getOwner(), x.getResolvedTableSource());
		if (ts != null) {
			x.setResolvedTableSource(ts);
			SQLExpr owner = newOwner(ts, x.getOwner());
			if (owner != null) {
				x.setOwner(owner);
			}
		}
		return true;
	}

	// t.*
	@Override
	public boolean visit(SQLAllColumnExpr x) {
		SQLTableSource ts = resolve(x, x.getOwner(), x.getResolvedTableSource());
		if (ts != null) {
			x.setResolvedTableSource(ts);
			SQLExpr owner = newOwner(ts, x.getOwner());
			if (owner != null) {
				x.setOwner(owner);
			}
		}
		return true;
	}

	private static SQLTableSource resolve(SQLObject x, SQLExpr owner, SQLTableSource resolved) {
		// Only named owners can be matched; any other owner expression leaves the node as it is.
		if (!(owner instanceof SQLName)) {
			return null;
		}
		// The qualifier is mapped back through TableName.of(...).getOriginalName(), so a reference
		// written with the original name still finds a source whose table name has already been
		// replaced.
		return resolved != null ? resolved
				: find(scope(x), TableName.of(SQLUtils.normalize(((SQLName) owner).getSimpleName())).getOriginalName());
	}

	/**
	 * 所有者是表名（不是别名）时返回表源当前表名的副本
	 */
	private static SQLExpr newOwner(SQLTableSource ts, SQLExpr owner) {
		if (ts instanceof SQLExprTableSource) {
			SQLExpr tableExpr = ((SQLExprTableSource) ts).getExpr();
			String alias = ts.getAlias();
			String name = SQLUtils.normalize(((SQLName) owner).getSimpleName());
			// If the alias equals the qualifier, the qualifier is an alias and must stay. The cast
			// on owner holds because resolve returns non-null only for SQLName owners.
			if (tableExpr instanceof SQLName && (alias == null || !SQLUtils.normalize(alias).equalsIgnoreCase(name))) {
				return tableExpr.clone();
			}
		}
		return null;
	}

	private static SQLTableSource scope(SQLObject x) {
		// Stops at the innermost enclosing block, so a reference to an outer query's table is not
		// resolved here. At the root it returns null, and find(null, ...) then yields null.
		for (SQLObject p = x.getParent(); p != null; p = p.getParent()) {
			if (p instanceof SQLSelectQueryBlock) {
				return ((SQLSelectQueryBlock) p).getFrom();
			} else if (p instanceof SQLUpdateStatement) {
				return ((SQLUpdateStatement) p).getTableSource();
			} else if (p instanceof SQLDeleteStatement) {
				return ((SQLDeleteStatement) p).getTableSource();
			}
		}
		return null;
	}

	/**
	 * 无别名、原始表名相同的表源
	 */
	private static SQLTableSource find(SQLTableSource ts, String originalName) {
		// Joins are searched depth-first, left before right, so when two tables match, the
		// leftmost one wins.
		if (ts instanceof SQLJoinTableSource) {
			SQLTableSource left = find(((SQLJoinTableSource) ts).getLeft(), originalName);
			return left != null ? left : find(((SQLJoinTableSource) ts).getRight(), originalName);
		}
		// Aliased tables are skipped because in SQL a column qualified by the table name cannot
		// refer to a table that has an alias.
		if (ts instanceof SQLExprTableSource && ts.getAlias() == null && ((SQLExprTableSource) ts).getExpr() instanceof SQLName) {
			String name = SQLUtils.normalize(((SQLName) ((SQLExprTableSource) ts).getExpr()).getSimpleName());
			if (TableName.of(name).getOriginalName().equalsIgnoreCase(originalName)) {
				return ts;
			}
		}
		return null;
	}
}
