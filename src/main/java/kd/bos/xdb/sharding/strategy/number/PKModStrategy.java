/*
 * A deprecated strategy that spreads rows over mod physical tables by hashing each filter value
 * and taking the remainder. onInitConfig builds the physical names for indexes 0 to mod-1 from the
 * configured table once the config is set. getAllShardingTables asks the table manager for the
 * list instead and rethrows a SQLException wrapped.
 */
package kd.bos.xdb.sharding.strategy.number;

import java.sql.SQLException;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * @deprecated 
 * for pk mod.
 */
@Deprecated
public class PKModStrategy extends AbstractShardingStrategy {

    private final int mod;
    private String[] shardingTables;

    public PKModStrategy(int mod) {
        // A mod of 1 or less is rejected at construction, so at least two shards always exist.
        if (mod <= 1) {
            throw new IllegalArgumentException(BosRes.get("bos-xdb","ModHashStrategy_0","mod必须>1."));
        }
        this.mod = mod;
    }

    @Override
    protected void onInitConfig() {
        String originalTable = this.config.getTable();
        this.shardingTables = new String[this.mod];
        TableName tn = TableName.of(originalTable);
        // Index i maps to the i-th sharding table name, matching the remainders that shardingIndex
        // produces.
        for (int i = 0; i < this.mod; i++) {
            this.shardingTables[i] = tn.getShardingTable(i);
        }
    }


    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        long[] vs = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value is hashed on its own and its filter type is not consulted. For example, a
            // hash of 17 with mod 4 gives index 1.
            vs[i] = HashCodeUtil.getHashCodeSingle(values[i]) % mod ;
        }
        return vs;
    }

    @Override
    public boolean isExplicitFilter(FilterType filterType) {
        return FilterTypeUtil.isExplicit(filterType);
    }

    @Override
    public String[] getAllShardingTables(boolean onlyExists) {
        try {
            // The onlyExists flag is not consulted here; the result is whatever the table manager
            // reports for the logical table.
            return XDBConfig.getTableManager().getShardingTable(this.config.getTable());
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
