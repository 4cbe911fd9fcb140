/*
 * Binds a parameter array to a PreparedStatement, one position per value, starting at 1. Each
 * value goes through set, which returns the next free position, so a value that expands to several
 * placeholders shifts all later ones. Arrays and Iterables are expanded only for sharded SQL;
 * otherwise each is bound as a single object.
 */
package kd.bos.xdb;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.regex.Pattern;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLDateExpr;
import com.alibaba.druid.sql.ast.expr.SQLDateTimeExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.parser.ParseKSQLDateTimeParameter;
import com.alibaba.druid.sql.parser.SQLExprParser;

import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.parameter.batch.AbstractBatchFiller;

/**
 * 绑定参数。分片SQL中数组/集合参数(in)已展开为多个?，此时逐个元素绑定；SelfSetParameter自己绑定；
 * java.util.Date按时间戳绑定；XDBConfig.isParamWithKSQLTimePattern()开启时，KSQL时间格式的字符串
 * ({ts'yyyy-MM-dd HH:mm:ss'}/{d'yyyy-MM-dd'}/{t'HH:mm:ss'})按Timestamp/Date/Time绑定。
 */
public class ParameterSetter {

	/**
	 * Must match the whole string (matches, not find), case-insensitive: a ts, d or t prefix and a
	 * quoted body inside braces, with optional spaces; the body itself is only checked when
	 * ksqlTime parses it.
	 */
	private static final Pattern KSQL_TIME_PATTERN = Pattern.compile("\\{\\s*(ts|d|t)\\s*'[^']*'\\s*\\}", Pattern.CASE_INSENSITIVE);

	public static void fill(boolean shardingSQL, PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		int index = 1;
		for (Object p : params) {
			index = set(shardingSQL, ps, index, p);
		}
	}

	/**
	 * 从index起绑定一个参数，返回下一个位置。
	 */
	private static int set(boolean expand, PreparedStatement ps, int index, Object v) throws SQLException {
		// A SelfSetParameter that wraps an array or Iterable is expanded by its value, so its own
		// setParameter is skipped in that case.
		if (v instanceof SelfSetParameter) {
			SelfSetParameter ssp = (SelfSetParameter) v;
			if (expand && isMulti(ssp.getValue())) {
				return set(true, ps, index, ssp.getValue());
			}
			ssp.setParameter(ps, index);
			return index + 1;
		}
		// Example: params {5, [1,2,3], "x"} in sharded SQL bind 5 at 1, the three elements at 2 to
		// 4 and "x" at 5; nested collections expand recursively.
		if (expand && isMulti(v)) {
			if (v instanceof Iterable) {
				for (Object e : (Iterable<?>) v) {
					index = set(true, ps, index, e);
				}
			} else {
				for (int i = 0, n = Array.getLength(v); i < n; i++) {
					index = set(true, ps, index, Array.get(v, i));
				}
			}
			return index;
		}
		// A plain java.util.Date becomes a Timestamp with the same milliseconds; the java.sql
		// subtypes are bound as they are.
		if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)
				&& !(v instanceof Timestamp)) {
			v = new Timestamp(((java.util.Date) v).getTime());
		} else if (v instanceof String && XDBConfig.isParamWithKSQLTimePattern() && KSQL_TIME_PATTERN.matcher((String) v).matches()) {
			v = ksqlTime((String) v);
		}
		ps.setObject(index, v);
		return index + 1;
	}

	/**
	 * Parses the literal with the KSQL date-time parser: a date-time expression gives a Timestamp,
	 * a date expression a java.sql.Date, and anything else a Time.
	 */
	private static Object ksqlTime(String v) {
		SQLExprParser parser = new SQLExprParser(v);
		SQLExpr expr = ParseKSQLDateTimeParameter.parseSQLDateExpr(parser.getLexer(), parser);
		String literal = (String) ((SQLValuableExpr) expr).getValue();
		if (expr instanceof SQLDateTimeExpr) {
			return Timestamp.valueOf(literal);
		}
		return expr instanceof SQLDateExpr ? java.sql.Date.valueOf(literal) : Time.valueOf(literal);
	}

	/**
	 * byte[] counts as one value, so binary parameters are bound whole; null is never multi.
	 */
	private static boolean isMulti(Object v) {
		return v instanceof Iterable || (v != null && v.getClass().isArray() && !(v instanceof byte[]));
	}

	/**
	 * 批量绑定：每行绑定后加入批。
	 */
	public static class BatchSetter extends AbstractBatchFiller {
		public BatchSetter(boolean shardingSQL, PreparedStatement ps) {
			super(shardingSQL, ps);
		}

		@Override
		protected void bind(Object[] row) throws SQLException {
			ParameterSetter.fill(shardingSQL, ps, row);
		}
	}
}
