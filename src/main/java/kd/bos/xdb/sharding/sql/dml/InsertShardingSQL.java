/*
 * Routes an INSERT by turning its column/value pairs into a synthetic condition tree, which the
 * condition-based sharding then uses to pick tables. Every sharding field is required. A multi-row
 * insert whose rows map to more than one table group is refused with LimitedSQLException.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * INSERT 语句：VALUES 的每一列作为等值条件 col = value（多行时各行以 OR 连接），必须带全部分片字段。
 */
public class InsertShardingSQL extends DMLShardingSQL {

	public InsertShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		ConditionExprList ce = new ConditionExprList();
		SQLInsertStatement stmt = (SQLInsertStatement) stmtInfo.getSQLStatement();
		List<SQLExpr> columns = stmt.getColumns();
		SQLExpr rows = null;
		// (a,b) values (1,2),(3,4) becomes (a=1 AND b=2) OR (a=3 AND b=4).
		for (SQLInsertStatement.ValuesClause vc : stmt.getValuesList()) {
			List<SQLExpr> values = vc.getValues();
			SQLExpr row = null;
			// Columns or values beyond the shorter of the two lists are ignored.
			for (int i = 0, n = Math.min(columns.size(), values.size()); i < n; i++) {
				// 用副本构造条件，不改动语句本身（? 的父节点指向条件）
				SQLExpr eq = new SQLBinaryOpExpr(columns.get(i).clone(), SQLBinaryOperator.Equality, values.get(i).clone());
				row = row == null ? eq : new SQLBinaryOpExpr(row, SQLBinaryOperator.BooleanAnd, eq);
			}
			if (row != null) {
				rows = rows == null ? row : new SQLBinaryOpExpr(rows, SQLBinaryOperator.BooleanOr, row);
			}
		}
		// With no VALUES rows the list stays empty.
		if (rows != null) {
			// 条件挂在语句下，列据此归属到插入的表
			rows.setParent(stmt);
			ce.add(rows);
		}
		return ce;
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		return true;
	}

	/**
	 * 多行插入的各行须落在同一分表，否则无法用一条语句插入
	 */
	@Override
	protected ShardingGroupTable[] appendGroups(ShardingGroupTable[] groups) {
		// A single-row insert may map to several groups and is returned unchanged; only multi-row
		// inserts are refused.
		if (groups.length > 1 && ((SQLInsertStatement) stmtInfo.getSQLStatement()).getValuesList().size() > 1) {
			throw new LimitedSQLException(XDBErrorCode.xdbShardingCommon, BosRes.get("bos-xdb", "InsertShardingSQL_0",
					"多行插入的数据分布在多个分表，请逐行插入:{0}", stmtInfo));
		}
		return groups;
	}
}
