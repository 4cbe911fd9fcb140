// Stand-in for the caller's data-access layer (not part of this library): the part of its KSQL
// translation that the library's KSQL statements need on PostgreSQL. In KSQL mode on PostgreSQL the
// connections of the stand-in run, from a Statement or a PreparedStatement,
//   IF [NOT] EXISTS (<select>) <statements>: the select with its own parameters, then the statements
//     with theirs when the condition holds;
//   EXEC p_AlterColumn '<table>', '<column>', '<type>': ALTER TABLE .. ALTER COLUMN .. TYPE ..;
//   EXEC p_ModifyObjectName '<table>', '<old>', '<new>', 'COLUMN': ALTER TABLE .. RENAME COLUMN .. TO ..,
//     and '', '<old>', '<new>', 'OBJECT' (the table itself): ALTER TABLE <old> RENAME TO <new>;
//   EXEC p_DropIdx '<table>', '<index>': DROP INDEX <index>;
//   EXEC p_AlterPK '<table>', '<key name>', '<column>', ...: the table's primary key dropped and added
//     again under the key name over the columns.
// Names go unquoted, so PostgreSQL folds them to lower case. Everything else, and text marked
// /*dialect*/, passes through untranslated.
package caller.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.KSQLIfExistsStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPAlterColumnStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPAlterPKStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPDropIdxStatement;
import com.alibaba.druid.sql.ast.statement.SQLEXECStatement;
import com.alibaba.druid.sql.dialect.mysql.parser.KSQLStatementParser;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import kd.bos.xdb.XDBConfig;

public final class KSQLConnection {

	private static final Pattern KSQL = Pattern.compile("(?is)(?!/\\*dialect\\*/)(\\s*/\\*.*?\\*/)*\\s*"
			+ "(IF\\s+(NOT\\s+)?EXISTS|EXEC(UTE)?\\s+p_(AlterColumn|ModifyObjectName|DropIdx|AlterPK)\\b).*");

	/** The connection itself, or in KSQL mode on PostgreSQL one that runs the KSQL statements above. */
	public static Connection wrap(Connection con) {
		if (!Routes.isPostgreSQL() || !XDBConfig.get().isUseKSQL()) {
			return con;
		}
		return (Connection) Proxy.newProxyInstance(KSQLConnection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, m, a) -> {
					if (m.getName().equals("equals")) {
						return proxy == a[0];
					}
					Object ret = invoke(con, m, a);
					if (m.getName().equals("prepareStatement") && KSQL.matcher((String) a[0]).matches()) {
						return statement(con, (Statement) ret, (String) a[0]);
					}
					return m.getName().equals("createStatement") ? statement(con, (Statement) ret, null) : ret;
				});
	}

	private static Object invoke(Object target, Method m, Object[] a) throws Throwable {
		try {
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** A statement that runs KSQL text itself: sql for a prepared one (its parameters kept), null for a plain one. */
	private static Statement statement(Connection con, Statement st, String sql) {
		Map<Integer, Object> params = new TreeMap<>();
		return (Statement) Proxy.newProxyInstance(KSQLConnection.class.getClassLoader(),
				new Class<?>[] { sql == null ? Statement.class : PreparedStatement.class }, (proxy, m, a) -> {
					String name = m.getName();
					int n = a == null ? 0 : a.length;
					if (sql != null && name.startsWith("set") && n > 1 && a[0] instanceof Integer) {
						params.put((Integer) a[0], name.equals("setNull") ? null : a[1]);
						return null;
					}
					boolean run = name.equals("execute") || name.equals("executeUpdate") || name.equals("executeLargeUpdate");
					if (run && sql != null && n == 0) {
						run(con, sql, new ArrayList<>(params.values()).iterator());
					} else if (run && sql == null && KSQL.matcher((String) a[0]).matches()) {
						run(con, (String) a[0], Collections.emptyIterator());
					} else {
						return invoke(st, m, a);
					}
					return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == long.class ? (Object) 0L : 0;
				});
	}

	private static void run(Connection con, String sql, Iterator<Object> params) throws SQLException {
		for (SQLStatement st : KSQLStatementParser.parseStatements(sql, DbType.mysql, false)) {
			run(con, st, params);
		}
	}

	private static void run(Connection con, SQLStatement st, Iterator<Object> params) throws SQLException {
		if (st instanceof KSQLIfExistsStatement) {
			SQLExistsExpr condition = (SQLExistsExpr) ((KSQLIfExistsStatement) st).getCondition();
			boolean exists;
			try (PreparedStatement ps = prepare(con, SQLUtils.toSQLString(condition.getSubQuery(), DbType.mysql),
					take(condition.getSubQuery(), params)); ResultSet rs = ps.executeQuery()) {
				exists = rs.next();
			}
			for (SQLStatement s : ((KSQLIfExistsStatement) st).getStatements()) {
				if (exists != condition.isNot()) {
					run(con, s, params);
				} else {
					take(s, params);
				}
			}
		} else if (st instanceof SQLEXECStatement) {
			List<String> args = new ArrayList<>();
			for (SQLExpr arg : ((SQLEXECStatement) st).getArguments()) {
				args.add(arg instanceof SQLCharExpr ? ((SQLCharExpr) arg).getText()
						: arg instanceof SQLVariantRefExpr ? String.valueOf(params.next()) : arg.toString());
			}
			for (String pg : procedure(con, st, args)) {
				try (Statement s = con.createStatement()) {
					s.execute(pg);
				}
			}
		} else {
			try (PreparedStatement ps = prepare(con, SQLUtils.toSQLString(st, DbType.mysql), take(st, params))) {
				ps.execute();
			}
		}
	}

	/** The PostgreSQL statements an EXEC procedure stands for. */
	private static List<String> procedure(Connection con, SQLStatement st, List<String> args) throws SQLException {
		String table = args.get(0);
		List<String> ret = new ArrayList<>();
		if (st instanceof KSQLPAlterColumnStatement) {
			ret.add("ALTER TABLE " + table + " ALTER COLUMN " + args.get(1) + " TYPE " + args.get(2));
		} else if (st instanceof KSQLPDropIdxStatement) {
			ret.add("DROP INDEX " + args.get(1));
		} else if (st instanceof KSQLPAlterPKStatement) {
			try (PreparedStatement ps = prepare(con, "SELECT conname FROM pg_constraint WHERE conrelid = CAST(? AS regclass)"
					+ " AND contype = 'p'", table); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ret.add("ALTER TABLE " + table + " DROP CONSTRAINT " + rs.getString(1));
				}
			}
			ret.add("ALTER TABLE " + table + " ADD CONSTRAINT " + args.get(1) + " PRIMARY KEY ("
					+ String.join(", ", args.subList(2, args.size())) + ")");
		} else if (args.size() > 3 && "COLUMN".equalsIgnoreCase(args.get(3))) {
			ret.add("ALTER TABLE " + table + " RENAME COLUMN " + args.get(1) + " TO " + args.get(2));
		} else if (table.isEmpty()) {
			ret.add("ALTER TABLE " + args.get(1) + " RENAME TO " + args.get(2));
		} else {
			throw new SQLFeatureNotSupportedException("not translated by the stand-in: " + st);
		}
		return ret;
	}

	/** The next parameters, as many as the node has placeholders. */
	private static Object[] take(SQLObject node, Iterator<Object> params) {
		List<Object> ret = new ArrayList<>();
		node.accept(new SQLASTVisitorAdapter() {
			@Override
			public boolean visit(SQLVariantRefExpr x) {
				ret.add(params.next());
				return false;
			}
		});
		return ret.toArray();
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
