/*
 * A shared factory prepares statements in a fixed order. The SQL is cleaned and marked before
 * metrics record it, so the collected text is the text that gets prepared. Each statement is
 * registered with both the call's AutoCloseSet and the current ConnectionProvider before its
 * timeout is set.
 */
package kd.bos.xdb.jdbc.statement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 创建PreparedStatement：去掉不分片标记、不用KSQL时标为原生SQL，记入指标，登记到本次调用的AutoCloseSet和当前上下文，设置查询超时。
 */
public class XDBPrepareStatement {
	private static final XDBPrepareStatement instance = new XDBPrepareStatement();

	public static XDBPrepareStatement get() {
		return instance;
	}

	public PreparedStatement prepareStatement(AutoCloseSet acs, Connection con, String sql, int queryTimeoutSeconds,
			MetricsCollector mc) throws SQLException {
		sql = NoShardingHint.removeNoShardingSQL(sql);
		if (!XDBConfig.get().isUseKSQL()) {
			// Already-marked SQL keeps a single prefix.
			sql = KSQL.dialect(sql);
		}
		if (mc.isActionMetricEnabled()) {
			mc.collectSQL(sql);
		}
		PreparedStatement ps = con.prepareStatement(sql);
		acs.addStatement(ps);
		ConnectionProvider.get().addStatement(ps);
		ps.setQueryTimeout(queryTimeoutSeconds);
		return ps;
	}
}
