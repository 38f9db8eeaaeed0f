package com.alvitra.lib.evfs;

/**
 * Order in which a {@link DirectoryMonitor} reports the entries of a scan.
 */
public enum FileSortStrategy {
	/** The order the file system lists the entries in. */
	SERVER_DEFAULT,
	/** Oldest modification time first. */
	MODIFICATION_TIME
}
