/*
 * Keeps a per-thread stack of sharding table names during parsing: creating a context pushes it as
 * the thread's current one, and close pops back to the context that was current at creation. Use
 * it with try-with-resources and close in reverse order of creation, or a later close will restore
 * the wrong context.
 */
package kd.bos.xdb.sharding.sql.parser;

import kd.bos.util.ThreadLocals;

/**
 * sharding sql parse时, 指定一个表名, 在sql普通转换时, 跳过普通表的判断, 即对该表的ep参数不自动提取
 */
public class ShardingParseSkipContext implements AutoCloseable {

	private static final ThreadLocal<ShardingParseSkipContext> th = ThreadLocals.create();
	
	private final String shardingTableName;
	
	private ShardingParseSkipContext parent; 


	private ShardingParseSkipContext(String shardingTableName) {
		super();
		this.parent = th.get();
		// Stored trimmed and lower-cased so comparisons ignore case and surrounding spaces; a null
		// name fails here before the context is installed.
		this.shardingTableName = shardingTableName.trim().toLowerCase();
		ShardingParseSkipContext.th.set(this);
	}

	public static ShardingParseSkipContext get() {
		return ShardingParseSkipContext.th.get();
	}
	
	public static ShardingParseSkipContext create(String shardingTableName) {
		return new ShardingParseSkipContext(shardingTableName);
	}
	
	public String getShardingTableName() {
		return shardingTableName;
	}

	@Override
	public void close() {
		ShardingParseSkipContext.th.set(this.parent);
	}
	
	
}
