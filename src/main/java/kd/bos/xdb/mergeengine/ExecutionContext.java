/*
 * Holds, as package-private final fields, everything StableMergeEngine needs for one sharded
 * query: the sharding result, the original SQL, manager-mode flags and route, whether the query
 * runs after a write in a transaction, and the query timeout.
 */
package kd.bos.xdb.mergeengine;

import kd.bos.xdb.engine.ShardingResult;

/**
 * 合并引擎执行一次分片查询所需的全部信息。
 */
public class ExecutionContext {
	final ShardingResult sr;
	final String originalSQL;
	final boolean forManager;
	final String forManagerRoute;
	/**
	 * Passed through to requireConnection when each SQL gets its connection.
	 */
	final boolean writtenInTX;
	final int queryTimeoutSeconds;

	public ExecutionContext(ShardingResult sr, String originalSQL, boolean forManager, String forManagerRoute,
			boolean writtenInTX, int queryTimeoutSeconds) {
		this.sr = sr;
		this.originalSQL = originalSQL;
		this.forManager = forManager;
		this.forManagerRoute = forManagerRoute;
		this.writtenInTX = writtenInTX;
		this.queryTimeoutSeconds = queryTimeoutSeconds;
	}
}
