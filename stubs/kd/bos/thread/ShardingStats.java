// Stand-in for the maker's thread module (kd.bos.thread): statistics of the sharded query running on
// the current thread; create() registers a new one for this thread.
package kd.bos.thread;

import kd.bos.util.ThreadLocals;

public class ShardingStats {
	private static final ThreadLocal<ShardingStats> th = ThreadLocals.create();
	private String originalSQL;
	private int shardingCount;

	public static ShardingStats create() {
		ShardingStats s = new ShardingStats();
		th.set(s);
		return s;
	}

	public void setOriginalSQL(String originalSQL) {
		this.originalSQL = originalSQL;
	}

	public void setShardingCount(int shardingCount) {
		this.shardingCount = shardingCount;
	}
}
