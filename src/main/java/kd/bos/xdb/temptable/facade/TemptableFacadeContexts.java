package kd.bos.xdb.temptable.facade;

import kd.bos.util.ThreadLocals;

/**
 * The current thread's temp-table facade context.
 */
public final class TemptableFacadeContexts {

	static final ThreadLocal<TemptableFacadeContext> th = ThreadLocals.create();

	public static TemptableFacadeContext get() {
		return th.get();
	}

	/**
	 * Makes the given facade tables stand for temporary tables on this thread until the returned
	 * context is closed.
	 */
	public static TemptableFacadeContext create(String... facadeTables) {
		TemptableFacadeContext ctx = new TemptableFacadeContext(th.get(), facadeTables);
		th.set(ctx);
		return ctx;
	}
}
