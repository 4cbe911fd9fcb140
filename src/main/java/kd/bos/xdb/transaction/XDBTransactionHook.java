package kd.bos.xdb.transaction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.ThreadLocals;

/**
 * Listeners of the current thread's transaction. The caller that owns the transaction reports its
 * end with beforeEnd, just before it commits or rolls back.
 */
public final class XDBTransactionHook {

	private static final ThreadLocal<List<TransactionListener>> th = ThreadLocals.create();

	public static void addTransactionListener(TransactionListener listener) {
		List<TransactionListener> list = th.get();
		if (list == null) {
			list = new ArrayList<>(2);
			th.set(list);
		}
		list.add(listener);
	}

	public static void removeTransactionListener(TransactionListener listener) {
		List<TransactionListener> list = th.get();
		if (list != null) {
			list.remove(listener);
		}
	}

	/**
	 * Tells every listener, in the order they were added, that the transaction is about to end. A
	 * listener's failure does not stop the others; the first one is rethrown afterwards.
	 */
	public static void beforeEnd(boolean rollbacked) {
		List<TransactionListener> list = th.get();
		if (list == null || list.isEmpty()) {
			return;
		}
		RuntimeException first = null;
		// A copy, since listeners remove themselves while they are told.
		for (TransactionListener listener : new ArrayList<>(list)) {
			try {
				listener.onBeforeEnd(rollbacked);
			} catch (RuntimeException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		if (first != null) {
			throw first;
		}
	}
}
