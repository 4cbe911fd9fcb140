/*
 * Emits TRUNCATE TABLE for each target table without reparsing; the target name is wrapped by
 * SQLUtil the same way other DDL targets are.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * TRUNCATE TABLE：druid 的 SQLTruncateStatement 不是 SQLDDLStatement，不重新解析，按目标表直接生成。
 */
public class TruncateShardingSQL extends DDLShardingSQL {

	public TruncateShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	protected SQLDDLStatement reParseStatement() {
		// genDDL below never reads its statement argument, so no statement is produced.
		return null;
	}

	@Override
	protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
		return "TRUNCATE TABLE " + SQLUtil.wrapSQLTableName(shardingTable);
	}
}
