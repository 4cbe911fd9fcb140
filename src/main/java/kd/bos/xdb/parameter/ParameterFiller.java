/*
 * Binds one row of parameter values to a prepared statement.
 */
package kd.bos.xdb.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 一种数据库的参数填充。
 */
public interface ParameterFiller {
	void fill(boolean shardingSQL, PreparedStatement ps, Object[] params) throws SQLException;
}
