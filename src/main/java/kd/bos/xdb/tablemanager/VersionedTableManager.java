/*
 * Wraps another TableManager and answers shard listings and data-table existence checks from a
 * per-context cache, passing every other call straight through. shards() is the single read path:
 * a fresh entry is returned as is, and a stale one is kept if the table version is unchanged.
 * Otherwise the wrapped manager lists the shards again. Every create method goes through
 * created(), which bumps the version, adds the new name to the local entry and notifies other
 * nodes. Cached Shards objects are replaced, never edited, except for their check time.
 */
package kd.bos.xdb.tablemanager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBConstant;
import kd.bos.xdb.tablemanager.ksql.KSQLTableManager;
import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;

/**
 * 缓存每个逻辑表已存在的分表。缓存超过xdb.tableversion.timeout（秒）后对照表版本（TableVersionUpdator），
 * 版本变了才重新查询；没有版本器时直接重新查询。本节点建表后表版本加一、加入缓存并通知ChangeTableCacheNotifier，
 * 其它节点收到通知后调用add2Cahce。
 */
public class VersionedTableManager implements TableManager {

	/**
	 * Cache freshness window in milliseconds. The setting is in seconds (default 30, so 30000 ms),
	 * and the observer callback keeps this field updated when the setting changes.
	 */
	private static volatile long timeoutMillis;

	static {
		ConfigurationUtil.observeInteger(XDBConstant.XDB_TABLEVERSION_TIMEOUT, 30, v -> timeoutMillis = v * 1000L);
	}

	private final TableManager tm;
	/**
	 * Not final: setChangeTableCacheNotifier sets it after construction, and while it is null
	 * created() skips notifying.
	 */
	private ChangeTableCacheNotifier changeTableCacheNotifier;
	// 上下文#原始表名（小写） -> 已存在的分表
	private final Map<String, Shards> cache = new ConcurrentHashMap<>();

	public VersionedTableManager(TableManager tm) {
		this.tm = tm;
	}

	/**
	 * A snapshot of one table's shards. tables keeps the listing order for callers, and names
	 * holds lower-cased copies for case-insensitive lookups. version is the table version the
	 * listing was taken at, and checkTime is the only field that changes.
	 */
	private static final class Shards {
		final String[] tables;
		final Set<String> names = new HashSet<>();
		final long version;
		volatile long checkTime;

		Shards(String[] tables, long version, long checkTime) {
			this.tables = tables;
			this.version = version;
			this.checkTime = checkTime;
			for (String table : tables) {
				names.add(table.toLowerCase(Locale.ENGLISH));
			}
		}
	}

	// 按上下文（如租户）区分：不同上下文的同名表在不同的库中
	private static String key(TableName tn) {
		// Example: context key tenantA and table T_SAL give tenantA#t_sal; physical names such as
		// t_sal$3 map to the same key because of() strips the suffix.
		return XDBConfig.getShardingConfigProvider().getContextKey() + '#' + tn.getOriginalName().toLowerCase(Locale.ENGLISH);
	}

	private Shards shards(TableName tn) throws SQLException {
		String key = key(tn);
		Shards s = cache.get(key);
		long now = System.currentTimeMillis();
		// Example: with a 30000 ms window, an entry checked 10 s ago is returned without touching
		// the database.
		if (s != null && now - s.checkTime < timeoutMillis) {
			return s;
		}
		TableVersionUpdator tvu = tm.getTableVersionUpdator();
		// 版本在查询前读取：查询期间新建的表会使版本变化，下次检查时重新查询
		long version = tvu == null ? 0 : tvu.getVersion(tn.getOriginalName());
		// Without a version updater the version is always 0, so this shortcut never applies and a
		// stale entry is always re-queried.
		if (s != null && tvu != null && s.version == version) {
			s.checkTime = now;
			return s;
		}
		// Replaces any old entry whole, with the check time reset to now.
		s = new Shards(tm.getShardingTable(tn.getOriginalName()), version, now);
		cache.put(key, s);
		return s;
	}

	/**
	 * 建表后：表版本加一（没有版本器时以当前时间作版本）、加入本节点缓存、通知其它缓存
	 */
	private String created(String table) {
		TableVersionUpdator tvu = tm.getTableVersionUpdator();
		// TableName.of reduces names such as t_sal$3 or t_sal$proto to t_sal, so the version is
		// bumped per logical table.
		long version = tvu == null ? System.currentTimeMillis() : tvu.incVersion(TableName.of(table).getOriginalName());
		add2Cahce(table);
		if (changeTableCacheNotifier != null) {
			changeTableCacheNotifier.notifyCreated(table, version);
		}
		return table;
	}

