package kd.bos.xdb.transaction;

/**
 * Registered with XDBTransactionHook; told once before the current transaction ends.
 */
public interface TransactionListener {

	void onBeforeEnd(boolean rollbacked);
}
