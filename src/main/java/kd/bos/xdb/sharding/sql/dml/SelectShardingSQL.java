/*
 * Gathers every JOIN ON and WHERE condition of a SELECT by a depth-first walk over UNION branches,
 * joins and derived tables. Unlike INSERT, a SELECT does not have to supply every sharding field.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.ast.statement.SQLUnionQueryTableSource;

import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * SELECT 语句：条件取各查询块（含 UNION 分支、FROM 中的子查询）的 JOIN ON 与 WHERE，按书写顺序，
 * WHERE 中的子查询随 WHERE 一起。条件按所属表区分，所以各块的条件可以并列（AND）。
 */
public class SelectShardingSQL extends DMLShardingSQL {

	public SelectShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		ConditionExprList ce = new ConditionExprList();
		collect(((SQLSelectStatement) stmtInfo.getSQLStatement()).getSelect(), ce);
		return ce;
	}

	private static void collect(SQLSelect select, ConditionExprList ce) {
		if (select != null) {
			collect(select.getQuery(), ce);
		}
	}

	private static void collect(SQLSelectQuery query, ConditionExprList ce) {
		if (query instanceof SQLUnionQuery) {
			// Each UNION branch adds its conditions in branch order.
			for (SQLSelectQuery q : ((SQLUnionQuery) query).getRelations()) {
				collect(q, ce);
			}
		} else if (query instanceof SQLSelectQueryBlock) {
			SQLSelectQueryBlock block = (SQLSelectQueryBlock) query;
			// FROM is walked first, so this block's ON conditions come before its WHERE.
			collect(block.getFrom(), ce);
			if (block.getWhere() != null) {
				ce.add(block.getWhere());
			}
		}
	}

	private static void collect(SQLTableSource from, ConditionExprList ce) {
		if (from instanceof SQLJoinTableSource) {
			SQLJoinTableSource join = (SQLJoinTableSource) from;
			// Both sides are walked first, so the ON conditions of inner joins come before the
			// outer join's ON.
			collect(join.getLeft(), ce);
			collect(join.getRight(), ce);
			if (join.getCondition() != null) {
				ce.add(join.getCondition());
			}
		} else if (from instanceof SQLSubqueryTableSource) {
			// A derived table is walked like a top-level query, and its WHERE is added here.
			collect(((SQLSubqueryTableSource) from).getSelect(), ce);
		} else if (from instanceof SQLUnionQueryTableSource) {
			collect(((SQLUnionQueryTableSource) from).getUnion(), ce);
		}
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		return false;
	}
}
