/*
 * Thread-scoped scopes that nest. Each create links the new instance to the thread's current one
 * as parent and makes itself current, and get returns the innermost one. close puts the parent
 * back, or clears the thread-local at the outermost level, so instances must be closed in reverse
 * order of creation.
 */
package kd.bos.xdb;

import kd.bos.util.ThreadLocals;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 路由规则：单分得到分表数超过限制，通常是路由异常；分区表的跨区等连续查询，由于存在排序等需求，通过此方法可跳过超限阈值，但可能会带来跨区查询分表数太多
 *
 */
@SdkPublic
@Deprecated
@ScriptDeprecated
public class ExceedShardingQueryLimit implements AutoCloseable {
	private final static ThreadLocal<ExceedShardingQueryLimit> th = ThreadLocals.create();
	private final ExceedShardingQueryLimit parent;
	
	public static ExceedShardingQueryLimit create() {
		return new ExceedShardingQueryLimit();
	}
	private ExceedShardingQueryLimit() {
		parent = th.get();
		th.set(this);
	}
	
	public static ExceedShardingQueryLimit get() {
		return th.get();
	}
	
	/**
	 * Each instance starts at false, and a nested scope does not inherit its parent's flag, so it
	 * must be set on every instance that needs it.
	 */
	private boolean skipExceedLimit = false;
	
	public boolean isSkipExceedLimit() {
		return this.skipExceedLimit;
	}
	
	public void setSkipExceedLimit(boolean skipExceedLimit) {
		this.skipExceedLimit = skipExceedLimit;
	}
	
	@Override
	public void close() {
		if (parent == null) {
			th.remove();
		} else {
			th.set(parent);
		}
	}

}
