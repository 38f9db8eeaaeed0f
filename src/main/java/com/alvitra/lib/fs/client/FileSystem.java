package com.alvitra.lib.fs.client;

import java.io.IOException;
import java.util.List;

/**
 * A file system reached through a file system client connection. Paths are absolute in the file
 * system, or relative to its working folder; "" stands for the root folder.
 */
public interface FileSystem {
	/** The entries of a folder (not its subfolders' contents), folders included, in a list the caller may change. */
	List<FileInfo> list(String dir) throws IOException;

	/** Copies a file, overwriting the target. */
	void copy(String src, String dst) throws IOException;

	/** Renames or moves a file; throws when the file system refuses. */
	void rename(String src, String dst) throws IOException;

	/** Deletes a file, or a folder with its contents when recursive; throws when nothing was deleted. */
	void delete(String path, boolean recursive) throws IOException;

	/** Releases the file system; the connection is closed with it. */
	void close() throws IOException;
}