	@Override
	public void setChangeTableCacheNotifier(ChangeTableCacheNotifier changeTableCacheNotifier) {
		this.changeTableCacheNotifier = changeTableCacheNotifier;
		// Also passed down so the wrapped manager holds the same notifier.
		tm.setChangeTableCacheNotifier(changeTableCacheNotifier);
	}

	@Override
	public void setTableVersionUpdator(TableVersionUpdator tvu) {
		tm.setTableVersionUpdator(tvu);
	}

	@Override
	public TableVersionUpdator getTableVersionUpdator() {
		return tm.getTableVersionUpdator();
	}

	@Override
	public void clearCahce(String tableName) {
		// Drops the whole entry for the logical table, so the next shards() call re-queries
		// whatever the version.
		cache.remove(key(TableName.of(tableName)));
	}

	@Override
	public void add2Cahce(String specificTableName) {
		TableName tn = TableName.of(specificTableName);
		// Only decimal-suffix names enter the cache. computeIfPresent adds nothing for a table
		// whose shards were never loaded; that entry is later built from a query instead.
		if (tn.isDataTable()) {
			cache.computeIfPresent(key(tn), (k, s) -> {
				// A name already present, in any case, leaves the entry as it is.
				if (s.names.contains(specificTableName.toLowerCase(Locale.ENGLISH))) {
					return s;
				}
				String[] tables = Arrays.copyOf(s.tables, s.tables.length + 1);
				tables[s.tables.length] = specificTableName;
				// Keeps numeric index order, e.g. adding t_sal$2 to [t_sal$1, t_sal$10] gives
				// [t_sal$1, t_sal$2, t_sal$10], not string order.
				Arrays.sort(tables, Comparator.comparingLong(t -> Long.parseLong(TableName.of(t).getSuffix())));
				// Version and check time carry over, so adding a name neither refreshes nor
				// expires the entry.
				return new Shards(tables, s.version, s.checkTime);
			});
		}
	}

	@Override
	public void removeCahce(String specificTableName) {
		TableName tn = TableName.of(specificTableName);
		// Filters the name out ignoring case, keeping the same version and check time in the new
		// Shards.
		cache.computeIfPresent(key(tn), (k, s) -> new Shards(Arrays.stream(s.tables)
				.filter(t -> !t.equalsIgnoreCase(specificTableName)).toArray(String[]::new), s.version, s.checkTime));
	}

	@Override
	public String createShardingTable(String tableName, long shardingIndex) throws SQLException {
		return created(tm.createShardingTable(tableName, shardingIndex));
	}

	@Override
	public String createShardingTable(String dbRoute, String tableName, long shardingIndex) throws SQLException {
		// 分表在其它库（如归档库）时，先把原型表结构复制到该库
		String proto = TableName.of(tableName).getPrototypeTable();
		String protoRoute = KSQLTableManager.routeOf(proto);
		// The copy is skipped when the target route is the prototype's own route or already has
		// the prototype table.
		if (!dbRoute.equalsIgnoreCase(protoRoute) && !tm.existTable(dbRoute, proto)) {
			tm.createCrossTable(protoRoute, proto, dbRoute, proto);
		}
		return created(tm.createShardingTable(dbRoute, tableName, shardingIndex));
	}

	@Override
	public String createPrototypeTable(String tableName) throws SQLException {
		return created(tm.createPrototypeTable(tableName));
	}

	@Override
	public String createOriginalTable(String tableName, boolean isOriSnap) throws SQLException {
		return created(tm.createOriginalTable(tableName, isOriSnap));
	}

	@Override
	public boolean existTable(String tableName) throws SQLException {
		TableName tn = TableName.of(tableName);
		// Only data tables are answered from the cache; original, prototype, snapshot and other
		// suffixed names always go to the wrapped manager.
		if (!tn.isDataTable()) {
			return tm.existTable(tableName);
		}
		return shards(tn).names.contains(tableName.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public boolean existTable(String dbRoute, String tableName) throws SQLException {
		return tm.existTable(dbRoute, tableName);
	}

	@Override
	public String[] getShardingTable(String originalTable) throws SQLException {
		// Returns a copy so callers cannot reorder or overwrite the cached array.
		return shards(TableName.of(originalTable)).tables.clone();
	}

	@Override
	public void createCrossTable(String originalRoute, String originalTable, String targetRoute, String targetTable)
			throws SQLException {
		tm.createCrossTable(originalRoute, originalTable, targetRoute, targetTable);
		// The target goes through created() after it is built, so a data-table target joins the
		// cache and other nodes are notified.
		created(targetTable);
	}
}
