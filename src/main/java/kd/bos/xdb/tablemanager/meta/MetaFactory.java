/*
 * Picks the Imeta implementation for the database type of the current connection, mapping groups
 * of compatible types onto one shared instance.
 */
package kd.bos.xdb.tablemanager.meta;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;

public class MetaFactory {

	/**
	 * 按当前连接的数据库类型加载元数据接口实现
	 * @return
	 */
	public static Imeta getMeta() {
		// The type is read on every call, so the choice follows whichever connection holder is
		// current at that moment.
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		Imeta imeta = null;
		switch (dbType) {
			case oracle:
			case oceanbase_oracle:
			case hana:
				imeta = OracleMetaImpl.instance;
				break;
			case yasdb:
				imeta = YasdbMetaImpl.instance;
				break;
			case mysql:
			case polardb:
			case derby:
			case tdsql:
			case tidb:
			case goldendb:
				imeta = MysqlMetaImpl.instance;
				break;
			case postgresql:
			case gs:
			case gs100:
			case gaussdb:
			case gaussdb_oracle:
			case gauss200:
			case gbase:
			case kingbase:
			case vastbase:
				imeta = PgMetaImpl.instance;
				break;
			case sqlserver:
				imeta = MsSqlMetaImpl.instance;
				break;
			case dm:
				imeta=DMMetaImpl.instance;
				break;
			default:
				// Any type not listed, such as a newly added DBType, fails here with a localized
				// message that carries dbType.
				throw new UnsupportedOperationException(BosRes.get("bos-xdb", "AbstractTableManager_0", "尚未实现复制表结构和索引: dbType={0}", new Object[]{dbType}));
		}
		return imeta;
	}

}
