/*
 * Holds one statement as it will be run: route name, SQL text, positional parameters, a sharding
 * flag, an optional hint context and a sharding table name. Every field except the table name has
 * a setter; the table name is set only by the five-argument constructor.
 */
package kd.bos.xdb.sharding.sql;

import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * <dbRoute>=<sql>=<params>
 */
public final class SQLInfo {

    private String dbRoute;

    private String sql;

    /**
     * getParams returns this array itself. Callers that write into its slots, as ConditionOptimize
     * does for IN lists, change this SQLInfo.
     */
    private Object[] params;

    private boolean shardingSQL;

    private ShardingHintContext shardingHintContext;

    private String shardingTable;

    public SQLInfo() {
    }

    /**
     * The route is read from the current ExtContext when the object is built, and the sharding
     * table stays null.
     */
    public SQLInfo(String sql, Object[] params, boolean shardingSQL) {
        this.dbRoute = ExtContext.get().getDBRoute();
        this.sql = sql;
        this.params = params;
        this.shardingSQL = shardingSQL;
    }

    public SQLInfo(String dbRoute, String sql, Object[] params, boolean shardingSQL, String shardingTable) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.params = params;
        this.shardingSQL = shardingSQL;
        this.shardingTable = shardingTable;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public boolean isShardingSQL() {
        return shardingSQL;
    }

    public void setShardingSQL(boolean shardingSQL) {
        this.shardingSQL = shardingSQL;
    }

    public ShardingHintContext getShardingHintContext() {
        return shardingHintContext;
    }

    public void setShardingHintContext(ShardingHintContext shardingHintContext) {
        this.shardingHintContext = shardingHintContext;
    }

    public String getShardingTable() {
        return shardingTable;
    }

    @Override
    public String toString() {
        // Route and parameters are left out, so two instances with different bound values print
        // the same text.
        return this.sql;
    } // end toString()

}
