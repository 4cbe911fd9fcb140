/*
 * Keeps an in-memory registry of sharding configs keyed by table name, with a second index from
 * entity number to main-table configs, and tells registered listeners of each change. Every
 * mutator holds the lock on the table map while it updates both maps, rebuilds the read-only
 * snapshot and the any-enabled flag, and fires events. Readers of the snapshot, the flag and
 * single lookups take no lock. A child config is resolved to its main config by following parent
 * links, and a main config names the group tables whose configs belong with it.
 */
package kd.bos.xdb.sharding.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.tablemanager.TableName;

public class DefaultShardingConfigProvider implements ShardingConfigProvider {
	// key是table名
	private Map<String, ShardingConfig> map = new ConcurrentHashMap<>();
	//实体number对MainTableConfig
	private Map<String, MainTableConfig> entitynumberMap = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so a listener added or removed during an event does not disturb the loop that
	 * is firing it.
	 */
	private List<ShardingConfigListener> scls = new CopyOnWriteArrayList<>();
	private String contextKey;
	private volatile boolean hasEnabledShardingConfig;
	/**
	 * Replaced as a whole on each change, so callers of getConfigs() can iterate it without
	 * locking; starts empty.
	 */
	private Set<ShardingConfig> configCache = Collections.emptySet();

	@Override
	public Set<ShardingConfig> getConfigs() {
		return configCache;
	}

	@Override
	public ShardingConfig getConfig(String table) {
		return map.get(table.toLowerCase());
	}

	@Override
	public MainTableConfig getMainConfig(String table) {
		// Unlike getConfig, the name goes through TableName's original name before lower-casing;
		// an unknown table gives null rather than an error.
		ShardingConfig sc = map.get(TableName.of(table).getOriginalName().toLowerCase());
		if (sc == null) {
			return null;
		}
		// Walks parent links until the config is no longer a child; a child whose parent is null
		// leaves sc null, which the next check turns into an exception.
		for (; sc instanceof ChildrenTableConfig; sc = ((ChildrenTableConfig) sc).getParent()) {
		}
		if (sc == null) {
			throw new IllegalArgumentException(BosRes.get("bos-xdb", "DefaultShardingConfigProvider_0",
					"{0}未找到主表配置。", new Object[] { table }));
		}
		return (MainTableConfig) sc;
	}

	@Override
	public List<ShardingConfig> getConfigs(String table) {
		Set<ShardingConfig> set = new HashSet<>(map.values());
		ShardingConfig sc = null;
		table = table.toLowerCase();
		for (ShardingConfig c : set) {
			if (c.getTable().equals(table)) {
				sc = c;
				break;
			}
		}

		List<ShardingConfig> ret = new ArrayList<>(1);
		if (sc != null) {
			for (; sc instanceof ChildrenTableConfig; sc = ((ChildrenTableConfig) sc).getParent()) {
			}
			if (sc == null) {
				throw new IllegalArgumentException(BosRes.get("bos-xdb", "DefaultShardingConfigProvider_0",
						"{0}未找到主表配置。", new Object[] { table }));
			}
			ret.add(sc);
			// The main config comes first, then the config of each group table other than the
			// main, e.g. a child of main m with group tables [m, g1] yields [m's config, g1's
			// config]; an unknown table gives an empty list.
			for (String tbl : ((MainTableConfig) sc).getGroupTables()) {
				ShardingConfig groupSC = map.get(tbl);
				if (sc == groupSC) {
					continue;
				}
				ret.add(groupSC);
			}
		}
		return ret;
	}

	@Override
	public void addConfig(ShardingConfig sc) {
		synchronized (map) {
			// Stored under getTable() as returned, with no lower-casing, so a config for the same
			// table replaces the old one; only main configs enter the entity-number index.
			map.put(sc.getTable(), sc);
			if (sc instanceof MainTableConfig) {
				entitynumberMap.put(sc.getEntitynumber(), (MainTableConfig) sc);
			}
			onShardingConfigChanged();
			// Listeners run inside the lock, so other mutators wait for them; an exception from
			// one leaves the change applied and skips the remaining listeners.
			fireOnAdded(sc);
		}
	}

	@Override
	public void addConfigs(ShardingConfig... scs) {
		synchronized (map) {
			for (ShardingConfig sc : scs) {

				map.put(sc.getTable(), sc);
				if (sc instanceof MainTableConfig) {
					entitynumberMap.put(sc.getEntitynumber(), (MainTableConfig) sc);
				}
			}
			onShardingConfigChanged();
			// One event carries every config of the call rather than one event per config.
			fireOnAdded(scs);
		}
	}

