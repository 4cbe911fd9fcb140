/*
 * Base for a parsed statement that can be split per sharding strategy. Subclasses implement
 * sharding and record the physical tables each result targets through addShardingTable.
 */
package kd.bos.xdb.sharding.sql;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * 一条已解析语句及其已路由到的物理表
 */
public abstract class ShardingSQL {

    protected StatementInfo stmtInfo;

    /**
     * Physical tables this statement is routed to, with null names skipped; the live list is
     * returned, so callers see later additions.
     */
    private final List<String> shardingTables = new ArrayList<>(2);

    protected ShardingSQL() {
    }

    protected ShardingSQL(StatementInfo stmtInfo) {
        this.stmtInfo = stmtInfo;
    }

    public SQLInfo getSQLInfo() {
        return stmtInfo.getSQLInfo();
    }

    public StatementInfo getStatementInfo() {
        return stmtInfo;
    }

    public List<String> getShardingTables() {
        return shardingTables;
    }

    protected void addShardingTable(String shardingTable) {
        if (shardingTable != null) {
            shardingTables.add(shardingTable);
        }
    }

    protected void addShardingTables(List<String> tables) {
        for (String t : tables) {
            addShardingTable(t);
        }
    }

    /**
     * True here; subclasses override it to refuse splitting.
     */
    public boolean canSharding() {
        return true;
    }

    /**
     * 按一个源表和其策略拆分语句
     */
    public abstract ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy);

    @Override
    public String toString() {
        // Falls back to Object's form when no statement info is set, as happens with the
        // no-argument constructor.
        return stmtInfo == null ? super.toString() : stmtInfo.toString();
    }
}
