/*
 * Picks the parameter filler for a database type and builds batch fillers on top of it. get
 * ignores dbType and hands out the same filler backed by ParameterSetter.fill. getBatchSetter
 * wraps that filler so each bound row is added to the batch.
 */
package kd.bos.xdb.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.parameter.batch.AbstractBatchFiller;

/**
 * 按数据库类型取参数填充器(XDBConfig.paramUseOpenGaussFiller()为true时使用)。
 */
public class ParameterFillerFactory {
	private static final ParameterFiller standard = ParameterSetter::fill;

	public static ParameterFiller get(DBType dbType) {
		return standard;
	}

	public static AbstractBatchFiller getBatchSetter(DBType dbType, boolean shardingSQL, PreparedStatement ps) throws SQLException {
		final ParameterFiller filler = get(dbType);
		// bind only sets the row's parameters; the inherited fill calls addBatch after it.
		return new AbstractBatchFiller(shardingSQL, ps) {
			@Override
			protected void bind(Object[] row) throws SQLException {
				filler.fill(shardingSQL, ps, row);
			}
		};
	}
}
