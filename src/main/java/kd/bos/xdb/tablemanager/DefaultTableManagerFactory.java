/*
 * Supplies the table manager for the current connection's database type, creating one per type on
 * first use and caching it. MySQL, PolarDB, TDSQL, TiDB and GoldenDB get a MySQL manager. Any
 * other type needs KSQL enabled and gets a KSQL manager, otherwise the call fails. Both kinds are
 * wrapped in VersionedTableManager.
 */
package kd.bos.xdb.tablemanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.tablemanager.ksql.KSQLTableManager;
import kd.bos.xdb.tablemanager.mysql.MySQLTableManager;

public class DefaultTableManagerFactory implements TableManagerFactory {
    private Map<DBType, TableManager> tmMap = new ConcurrentHashMap<>();

    @Override
    public TableManager getTableManager() {
        // The database type is read from this thread's connection holder on every call, so threads
        // on different databases get different managers.
        return tmMap.computeIfAbsent(ConnectionProvider.get()
                .getConnectionHolder()
                .getDBType(),
                type -> {
                    switch (type) {
                        case mysql:
                        case polardb:
                        case tdsql:
                        case tidb:
                        case goldendb:
                            return new VersionedTableManager(new MySQLTableManager());
                        default:
                            //其它数据库需启用KSQL
                            if (XDBConfig.get().isUseKSQL()) {
                                return new VersionedTableManager(new KSQLTableManager());
                            }
                            throw new UnsupportedOperationException(
                                    BosRes.get("bos-xdb", "DefaultTableManagerFactory_0", "不支持数据库类型:{0} ", new Object[]{type})
                            );
                    }
                });
    }
}
