/*
 * Shared factory that mirrors XDBPrepareStatement for plain statements. No SQL exists yet at
 * creation, so only registration with the AutoCloseSet and the ConnectionProvider, plus the
 * timeout, apply.
 */
package kd.bos.xdb.jdbc.statement;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.datasource.ConnectionProvider;

/**
 * 创建Statement：登记到本次调用的AutoCloseSet和当前上下文，设置查询超时。SQL在执行时由调用处标记方言。
 */
public class XDBStatement {
	private static final XDBStatement instance = new XDBStatement();

	public static XDBStatement get() {
		return instance;
	}

	public Statement createStatement(AutoCloseSet acs, Connection con, int queryTimeoutSeconds) throws SQLException {
		Statement stmt = con.createStatement();
		acs.addStatement(stmt);
		ConnectionProvider.get().addStatement(stmt);
		stmt.setQueryTimeout(queryTimeoutSeconds);
		return stmt;
	}
}
