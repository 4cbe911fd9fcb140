/*
 * Assigns each distinct combination of mapped sharding values its own sharding index, stored in a
 * map table on the main route. shardingIndex builds a key and consults an in-memory cache and then
 * the map table. Only when the ShardingContext asks for new indexes does it allocate one in a
 * separate transaction; otherwise it returns an empty array, so no table matches. Found or
 * allocated indexes stay cached until clearCache.
 */
package kd.bos.xdb.sharding.strategy.map;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.sharding.strategy.map.mapper.AbstractValueMapper;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 映射分表：分片字段值经值映射器(参数 mapper，AbstractValueMapper子类名)转为映射键，
 * 映射表(TableName.getMapTable()，主路由，列 fkey/findex)给每个键一个分片序号。
 * 未知的键在写入或要求生成分片序号时分配 max(findex)+1，否则没有分表。
 * 参数 retain.fields：复制索引时保留的分片字段(逗号分隔)。
 */
public class MapStrategy extends AbstractShardingStrategy {

	/**
	 * Shared empty result; the caller adds no table for that combination.
	 */
	private static final long[] NONE = new long[0];

	private final AbstractValueMapper mapper;
	private final String[] retainIndexFields;
	/**
	 * Holds only keys with a known index. Misses are not cached, so a key can still be allocated
	 * later.
	 */
	private final Map<String, Long> keyCache = new ConcurrentHashMap<>();

	public MapStrategy(Map<String, String> paramMap) {
		String mapperClass = paramMap.get("mapper");
		try {
			// Without a mapper parameter, an anonymous subclass keeps values unchanged. A named
			// mapper class must have a public constructor that takes the parameter Map.
			mapper = mapperClass == null ? new AbstractValueMapper(paramMap) {
			} : (AbstractValueMapper) Class.forName(mapperClass).getConstructor(Map.class).newInstance(paramMap);
		} catch (ReflectiveOperationException e) {
			throw ExceptionUtil.wrap("MapStrategy mapper error: " + mapperClass, e);
		}
		String retain = paramMap.get("retain.fields");
		// Lower-cased and split on commas with surrounding spaces, so ' A , b' gives [a, b]; a
		// blank or absent value gives an empty array.
		retainIndexFields = retain == null || retain.trim().isEmpty() ? new String[0]
				: retain.trim().toLowerCase().split("\\s*,\\s*");
	}

	public String[] getRetainIndexFields() {
		return retainIndexFields;
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		String[] fields = config.getShardingFields();
		StringBuilder key = new StringBuilder();
		// Mapped values are joined with '|', so values (3, 'A') give the key '3|A', and a null
		// mapped value appears as 'null'. The field definition's type, when present, is passed to
		// the mapper.
		for (int i = 0; i < values.length; i++) {
			FieldDefine def = config.getOptions().getShardingFieldDefines(fields[i]);
			if (i > 0) {
				key.append('|');
			}
			key.append(mapper.mapValue(i, fields[i], def == null ? null : def.getType(), values[i]));
		}
		String k = key.toString();
		Long index = keyCache.get(k);
		if (index == null) {
			index = queryIndex(k);
			if (index == null) {
				ShardingContext ctx = ShardingContext.get();
				if (ctx == null || !ctx.__getGenShardingIndexWhenSharding()) {
					return NONE;
				}
				index = allocIndex(k);
			}
			keyCache.put(k, index);
		}
		return new long[] { index };
	}

	private String route() {
		// The map table always lives on the main route of the main table's index route.
		return XDBConfig.getShardingConfigProvider().getMainConfig(config.getTable()).getOptions().getIndexRoute()
				.getMainRouteKey();
	}

	private Long queryIndex(String key) {
		String mapTable = TableName.of(config.getTable()).getMapTable();
		try {
			// A missing map table means no key has been mapped yet.
			if (!XDBConfig.getTableManager().existTable(route(), mapTable)) {
				return null;
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
		try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.mapStrategy")) {
			return queryLong(xdbe, "select findex from " + mapTable + " where fkey = ?", new Object[] { key });
		}
	}

	/**
	 * 在xdbe的事务中查询(PostgreSQL中新建的映射表在提交前只对同一事务可见)
	 */
	private Long queryLong(XDBExternal xdbe, String sql, Object[] params) {
		// AtomicReference carries the value out of the callback. Only the first row is read, and
		// SQL NULL, which max() returns on an empty table, becomes null.
		AtomicReference<Long> ret = new AtomicReference<>();
		xdbe.query(route(), KSQL.dialect(NoShardingHint.genNoShardingSQL(sql)), params, rs -> {
			try {
				if (rs.next()) {
					long v = rs.getLong(1);
					ret.set(rs.wasNull() ? null : v);
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		});
		return ret.get();
	}

	/**
	 * 新键取 max(findex)+1；并发插入同一键失败时读回已有的序号(不同键取到同一序号只是共用分表)
	 */
	private Long allocIndex(String key) {
		String mapTable = TableName.of(config.getTable()).getMapTable();
		String route = route();
		try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.mapStrategy")) {
			if (!XDBConfig.getTableManager().existTable(route, mapTable)) {
				// The table is created on first allocation. fkey is the primary key, so a second
				// insert of the same key fails.
				xdbe.execute(route, KSQL.dialect(NoShardingHint.genNoShardingSQL("create table " + mapTable
						+ " (fkey varchar(255) not null, findex bigint not null, primary key (fkey))")));
			}
			Long max = queryLong(xdbe, "select max(findex) from " + mapTable, null);
			// An empty table gives index 0; otherwise the next index is one above the maximum, so
			// max 4 gives 5.
			long index = max == null ? 0 : max + 1;
			try {
				xdbe.execute(route, KSQL.dialect(NoShardingHint.genNoShardingSQL("insert into " + mapTable
						+ " (fkey, findex) values (?, ?)")), new Object[] { key, index });
			} catch (RuntimeException e) {
				// Another writer may have inserted the key first. Its index is read back, and the
				// failure is rethrown only if no row exists.
				Long exist = queryIndex(key);
				if (exist == null) {
					throw e;
				}
				XDBLogable.log.info("MapStrategy key already mapped: " + key);
				return exist;
			}
			return index;
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return FilterTypeUtil.isExplicit(filterType);
	}

	@Override
	public void clearCache() {
		// Also drops the key cache, so mappings are read again from the map table.
		super.clearCache();
		keyCache.clear();
	}
}
