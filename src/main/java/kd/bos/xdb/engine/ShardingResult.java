/*
 * Carries the outcome of sharding one SQL statement: the routed SQLInfo array to execute, plus the
 * parsed statement info and select features used when merging. Union queries form a linked chain,
 * where each node holds its union type, the parent select statement and the next node's result.
 * The package-private shareShardingResult methods derive new results bound to fresh parameters.
 * One reuses the existing SQL texts; the other re-renders the statement once per sharding index by
 * temporarily rewriting its table name.
 */
package kd.bos.xdb.engine;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ResolvePropertyOwnerVisitor;
import kd.bos.xdb.tablemanager.TableName;

public class ShardingResult
{
    private SQLInfo[] si;
    private StatementInfo stmtInfo;
    private SelectFeature unionRootSelectFeature;
    
    //for union
    private final SelectFeature selectFeature;
    private final SQLSelectStatement parentStmt;
    
    private final UnionType unionType;
    private final ShardingResult unionNext;
    
    /**
     * Built with no statement info, no select feature and null union fields, so withUnion returns
     * false.
     */
    public static ShardingResult noShardingResult(SQLInfo[] si)
    {
        return new ShardingResult(si, null, null);
    }
    public static ShardingResult shardingResult(SQLInfo[] si, StatementInfo stmtInfo, SelectFeature selectFeature)
    {
        return new ShardingResult(si, stmtInfo, selectFeature);
    }
    public static ShardingResult shardingResultWithUnion(SQLInfo[] si, StatementInfo stmtInfo, UnionType unionType, 
            ShardingResult unionNext, SQLSelectStatement parentStmt, SelectFeature selectFeature)
    {
        return new ShardingResult(si, stmtInfo, unionType, unionNext, parentStmt, selectFeature);
    }
    
    
    private ShardingResult(SQLInfo[] si, StatementInfo stmtInfo, SelectFeature selectFeature)
    {
        this(si, stmtInfo, null, null, null, selectFeature);
    }
    private ShardingResult(SQLInfo[] si, StatementInfo stmtInfo, UnionType type, ShardingResult next, 
            SQLSelectStatement parentStmt, SelectFeature selectFeature)
    {
        this.si = si;
        this.stmtInfo = stmtInfo;
        this.unionType = type;
        this.unionNext = next;
        this.parentStmt = parentStmt;
        this.selectFeature = selectFeature;
    }
    
    /**
     * Copies each SQLInfo with the same route, SQL text and sharding table but the given params,
     * keeping statement info and union links; the result has the same length as this one.
     */
    ShardingResult shareShardingResult(Object[] params)
    {
        SQLInfo[] si = new SQLInfo[this.si.length];
        for (int i=0; i<si.length; i++)
        {
            si[i] = new SQLInfo(this.si[i].getDbRoute(), this.si[i].getSql(), params, true, this.si[i].getShardingTable());
        }
        return new ShardingResult(si, stmtInfo, unionType, unionNext, parentStmt, selectFeature);
    }
    
    /**
     * Re-renders the statement once per index. The first TableInfo is taken as the sharding table,
     * and its name is rewritten to the sharded name for that index. The route comes from the main
     * table's index route. For a delete, each index also gets a delete against the PK table, so
     * indexs {3, 7} yields four SQLInfo in the order shard 3, PK, shard 7, PK; the list is sized
     * for that doubled case. Requires stmtInfo to be non-null and to have at least one table.
     */
    ShardingResult shareShardingResult(Object[] params, Long[] indexs)
    {
        int N = indexs.length;
        List<SQLInfo> siList = new ArrayList<>(indexs.length * 2);
        SQLStatement stmt = stmtInfo.getSQLStatement();
        TableInfo shardingTable = stmtInfo.getTableInfos().get(0);
        SQLExpr originTableExpr = shardingTable.getSQLTableSource().getExpr();
        // The statement object is shared and mutated in place, so the finally block restores the
        // original table expression and reruns the visitor even if rendering or route lookup
        // throws.
        try
        {
            // modify stmt table name
            for (int i=0; i<N; i++)
            {
                String optShardTable = TableName.of(shardingTable.getName()).getShardingTable(indexs[i]);
                shardingTable.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(optShardTable));
                stmt.accept(new ResolvePropertyOwnerVisitor());
                
                String dbRoute = XDBConfig.getShardingConfigProvider().getMainConfig(TableName.of(shardingTable.getName()).getOriginalName()).getOptions().getIndexRoute().getRoute(indexs[i]);
                SQLInfo si = new SQLInfo(dbRoute, stmt.toString(), params, true, optShardTable);
                siList.add(si);
                if(stmtInfo.getStatementType() == StatementType.delete) {
                    TableName tn = TableName.of(shardingTable.getName());
                    String pkTable = tn.getPKTable ();
                    String sql = "DELETE FROM " + pkTable + " WHERE FPK = ? ";
                    SQLInfo deletePkSi = new SQLInfo(dbRoute, sql, params, true, pkTable);
                    siList.add(deletePkSi);
                }
            }
            return new ShardingResult(siList.toArray(new SQLInfo[siList.size()]), stmtInfo, unionType, unionNext, parentStmt, selectFeature);
        }
        finally
        {
            shardingTable.getSQLTableSource().setExpr(originTableExpr);
            stmt.accept(new ResolvePropertyOwnerVisitor());
        }
    }
    
    public SQLInfo[] getSQLInfos()
    {
        return si;
    }
    public StatementInfo getStatementInfo()
    {
        return stmtInfo;
    }

    public boolean withUnion()
    {
        return unionNext != null;
    }
    
    public UnionType getUnionType()
    {
        return unionType;
    }
    public ShardingResult getUnionShardingResult()
    {
        return unionNext;
    }
    public SQLSelectStatement getParentStmt()
    {
        return parentStmt;
    }
    public SelectFeature getSelectFeature()
    {
        return selectFeature;
    }
    /**
     * This is the only field set after construction; shareShardingResult does not pass it on, so
     * derived results start with it null.
     */
    public SelectFeature getUnionRootSelectFeature()
    {
        return unionRootSelectFeature;
    }
    public void setUnionRootSelectFeature(SelectFeature unionRootSelectFeature)
    {
        this.unionRootSelectFeature = unionRootSelectFeature;
    }
}
