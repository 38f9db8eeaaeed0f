package com.alvitra.lib.txfs;

/**
 * States of a FileTransaction; the listener is told of each change. COMMITED keeps the spelling
 * the callers use.
 */
public enum TransactionState {
	/** Open, with actions queued or none. */
	ACTIVE,
	/** The queued actions are applied; rollback can still undo them. */
	CHECKPOINTED,
	/** A step failed in a suspendable transaction: recover() rolls forward, or rollback(). */
	SUSPENDED,
	/** A step failed in an auto-recovering transaction; it is retried on its timeout. */
	RECOVERING,
	/** A step failed and nothing but rollback() is possible. */
	ONLY_ROLLBACK,
	COMMITED,
	ROLLED_BACK
}
