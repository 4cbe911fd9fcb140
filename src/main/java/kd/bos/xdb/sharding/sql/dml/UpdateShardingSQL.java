/*
 * Routes an UPDATE by its ON and WHERE conditions. For the original statement only, the
 * constructor runs PrepareUpdate when the updated table has enabled sharding config. appendGroups
 * then adds the shard tables that ShardingContext lists as update targets, so the update also runs
 * where rows were moved. Sharding fields need not all be present.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.dml.update.PrepareUpdate;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.tablemanager.TableName;

/**
 * UPDATE 语句：条件为 JOIN ON 与 WHERE。要执行的未分片的原语句在分片前先做更新预处理（同步分片索引表，
 * 分片字段变化时迁移数据），迁移的目标分表也加入本次更新；只分片(extractSQLs)时不做。
 */
public class UpdateShardingSQL extends DMLShardingSQL {

	public UpdateShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
		// 只对原语句（还没有分片表）做一次；分片生成的副本不再做
		if (stmtInfo.getSQLInfo().getShardingTable() == null && (ShardingContext.get() == null || !ShardingContext.get().isExtractOnly())) {
			SQLUpdateStatement stmt = (SQLUpdateStatement) stmtInfo.getSQLStatement();
			// Without a table name or config, or with config disabled, no preparation runs.
			ShardingConfig config = stmt.getTableName() == null ? null
					: XDBConfig.getShardingConfigProvider().getConfig(stmt.getTableName().toString());
			if (config != null && config.isEnabled()) {
				new PrepareUpdate(this).prepare();
			}
		}
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		ConditionExprList ce = new ConditionExprList();
		SQLUpdateStatement stmt = (SQLUpdateStatement) stmtInfo.getSQLStatement();
		addJoinConditions(stmt.getTableSource(), ce);
		if (stmt.getWhere() != null) {
			ce.add(stmt.getWhere());
		}
		return ce;
	}

	/**
	 * Only joins add ON conditions; a plain table source adds nothing.
	 */
	private static void addJoinConditions(SQLTableSource ts, ConditionExprList ce) {
		if (ts instanceof SQLJoinTableSource) {
			SQLJoinTableSource join = (SQLJoinTableSource) ts;
			addJoinConditions(join.getLeft(), ce);
			addJoinConditions(join.getRight(), ce);
			if (join.getCondition() != null) {
				ce.add(join.getCondition());
			}
		}
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		return false;
	}

	/**
	 * 预处理把行迁到了新的分表时，这些分表也要执行本次更新
	 */
	@Override
	protected ShardingGroupTable[] appendGroups(ShardingGroupTable[] groups) {
		ShardingContext ctx = ShardingContext.get();
		Set<Long> newIndexes = ctx == null ? null : ctx.getUpdateShardingFieldToNewTables();
		// With no context or no moved rows, groups are returned unchanged.
		if (newIndexes == null || newIndexes.isEmpty()) {
			return groups;
		}
		// 迁移的是被更新表的行：拆分其他表时不追加
		TableName tn = TableName.of(stmtInfo.getTableInfos().get(0).getName());
		// If groups[0] is a shard of another joined table, its original name differs from the
		// updated table's and nothing is appended.
		if (groups.length > 0 && !TableName.of(groups[0].getShardingTable()).getOriginalName().equalsIgnoreCase(tn.getOriginalName())) {
			return groups;
		}
		List<ShardingGroupTable> ret = new ArrayList<>(Arrays.asList(groups));
		for (Long index : newIndexes) {
			// Each new shard index is turned into a physical table name through the updated
			// table's TableName.
			String table = tn.getShardingTable(index);
			boolean exists = false;
			for (ShardingGroupTable g : groups) {
				// Checked only against the incoming groups; since newIndexes is a set, the
				// appended tables are distinct too.
				exists |= g.getShardingTable().equalsIgnoreCase(table);
			}
			if (!exists) {
				ret.add(new ShardingGroupTable(table));
			}
		}
		// Incoming groups stay first, followed by the appended shard tables in the set's iteration
		// order.
		return ret.toArray(new ShardingGroupTable[ret.size()]);
	}
}
