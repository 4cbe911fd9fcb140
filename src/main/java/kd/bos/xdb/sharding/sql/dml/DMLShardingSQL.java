/*
 * Base for DML statements routed by their conditions; it adds nothing to ConditionShardingSQL.
 */
package kd.bos.xdb.sharding.sql.dml;

import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * DML 语句（按条件分片）的基类
 */
public abstract class DMLShardingSQL extends ConditionShardingSQL {

	public DMLShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}
}
