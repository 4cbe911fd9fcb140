/*
 * Small SQL helpers for the sharding parser: quoting and unquoting table names, printing SQL with
 * parameters inlined, collecting the table sources of the enclosing query block, and adapting a
 * condition's AST to a parameter that may hold many values. expandInOrLike rewrites the tree in
 * place by replacing the expression in its parent, so callers must use the returned value and not
 * hold onto the old expression node.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQueryTableSource;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.util.DevTag;

public class SQLUtil {
	
	
	/**
	 * Backticks are added only for MySQL-family connections. A name that already starts with a
	 * backtick falls through to default and is returned unchanged. The name must be non-empty
	 * because charAt(0) is read.
	 */
	public static String wrapSQLTableName(String tableName) {
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		switch (dbType) {
		case mysql:
		case polardb:
		case tdsql:
		case tidb:
		case goldendb:
			if(tableName.charAt(0) != '`') {
				return "`" + tableName + "`";
			}
		default:
			break;
		}
		return tableName;
	}
	
	public static String unWrapSQLTableName(String tableName) {
		char ch = tableName.charAt(0);
		// Strips one matching pair of single quotes, double quotes or backticks; an opening quote
		// without the same closing character is rejected, while an unquoted name passes through.
		if(ch == '\'' || ch == '"' || ch == '`') {
			if(tableName.charAt(tableName.length() - 1) == ch) {
				return tableName.substring(1, tableName.length() - 1);
			} else {
				throw new IllegalArgumentException(BosRes.get("bos-xdb", "SQLUtil_0", "表名不规范:{0}", tableName));
			}
		}
		return tableName;
	}
	
	public static String  toSQLString(String sql, Object[] params) {
		if(params == null || params.length == 0) {
			return sql;
		}
		// Array and Iterable arguments are flattened so each element fills one placeholder. For
		// example, params {1, [2,3], null} become [1, 2, 3, null].
		List<Object> parameters = new ArrayList<>(params.length + 2);
		
		for(Object obj : params) {
			if(obj == null) {
				parameters.add(null);
			} else {
				if(obj.getClass().isArray()) {
					// 数组
					int n = Array.getLength(obj);
					for (int j = 0; j < n; j++) {
						parameters.add(Array.get(obj, j));
					}
				} else if(obj instanceof Iterable) {
					// iterator
					Iterator<?> iter = ((Iterable<?>)obj).iterator();
					while(iter.hasNext()) {
						parameters.add(iter.next());
					} 
				} else {
					parameters.add(obj);
				}
			}
		}
		// Parsing and printing always use the MySQL dialect here, whatever the current connection
		// type is.
		String dbType = "mysql";
		List<SQLStatement> statementList = SQLUtils.parseStatements(sql, dbType);
		String sqlWithParameter = SQLUtils.toSQLString(statementList, DbType.valueOf(dbType), parameters);
		return sqlWithParameter;
	}
	
	/**
	 * 准备所有者列表
	 */
	public static List<SQLExprTableSource> prepareOwnerList(SQLObject expr) {
		// Walks up from expr to the nearest enclosing query. A plain table yields one entry and a
		// join yields its left and right tables. A union subquery source yields an empty list. A
		// nested join or any other source throws. A union query that is not a block also yields an
		// empty list.
		List<SQLExprTableSource> prepareOwnerList = new ArrayList<SQLExprTableSource>();
		// 先向上找到expr的SQLSelectQuery对象
		SQLObject selectQuery = expr.getParent();
		while (selectQuery instanceof SQLSelectQuery == false) {
			selectQuery = selectQuery.getParent();
		}
		if (selectQuery instanceof SQLSelectQueryBlock) {
			SQLSelectQueryBlock sqb = (SQLSelectQueryBlock) selectQuery;
			SQLTableSource from = sqb.getFrom();
			// from exprTable
			if(from instanceof SQLExprTableSource) {
				prepareOwnerList.add((SQLExprTableSource) from);
			}
			// from JoinTable
			else if(from instanceof SQLJoinTableSource) {
				SQLJoinTableSource js = (SQLJoinTableSource)from;
				SQLTableSource jsLeft = js.getLeft();
				SQLTableSource jsRight = js.getRight();
				// left
				if(jsLeft instanceof SQLExprTableSource) {
					prepareOwnerList.add((SQLExprTableSource) jsLeft);
				}else {
					throw new UnsupportedOperationException(
							BosRes.get("bos-xdb", "SQLUtil_1", "不支持的查询块:{0}", jsLeft.getClass()));
				}
				// right
				if(jsRight instanceof SQLExprTableSource) {
					prepareOwnerList.add((SQLExprTableSource) jsRight);
				}else {
					throw new UnsupportedOperationException(
							BosRes.get("bos-xdb", "SQLUtil_1", "不支持的查询块:{0}", jsRight.getClass()));
				}
			}
			else if (from instanceof SQLUnionQueryTableSource) { 
				// union 子查询作为表源时不收集所有者
			}else {
				throw new UnsupportedOperationException(
						BosRes.get("bos-xdb", "SQLUtil_1", "不支持的查询块:{0}", from.getClass()));
			}
		}
		return prepareOwnerList;
	}

	/**
	 * expand db parameter
	 */
	public static Object expandInOrLike(SQLExpr exp, Object param) {
		
		DevTag.expandArrayParameters();

		// Returns the value to bind. An empty List becomes null and a one-element List becomes its
		// element, both with a count of 1. Other arrays, collections and iterables keep the
		// original object and set the count to their size; a null or scalar param keeps a count of
		// 1.
		Object value = param;
		int parameterCount = 1;
		if(param != null) {
			boolean processed = false;
			
			if(param instanceof List) {
				// 已经展开成list
				List<Object> vs = (List<Object>)param;
				if(vs.isEmpty()) {
					value = null;
					processed = true;
				}
				else if(vs.size() == 1) {
					value = vs.get(0);
					processed = true;
				}
			}
			if(!processed) {
				if(param.getClass().isArray()) {
					// 数组
					parameterCount = Array.getLength(param);
				} else if(param instanceof Collection) {
					parameterCount = ((Collection<?>)param).size();
				} else if(param instanceof Iterable) {
					// iterator
					int j = 0;
					Iterator<?> iter = ((Iterable<?>)param).iterator();
					while(iter.hasNext()) {
						iter.next();
						j++;
					} 
					parameterCount = j;
				}
				
				value = param;
			}
		}
		// For LIKE with several values the condition becomes an OR chain with indexed
		// placeholders. For example, three values give ((a LIKE ?0 OR a LIKE ?1) OR a LIKE ?2),
		// and each copy uses a clone of the left side. NOT LIKE becomes an AND chain of NOT LIKE.
		SQLBinaryOperator op = exp instanceof SQLBinaryOpExpr ? ((SQLBinaryOpExpr)exp).getOperator() : null;
		if(parameterCount > 1 && (op == SQLBinaryOperator.Like || op == SQLBinaryOperator.NotLike)) {
			// 多个参数时用 or 连接多个 like 条件(not like 用 and 连接)
			SQLBinaryOpExpr likeExpr = null;

			for(int j = 0; j < parameterCount; ++j) {
				SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
				ref.setIndex(j);
				SQLBinaryOpExpr be = new SQLBinaryOpExpr(((SQLBinaryOpExpr)exp).getLeft().clone(), op, ref);
				if(likeExpr == null) {
					likeExpr = be;
				} else {
					likeExpr = new SQLBinaryOpExpr(likeExpr, op == SQLBinaryOperator.Like ? SQLBinaryOperator.BooleanOr : SQLBinaryOperator.BooleanAnd, be);
				}
			}

			likeExpr.setParenthesized(true);
			SQLReplaceable parent= (SQLReplaceable) exp.getParent();
			parent.replace(exp, likeExpr);
			exp = likeExpr;
		} else if(parameterCount > 1 && exp instanceof SQLBinaryOpExpr) {
			// 不等于时生成 not in
			SQLInListExpr inExpr = new SQLInListExpr(((SQLBinaryOpExpr)exp).getLeft(),
					op == SQLBinaryOperator.NotEqual || op == SQLBinaryOperator.LessThanOrGreater);

			List<SQLExpr> inList = inExpr.getTargetList();

			for(int j = 0; j < parameterCount; ++j) {
				SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
				ref.setParent(exp);
				ref.setIndex(j);
				inList.add(ref);
			}

			SQLReplaceable parent= (SQLReplaceable) exp.getParent();
			parent.replace(exp, inExpr);
			exp = inExpr;
		} else {

			// An existing IN list is rebuilt only when its placeholder count differs from the
			// value count. For example, IN (?) with a three-element array becomes three
			// placeholders indexed 0 to 2.
			if(exp instanceof SQLInListExpr) {
				SQLInListExpr inExpr = (SQLInListExpr)exp;
				List<SQLExpr> inList = inExpr.getTargetList();
				if(inList.size() != parameterCount) {
					inList.clear();
					for(int j = 0; j < parameterCount; ++j) {
						SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
						ref.setParent(exp);
						ref.setIndex(j);
						inList.add(ref);
					}
				}
			} else if(exp instanceof SQLBinaryOpExpr) {
				
			} else if(exp instanceof SQLBetweenExpr) {
				
			}else if ((exp instanceof SQLMethodInvokeExpr) && 
					("UDT_VARCHAR(?)".equals(exp.toString().toUpperCase()) || 
							"UDT_INTTABLE(?)".equals(exp.toString().toUpperCase()) ||		
							"UDT_VARCHARTABLE(?)".equals(exp.toString().toUpperCase()) ) )
			{
				
			}
			else {
				// Single-value binary, BETWEEN and the listed UDT method calls pass through
				// unchanged; any other expression shape is rejected here.
				throw new UnsupportedOperationException(BosRes.get("bos-xdb", "ConditionShardingSQL_1", "在这增加对SQL ?的修改:{0} 。", exp.getClass()));
			}
		}
		return value;
	}
	
}
