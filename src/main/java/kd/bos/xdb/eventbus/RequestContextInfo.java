package kd.bos.xdb.eventbus;

import java.io.Serializable;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBConfig;

/**
 * The request context an event is sent in: the context key (tenant/account) of the sender's
 * sharding configs. It travels with a broadcast and is set up again on the receiving thread.
 */
public final class RequestContextInfo implements Serializable {

	private static final long serialVersionUID = 3519326418273609165L;

	private static final ThreadLocal<RequestContextInfo> th = ThreadLocals.create();

	private final String contextKey;

	private RequestContextInfo(String contextKey) {
		this.contextKey = contextKey;
	}

	/**
	 * The context set up on this thread, else the one this node serves.
	 */
	public static RequestContextInfo get() {
		RequestContextInfo info = th.get();
		return info != null ? info : new RequestContextInfo(XDBConfig.getShardingConfigProvider().getContextKey());
	}

	/**
	 * Makes this the current thread's request context until the returned handle is closed.
	 */
	public AutoCloseable setupThreadRequestContext() {
		RequestContextInfo parent = th.get();
		th.set(this);
		return () -> th.set(parent);
	}
}
