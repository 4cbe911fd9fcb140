/*
 * Turns one SQL string into a parsed Druid statement plus its SQLInfo and prepares it for
 * sharding. Both parse overloads chain stage 1 (parse exactly one statement in the chosen dialect)
 * into stage 3 (swap a DELETE alias for its real table, then resolve names against a fresh schema
 * repository). Stage 2 is not part of that chain: it is called on its own with a statement and
 * parameters, rewrites constants into parameters, then merges parameters, re-parsing after each
 * pass that changes the SQL.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.dialect.mysql.parser.KSQLStatementParser;
import com.alibaba.druid.sql.repository.SchemaRepository;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.UnsupportedStatementException;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.util.Ternary;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 对sql语句进行解析 </br>
 * parse1_stmt: 解析出单条语句 </br>
 * parse2_extractParameter: 提取常量参数并合并参数 </br>
 * parse3_resolveObject: 解析obj</br>
 */
public class SQLParser {
	
	/**
	 * Passed to every parseStatements call here, including the re-parses in stage 2, so rewritten
	 * SQL drops comments as well.
	 */
	private static final boolean KEEP_COMMENTS = false;//不保留注释，去除注释
	
	/**
	 * Skips stage 2, so literals in the SQL stay as they are and params are only stored in the
	 * SQLInfo.
	 */
	public static StatementInfo parse(boolean isShardingSQL, String sql, Object... params) {
		StatementInfo stmtInfo = parse1_stmtInfo(isShardingSQL, sql, params);
		return SQLParser.parse3_resolveObject(stmtInfo.getSQLStatement(), stmtInfo.getSQLInfo());
	}
	
	/**
	 * Copies route, SQL, params, sharding flag and sharding table into a new SQLInfo rather than
	 * reusing the one passed in.
	 */
	public static StatementInfo parse(SQLInfo shardedSQLInfo) {
		StatementInfo stmtInfo = parse1_stmtInfo(shardedSQLInfo);
		return SQLParser.parse3_resolveObject(stmtInfo.getSQLStatement(), stmtInfo.getSQLInfo());
	}
	
	
	
	/**
	 * 解析语句, 返回解析的stmt
	 */
	public static SQLStatement parse1_stmt(String sql) {
		// With KSQL enabled the text is always parsed as MySQL; otherwise the dialect comes from
		// the current connection holder, which must be available on this thread.
		String dbType;
		if (XDBConfig.get().isUseKSQL()) {
            dbType = DBType.mysql.getId();
        } else {
            dbType = ConnectionProvider.get().getConnectionHolder().getDBType().getId();
        }
		List<SQLStatement> stmts = KSQLStatementParser.parseStatements(sql, DbType.valueOf(dbType), KEEP_COMMENTS);
		
		// The parse is counted before the size check, so a rejected multi-statement string still
		// counts as one parse.
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().incParseSQLTimes();
		}

		// Zero statements, such as comment-only text, are rejected here just like two or more.
		if(stmts.size() != 1) {
			throw new UnsupportedStatementException(BosRes.get("bos-xdb", "SQLParser_1", "分片仅支持执行单条语句:{0}", sql));
		}
		
