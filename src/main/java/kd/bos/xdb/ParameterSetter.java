package kd.bos.xdb;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.parameter.batch.AbstractBatchFiller;

/**
 * 绑定参数。分片SQL中数组/集合参数(in)已展开为多个?，此时逐个元素绑定；SelfSetParameter自己绑定；
 * java.util.Date按时间戳绑定。
 */
public class ParameterSetter {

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
		if (v instanceof SelfSetParameter) {
			SelfSetParameter ssp = (SelfSetParameter) v;
			if (expand && isMulti(ssp.getValue())) {
				return set(true, ps, index, ssp.getValue());
			}
			ssp.setParameter(ps, index);
			return index + 1;
		}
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
		if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)
				&& !(v instanceof Timestamp)) {
			v = new Timestamp(((java.util.Date) v).getTime());
		}
		ps.setObject(index, v);
		return index + 1;
	}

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
