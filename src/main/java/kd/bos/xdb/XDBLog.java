/*
 * Writes SQL statements produced by the sharding engine to a log, either a pluggable SqlLogger or
 * the inherited log at info level. Three static flags gate and shape the output, and configuration
 * observers registered at class load keep them updated. logSharding writes one statement with an
 * optional message and cost. logShardingSQL writes a summary of a whole ShardingResult, built from
 * its first SQLInfo plus the table names of all of them.
 */
package kd.bos.xdb;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.log.SqlLogger;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.util.ArrayUtil;

/**
 * The log used below is not declared here, so it resolves to a member inherited through
 * XDBLogable.
 */
public class XDBLog implements XDBLogable {

	/**
	 * When set, this logger receives every message from both methods and the inherited log is
	 * bypassed. When null, output falls back to log.info.
	 */
	private static SqlLogger sqlLogger;
	
    public static boolean enableShardingOutSQL = false;
    public static boolean logShardingResult = false;
    public static boolean logWithParameter = false;
    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves all callers.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	
	static {
		// Each observer is given the field's current value (false) as the default, and its
		// callback overwrites the field whenever the configuration changes.
		ConfigurationUtil.observeBoolean(XDBConstant.XDB_LOG_SHARDING, enableShardingOutSQL, value -> {
			enableShardingOutSQL = value;
		});
		// This key is not in XDBConstant. It controls whether parameter values are appended to
		// logSharding output.
		ConfigurationUtil.observeBoolean("db.sql.out.withParameter", logWithParameter, value -> {
			logWithParameter = value;
		});
		ConfigurationUtil.observeBoolean(XDBConstant.XDB_LOG_SHARDING_RESULT, logShardingResult, value -> {
			logShardingResult = value;
		});
	}

	/**
	 * Passing null switches output back to log.info.
	 */
	public static void setSqlLogger(SqlLogger sqlLogger) {
		XDBLog.sqlLogger = sqlLogger;
	}

	public static void logSharding(SQLInfo ss, boolean forManager) {
		// These overloads pass a null message and a cost of 0, so no extra line and no #cost line
		// are written.
		logSharding(ss, forManager, null);
	}

	public static void logSharding(SQLInfo ss, boolean forManager, String appendMessage) {
		logSharding(ss, forManager, appendMessage, 0);
	}

	public static void logSharding(SQLInfo ss, boolean forManager, String appendMessage, long ms) {
		if (enableShardingOutSQL) {
			boolean managerSQL = forManager;
			// Plain statements that are not manager SQL are skipped unless XDBConfig enables
			// no-sharding logging. Manager SQL is always let through here.
			if (!ss.isShardingSQL() && (!forManager) && !XDBConfig.get().isEnableLogNoShardingSQL()) {
				return;
			}
			// The message is built only if some sink will accept it, which avoids string work when
			// info logging is off and no SqlLogger is set.
			if (sqlLogger != null || (log.isInfoEnabled())) {
				String prefix;
				// Sharding takes precedence over the manager flag, so a sharding statement passed
				// with forManager=true still gets [Sharding-SQL].
				if (ss.isShardingSQL()) {
					prefix = "[Sharding-SQL]\n";
					ShardingHintContext ctx = ss.getShardingHintContext();
					if (ctx != null) {
						prefix += ctx.toString() + '\n';
					}
					if (!StringUtils.isEmpty(ss.getDbRoute())) {
						prefix += ss.getDbRoute() + '\n';
					}
				} else if (managerSQL) {
					prefix = "[Sharding-Manager-SQL]\n";
				} else {
					prefix = "[NoSharding-SQL]\n";
				}
				StringBuilder sb = new StringBuilder(1024).append(prefix).append(ss.getSql());
				if (logWithParameter) {
					Object[] params = ss.getParams();
					if (params != null && params.length > 0) {
						sb.append('\n');
						sb.append(ArrayUtil.toParameterString(params));
					}
				}
				if (appendMessage != null) {
					sb.append('\n').append(appendMessage);
				}
				sb.append('\n');
				// The cost line appears only for ms > 0. For ms=12 it reads "#cost:12ms,time is:"
				// followed by the current local time in yyyy-MM-dd HH:mm:ss.SSS and a trailing
				// comma.
				if (ms > 0) {
					sb.append("#cost:").append(ms).append("ms,time is:").append(dateTimeFormatter.format(LocalDateTime.now())).append(",");
				}
				if (sqlLogger != null) {
					sqlLogger.logMessage(sb.toString());
				} else {
					log.info(sb.toString());
				}
			}
		}
	}

	public static void logShardingSQL(ShardingResult sr, String originalSql, Object... originalParams) {
		if (logShardingResult) {
			SQLInfo[] sqlInfos = sr.getSQLInfos();
			// An empty result writes nothing.
			if (!(sqlInfos.length > 0)) {
				return;
			}
			if (!(sqlLogger != null || log.isInfoEnabled())) {
				return;
			}
			SQLInfo ss = sqlInfos[0];
			// Route, hint context, parameters and the sample SQL all come from the first SQLInfo
			// only. The others contribute only their table names.
			if (ss.isShardingSQL()) {
				int roundCount = sqlInfos.length;
				StringBuilder msg = new StringBuilder(10240);
				msg.append("[ShardingResult]").append(System.lineSeparator());
				if (!StringUtils.isEmpty(ss.getDbRoute())) {
					// The route ends with a comma rather than a line break, so it shares a line
					// with ShardingCount.
					msg.append("dbRoute:").append(ss.getDbRoute()).append(",");
				}
				msg.append("ShardingCount:").append(roundCount).append(System.lineSeparator());
				ShardingHintContext ctx = ss.getShardingHintContext();
				if (ctx != null) {
					msg.append("ShardingHintContext:").append(ctx).append(System.lineSeparator());
				}
				msg.append("[Original-SQL]").append(System.lineSeparator());
				msg.append(originalSql).append(System.lineSeparator());
				if (originalParams != null && originalParams.length > 0) {
					msg.append("[Original-Params]").append(ArrayUtil.toParameterString(originalParams)).append(System.lineSeparator());
				}
				Object[] params = ss.getParams();
				if (params != null && params.length > 0) {
					msg.append("[Sharding-Params]").append(ArrayUtil.toParameterString(params)).append(System.lineSeparator());
				}
				List<String> tableList = new ArrayList<>(10);
				// SQLInfos with an empty table name are left out. Three infos with tables t_1, t_2
				// and "" give ShardingCount:3 but [Sharding-Tables]t_1,t_2.
				for (SQLInfo sqlInfo : sqlInfos) {
					if (!StringUtils.isEmpty(sqlInfo.getShardingTable())) {
						tableList.add(sqlInfo.getShardingTable());
					}
				}
				msg.append("[Sharding-Tables]").append(String.join(",", tableList)).append(System.lineSeparator());
				msg.append("[Sharding-SQL-First]").append(ss.getSql()).append(System.lineSeparator());
				if (sqlLogger != null) {
					sqlLogger.logMessage(msg.toString());
				} else {
					log.info(msg.toString());
				}
			}

		}
	}
}
