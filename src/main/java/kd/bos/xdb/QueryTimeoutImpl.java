/*
 * Keeps a per-thread stack of timeouts: each new scope records the current one as parent and
 * becomes current, and close restores that parent, so scopes must close innermost first.
 */
package kd.bos.xdb;

import kd.bos.util.ThreadLocals;

/**
 * 当前线程打开的超时优先，否则取配置的超时；均不超过调用方给出的web请求超时。
 */
public class QueryTimeoutImpl implements QueryTimeout {
	private static final ThreadLocal<QueryTimeoutImpl> th = ThreadLocals.create();

	private final int seconds;
	private final QueryTimeoutImpl parent;

	private QueryTimeoutImpl(int seconds) {
		this.seconds = seconds;
		this.parent = th.get();
		th.set(this);
	}

	public static QueryTimeout timeout(int seconds) {
		return new QueryTimeoutImpl(seconds);
	}

	public static int getQueryTimeoutSeconds() {
		QueryTimeoutImpl cur = th.get();
		int seconds = cur != null ? cur.seconds : XDBConfig.get().getQueryTimeoutSeconds();
		// Example: an open scope of 300 seconds with a web request limit of 60 gives 60; without a
		// scope the configured value is capped the same way.
		return Math.min(seconds, XDBConfig.handleWebRequestTimeout());
	}

	@Override
	public void close() {
		th.set(parent);
	}
}
