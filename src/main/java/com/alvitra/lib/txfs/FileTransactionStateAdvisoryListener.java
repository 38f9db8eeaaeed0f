package com.alvitra.lib.txfs;

/**
 * Told of each state change of a FileTransaction, on the thread that made the change.
 */
public interface FileTransactionStateAdvisoryListener {

	void onStateChange(TransactionState newState);
}
