package kd.bos.xdb.temptable.manager;

import java.sql.SQLException;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;

/**
 * Creates the temporary tables behind facade tables: a copy of the facade's structure (taken from
 * the current main route) on the route that needs it, named tmp_&lt;id&gt;; and drops them again.
 */
public final class TemptableManager implements XDBLogable {

	private static final TemptableManager instance = new TemptableManager();

	private static final String PREFIX = "tmp_";

	private TemptableManager() {
	}

	public static TemptableManager get() {
		return instance;
	}

	public static boolean isTemptable(String table) {
		return table.startsWith(PREFIX);
	}

	public String createTemptable(String route, String facadeTable) {
		String temptable = PREFIX + IDUtil.stringId();
		boolean created = false;
		try {
			XDBConfig.getTableManager().createCrossTable(ExtContext.get().getDBRoute(), facadeTable, route, temptable);
			created = true;
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		} finally {
			// A failed creation may leave the table without its key; nothing records it, so drop it here.
			if (!created) {
				dropTemptable(route, temptable);
			}
		}
		return temptable;
	}

	/**
	 * A failure is only logged: the table is left behind, the caller's work is done.
	 */
	public void dropTemptable(String route, String temptable) {
		try (XDBExternal xdbe = XDBExternal.notSupported("xdb.dropTemptable")) {
			xdbe.execute(route, KSQL.dialect(NoShardingHint.genNoShardingSQL("DROP TABLE " + temptable)));
		} catch (RuntimeException e) {
			log.warn("drop temptable " + temptable + " on " + route + " failed: " + e.getMessage(), e);
		}
	}
}