		return stmts.get(0);
	}
	
	public static StatementInfo parse1_stmtInfo(boolean isShardingSQL, String sql, Object... params) {
		return new StatementInfo(new SQLInfo(sql, params, isShardingSQL), parse1_stmt(sql));
	}
	
	public static StatementInfo parse1_stmtInfo(SQLInfo shardedSQLInfo) {
		return new StatementInfo(
				new SQLInfo(shardedSQLInfo.getDbRoute(), shardedSQLInfo.getSql(), shardedSQLInfo.getParams(), shardedSQLInfo.isShardingSQL(), shardedSQLInfo.getShardingTable()), 
				parse1_stmt(shardedSQLInfo.getSql()));
	}
	

	/**
	 * 处理常量提取和参数合并
	 */
	public static Ternary<SQLStatement, SQLInfo, Boolean> parse2_extractParameter(ExtractParameterPosition ep, SQLStatement stmt, String sql, Object... params) {
		// Two passes run in order: the extractor first, then the merger on whatever statement and
		// params the first pass leaves behind.
		boolean parameterChanged = false;
		SQLExtractParameterVisitor extractor = new SQLExtractParameterVisitor(params, ep);
		stmt.accept(extractor);
		
		MetricsCollector mc = MetricsCollector.getCurrent();
		boolean actionMetricEnabled = mc.isActionMetricEnabled();
		if (actionMetricEnabled) {
			mc.actionMetric().incParseSQLExtractParameterTimes();
			mc.actionMetric().incParseSQLExtractNewParameterCount(extractor.getExtractNewParameterCount());
		}
		
		SQLInfo sqlInfo = extractor.getSQLInfo();
		
		if(extractor.isExtractNewParameter()) {
			parameterChanged = true;
			// Re-parsed from the rewritten text in the same dialect, so the tree's placeholders
			// line up with the new parameter array.
			stmt = KSQLStatementParser.parseStatements(sqlInfo.getSql(), stmt.getDbType(), SQLParser.KEEP_COMMENTS).get(0);
			
			// The merger must see the extended array; passing the old params would misalign
			// placeholder indexes.
			params = sqlInfo.getParams();
			
			if (actionMetricEnabled) {
				mc.actionMetric().incParseSQLTimes();
			}
		}
		
		SQLMergeParameterVisitor merger = new SQLMergeParameterVisitor(params);
		stmt.accept(merger);
		
		if (actionMetricEnabled) {
			mc.actionMetric().incParseSQLExtractParameterTimes();
			mc.actionMetric().incParseSQLExtractNewParameterCount(merger.getExtractNewParameterCount());
		}
		
		// The returned SQLInfo always comes from the merger, even when the extractor changed
		// nothing.
		sqlInfo = merger.getSQLInfo();
		
		if(merger.isExtractNewParameter()) {
			parameterChanged = true;
			stmt = KSQLStatementParser.parseStatements(sqlInfo.getSql(), stmt.getDbType(), SQLParser.KEEP_COMMENTS).get(0);
			
			params = sqlInfo.getParams();
			
			if (actionMetricEnabled) {
				mc.actionMetric().incParseSQLTimes();
			}
		}
		
		// The Boolean is true if either pass rewrote the SQL, which tells the caller the statement
		// and params differ from its inputs.
		return new Ternary<>(stmt, sqlInfo, parameterChanged);
	}
	
	/**
	 * 得到SQL对象
	 */
	public static StatementInfo parse3_resolveObject(SQLStatement stmt, SQLInfo sqlInfo) {
		// Must run before resolve so the resolver binds the DELETE target to the real table
		// instead of a bare alias.
		if(stmt instanceof SQLDeleteStatement) {
			replaceDeleteAliasAsFromTable((SQLDeleteStatement) stmt);
		}
		
		// A new, empty repository per call, so no schema state carries over between statements.
		SchemaRepository repository = new SchemaRepository(stmt.getDbType());
		repository.resolve(stmt);
		
		return new StatementInfo(sqlInfo, stmt);
	}
	
	/**
	 * 替换delete 语句中的别名
	 */
	private static void replaceDeleteAliasAsFromTable(SQLDeleteStatement stmt) {
		// A single-table DELETE with no FROM clause has no alias to map and is left unchanged.
		if(stmt.getFrom() == null) {
			return;
		}
		
		SQLTableSource deleteAliasTable = stmt.getTableSource();
		// The alias is matched by its printed text. For example, in DELETE t FROM t_user t the
		// target prints as t, FROM finds t_user t, and that source becomes the DELETE target.
		String deleteAlias = deleteAliasTable.toString();

		SQLTableSource realDeleteTable = stmt.getFrom().findTableSource(deleteAlias);
		
		if(realDeleteTable == null) {
			throw new IllegalArgumentException(BosRes.get("bos-xdb", "SQLParser_2", "delete语句语法错误，from中未找到删除的表{0}:{1}", deleteAliasTable, stmt));
		}
		
		stmt.setTableSource(realDeleteTable);
	}
}
