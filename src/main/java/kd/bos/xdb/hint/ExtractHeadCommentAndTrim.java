/*
 * Keeps the results of the last extract call on the instance. getSql and getShardingHintContext
 * return null until extract has run, and the SQLFeature flags are written during extract.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;

// 读取并去掉 SQL 开头的注释：分片提示（XDB:SHARDING）转为提示上下文，不分片提示（XDB:NO_SHARDING）
// 与方言标记（dialect）记入 SQL 特征。方言标记保留在 SQL 开头（它告诉执行层 SQL 已是数据库方言），
// 其他开头注释去掉。
public final class ExtractHeadCommentAndTrim {

	private static final String dialect = "/*dialect*/";
	private static final String noSharding = "/*XDB:NO_SHARDING*/";
	private static final String shardingHintPrefix = "/*XDB:SHARDING:";

	private final MetricsCollector mc;
	private String sql;
	private ShardingHintContext shardingHintContext;

	public ExtractHeadCommentAndTrim(MetricsCollector mc) {
		this.mc = mc;
	}

	public void extract(String sql) {
		boolean isDialect = false;
		boolean withNoShardingHint = false;
		String s = sql.trim();
		while (s.startsWith("/*")) {
			int end = s.indexOf("*/");
			// An unclosed comment ends the scan and stays in the SQL.
			if (end < 0) {
				break;
			}
			String comment = s.substring(0, end + 2);
			if (dialect.equals(comment)) {
				isDialect = true;
			} else if (noSharding.equals(comment)) {
				withNoShardingHint = true;
			} else if (comment.startsWith(shardingHintPrefix)) {
				// With several sharding hints, the last one wins.
				shardingHintContext = ShardingHintContext.fromShardingHintString(comment);
			}
			s = s.substring(end + 2).trim();
		}
		this.sql = isDialect ? dialect + s : s;
		SQLFeature feature = mc.sqlFeature();
		feature.setDialect(isDialect);
		feature.setWithNoShardingHint(withNoShardingHint);
	}

	public String getSql() {
		return sql;
	}

	public ShardingHintContext getShardingHintContext() {
		return shardingHintContext;
	}
}
