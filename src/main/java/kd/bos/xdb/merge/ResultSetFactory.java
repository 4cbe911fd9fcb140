/*
 * Single entry point for getting a result set; with null SQL the statement must be a
 * PreparedStatement, or the cast throws ClassCastException.
 */
package kd.bos.xdb.merge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 执行查询得到结果集：sql 为 null 时执行预编译语句，否则在语句上执行 sql。
 */
public class ResultSetFactory {

	public static ResultSet get(Statement stmt, String sql) throws SQLException {
		return sql == null ? ((PreparedStatement) stmt).executeQuery() : stmt.executeQuery(sql);
	}
}
