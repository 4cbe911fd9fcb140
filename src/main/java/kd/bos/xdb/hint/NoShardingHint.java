/*
 * Detects and adds the marker comments that flag SQL at its very start as not to be sharded. A
 * bare dialect marker counts as such a flag, so genNoShardingSQL leaves dialect SQL unchanged.
 * removeNoShardingSQL strips the no-sharding marker but keeps any dialect marker.
 */
package kd.bos.xdb.hint;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public final class NoShardingHint {

    private static final String prefix = "/*XDB:NO_SHARDING*/";
    private static final String dialectNoShardingPrefix = "/*dialect*//*XDB:NO_SHARDING*/";
    private static final String dialectPrefix = "/*dialect*/";

    @SdkInternal
    public static boolean isNoShardingSQL(String sql) {
        return sql.startsWith(prefix)||sql.startsWith(dialectNoShardingPrefix)||sql.startsWith(dialectPrefix);
    }

    public static String genNoShardingSQL(String sql) {
        if (!isNoShardingSQL(sql)) {
            return prefix + sql;
        }
        return sql;
    }

    @SdkInternal
    public static String removeNoShardingSQL(String sql) {
        while (sql.startsWith(prefix)) 
            sql = sql.substring(prefix.length());
        // keep the dialect marker, drop only the no-sharding marker after it
        while (sql.startsWith(dialectNoShardingPrefix))
            sql = dialectPrefix + sql.substring(dialectNoShardingPrefix.length());
        return sql;
    }

}
