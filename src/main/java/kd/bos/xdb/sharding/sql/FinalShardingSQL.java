/*
 * Represents a statement that has reached its final form and cannot be split any further:
 * canSharding reports false and sharding throws. One constructor derives the SQLInfo from a
 * StatementInfo. A ConditionShardingSQL supplies its no-sharding SQL. Any other kind gets a new
 * SQLInfo rebuilt from the parsed statement. The other constructors wrap a given SQLInfo and
 * register its sharding tables. The static finallyShardingSQL chooses which SQLInfo to run for any
 * ShardingSQL.
 */
package kd.bos.xdb.sharding.sql;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public class FinalShardingSQL extends ShardingSQL {

    private final SQLInfo sqlInfo;

    // 参数中含有集合或数组(例如 in 参数)时，需要生成展开参数后的SQL
    public static SQLInfo finallyShardingSQL(ShardingSQL ss){
        SQLInfo si = ss.getSQLInfo();
        if (ss instanceof ConditionShardingSQL) {
            Object[] params = si.getParams();
            if (params != null) {
                boolean shouldExpandIn = false;
                for (Object param : params) {
                    if (param != null) {
                        if (param instanceof Iterable) {
                            shouldExpandIn = true;
                            break;
                        } else if (param.getClass().isArray()) {
                            shouldExpandIn = true;
                            break;
                        }
                    }
                }
                if (shouldExpandIn) {
                    si = ((ConditionShardingSQL) ss).genNoShardingSQL();
                }
            }
        }
        return si;
    }


    public FinalShardingSQL(StatementInfo stmtInfo) {
        ShardingSQL ss = stmtInfo.shardingSQL();
        if (ss instanceof ConditionShardingSQL) {
            this.sqlInfo = ((ConditionShardingSQL) ss).genNoShardingSQL();
        } else {
            // The SQL text comes from printing the parsed statement, and the sharding flag is set
            // to true. Route, parameters and sharding table are copied from the statement's own
            // SQLInfo.
            this.sqlInfo = new SQLInfo(stmtInfo.getSQLInfo().getDbRoute()
                    , stmtInfo.getSQLStatement().toString()
                    , stmtInfo.getSQLInfo().getParams(), true
                    , stmtInfo.getSQLInfo().getShardingTable());
            // The five-argument constructor takes no hint context, so it is copied here; without
            // this line the new SQLInfo would carry none.
            this.sqlInfo.setShardingHintContext(stmtInfo.getSQLInfo().getShardingHintContext());
        }
    }

    public FinalShardingSQL(SQLInfo sqlInfo, String shardingTable) {
        this.sqlInfo = sqlInfo;
        this.addShardingTable(shardingTable);
    }

    protected FinalShardingSQL(SQLInfo sqlInfo, List<String> shardingTables) {
        this.sqlInfo = sqlInfo;
        this.addShardingTables(shardingTables);
    }

    @Override
    public SQLInfo getSQLInfo() {
        return this.sqlInfo;
    }

    @Override
    public String toString() {
        return this.sqlInfo.toString();
    }

    @Override
    public boolean canSharding() {
        return false;
    }

    @Override
    public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
        throw new UnsupportedOperationException(BosRes.get("bos-xdb", "FinalShardingSQL_0", "{0}不可再分片:{1} ", shardingSourceTable, sqlInfo));
    }

}