	@Override
	public ShardingConfig removeConfig(String table) {
		ShardingConfig config;
		synchronized (map) {
			config = map.remove(table.toLowerCase());
			if (config != null) {
				// Nothing is rebuilt or fired when the table is not registered, and null is
				// returned.
				config.getShardingStrategy().clearCache();
				if (config instanceof MainTableConfig) {
					entitynumberMap.remove(config.getEntitynumber());
				}
				onShardingConfigChanged();
				fireOnRemoved(config);
			}
		}
		return config;
	}

	@Override
	public List<ShardingConfig> removeConfigs(String table) {
		List<ShardingConfig> removed;
		synchronized (map) {
			// Removes the whole group found by getConfigs, the main config and its group tables,
			// even when the name given is a child's.
			removed = getConfigs(table);
			if (!removed.isEmpty()) {
				for (ShardingConfig sc : removed) {
					map.remove(sc.getTable());
					sc.getShardingStrategy().clearCache();
					if(sc instanceof MainTableConfig) {
						entitynumberMap.remove(sc.getEntitynumber());
					}
				}
				onShardingConfigChanged();
				fireOnRemoved(removed.toArray(new ShardingConfig[removed.size()]));
			}
		}
		return removed;
	}

	@Override
	public void clearConfig() {
		synchronized (map) {
			if (!map.isEmpty()) {
				// Copied before the map is cleared so listeners still receive the removed configs;
				// an empty map fires nothing.
				ShardingConfig[] scs = map.values().toArray(new ShardingConfig[map.size()]);
				for (ShardingConfig sc : scs) {
					sc.getShardingStrategy().clearCache();
				}
				map.clear();
				entitynumberMap.clear();
				onShardingConfigChanged();
				fireOnRemoved(scs);
			}
		}
	}

	@Override
	public void addShardingConfigListener(ShardingConfigListener scl) {
		scls.add(scl);
	}

	@Override
	public void removeShardingConfigListener(ShardingConfigListener scl) {
		scls.remove(scl);
	}

	@Override
	public void setContextKey(String key) {
		contextKey = key;
	}

	@Override
	public String getContextKey() {
		return contextKey;
	}

	@Override
	public boolean hasEnabledShardingConfig() {
		return hasEnabledShardingConfig;
	}

	private void fireOnAdded(ShardingConfig... list) {
		if (!scls.isEmpty()) {
			for (ShardingConfigListener scl : scls) {
				scl.onAdded(list);
			}
		}
	}

	private void fireOnRemoved(ShardingConfig... list) {
		if (!scls.isEmpty()) {
			for (ShardingConfigListener scl : scls) {
				scl.onRemoved(list);
			}
		}
	}

	private void onShardingConfigChanged() {
		Set<ShardingConfig> set = new HashSet<>(map.values());
		boolean anyEnabled = false;
		for (ShardingConfig sc : set) {
			if (sc.isEnabled()) {
				anyEnabled = true;
				break;
			}
		}
		// Built fresh each time and wrapped unmodifiable, so a snapshot already handed out never
		// changes.
		configCache = Collections.unmodifiableSet(set);
		// Written after the snapshot; the volatile write lets unlocked readers of
		// hasEnabledShardingConfig see the new value.
		hasEnabledShardingConfig = anyEnabled;
	}

	@Override
	public void replaceConfigs(String table, ShardingConfig... scs) {
		table = table.toLowerCase();
		synchronized (map) {
			// Only the entry under this one table is removed. Listeners get onRemoved before
			// onAdded, and as on the add and remove paths each runs after the cache is rebuilt.
			ShardingConfig config = map.remove(table);
			if (config != null) {
				config.getShardingStrategy().clearCache();
				if (config instanceof MainTableConfig) {
					entitynumberMap.remove(config.getEntitynumber());
				}
				onShardingConfigChanged();
				fireOnRemoved(config);
			}
			// Configs go in under their own getTable(), which need not be the removed table; an
			// empty scs still ends with an onAdded call carrying an empty array.
			for (ShardingConfig sc : scs) {
				map.put(sc.getTable(), sc);
				if (sc instanceof MainTableConfig) {
					entitynumberMap.put(sc.getEntitynumber(), (MainTableConfig) sc);
				}
			}
			onShardingConfigChanged();
			fireOnAdded(scs);
		}
	}

	@Override
	public MainTableConfig getConfigByEntity(String entitynumber) {
		synchronized (entitynumberMap) {
			return entitynumberMap.get(entitynumber);
		}
	}
	
	@Override
    public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		// Gives the context key, a colon, then each config followed by ';', e.g. "ctx:" when
		// empty; config order follows the HashSet and is not fixed.
		stringBuilder.append(contextKey).append(":");
		
		synchronized (map) {
			if (!map.isEmpty()) {
				Set<ShardingConfig> set = new HashSet<>(map.values());
				for (ShardingConfig sc : set) {
					stringBuilder.append(sc.toString()).append(";");
				}
			}
		}
		
		return stringBuilder.toString();
    }
}
