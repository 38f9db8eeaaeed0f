package com.alvitra.lib.txfs;

/**
 * Lock levels of FileResourceManagerFactory.acquireResource.
 */
public enum IsolationLevel {
	/** Shared by readers; waits while a transaction holds the path. */
	READ_ONLY,
	/** Exclusive; held by a transaction while it applies or undoes its steps. */
	READ_WRITE
}
