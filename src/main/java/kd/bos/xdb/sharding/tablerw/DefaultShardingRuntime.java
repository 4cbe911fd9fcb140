/*
 * Holds this node's read and write flags for physical sharding tables, keyed by lowercase table
 * name. The set and remove methods fill and clear entries, one per shard index. The can-read and
 * can-write checks consult the map. The wait methods poll those checks once a second until they
 * pass or the configured number of seconds runs out, then throw a KDException. A table with no
 * entry is never restricted, and an empty map allows everything.
 */
package kd.bos.xdb.sharding.tablerw;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.tablemanager.TableName;

public class DefaultShardingRuntime implements ShardingRuntime {
    private final Map<String, RW> rwMap = new ConcurrentHashMap<>();

    private boolean currentThreadIsDBAnyRW() {
        return DBAnyRWContext.get() != null;
    }

    @Override
    public void setTableRWAtCurrentNode(boolean r, boolean w, String tableName, List<Long> archiIndexList) {
        RW rw = RW.of(r, w);
        for (Long index : archiIndexList) {
            // The logical name is lowercased before the sharding name is derived, so lookups with
            // lowercased physical names find it; an empty index list changes nothing.
            rwMap.put(TableName.of(tableName.toLowerCase()).getShardingTable(index), rw);
        }
    }


    @Override
    public void removeTableRWAtCurrentNode(String tableName, List<Long> archiIndexList) {
        for (Long index : archiIndexList) {
            rwMap.remove(TableName.of(tableName.toLowerCase()).getShardingTable(index));
        }
    }


    @Override
    public boolean canReadTable(String... tableNames) {
        // Fast path: with no flags set on this node, every table is readable.
        if (this.rwMap.isEmpty()) {
            return true;
        }
        if (tableNames != null) {
            for (String tableName : tableNames) {
                RW rw = rwMap.get(tableName.toLowerCase());
                // Only r1_w0 and r1_w1 allow reading. A single blocked table fails the whole call,
                // while tables without an entry pass.
                if (rw != null && rw != RW.r1_w0 && rw != RW.r1_w1) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean canWriteTable(String... tableNames) {
        if (this.rwMap.isEmpty()) {
            return true;
        }
        if (tableNames != null) {
            for (String tableName : tableNames) {
                RW rw = rwMap.get(tableName.toLowerCase());
                // Only r0_w1 and r1_w1 allow writing; unlisted tables pass.
                if (rw != null && rw != RW.r1_w1 && rw != RW.r0_w1) {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public void waitForReadable(String... tableNames) {
        waitForRW(true, tableNames);
    }

    @Override
    public void waitForWriteable(String... tableNames) {
        waitForRW(false, tableNames);
    }

    private void waitForRW(boolean read, String... tableNames) {

        // A thread inside a DBAnyRWContext returns at once, even if the tables are blocked.
        if (currentThreadIsDBAnyRW()) {
            return;
        }
        // The configured wait is in seconds, so 30 becomes 30000 ms.
        long maxTS = XDBConfig.get().getWaitRWseconds() * 1000;
        long ts = System.currentTimeMillis();
        do {
            if (read) {
                if (canReadTable(tableNames)) {
                    return;
                }
            } else {
                if (canWriteTable(tableNames)) {
                    return;
                }
            }
            // The check runs before the time test, so one last check still happens after the limit
            // passes. With a 30-second wait that is about 31 checks, one second apart.
            if (System.currentTimeMillis() - ts > maxTS) {
                break;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // 被中断时不再等待，恢复中断标记后按超时处理
                Thread.currentThread().interrupt();
                break;
            }
        } while (true);
        // The message lists the requested tables and the whole flag map to help diagnosis.
        throw new KDException(XDBErrorCode.xdbSqlRWTimeOut,
                Resources.get("bos-xdb", "ShardingRuntime_1", "表等待可") + (read ? Resources.get("bos-xdb", "ShardingRuntime_2", "读") : Resources.get("bos-xdb", "ShardingRuntime_3", "写")) + Resources.get("bos-xdb", "ShardingRuntime_4", "超时(>") + XDBConfig.get().getWaitRWseconds() + "s): " + Arrays.toString(tableNames) + " @" + this + ", rwMap=" + rwMap);
    }

}
