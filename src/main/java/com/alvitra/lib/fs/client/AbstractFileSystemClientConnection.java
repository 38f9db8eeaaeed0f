package com.alvitra.lib.fs.client;

import com.alvitra.service.osf.clients.AbstractClientConnection;

/**
 * A client connection that opens a file system. The file system handle is the same object for the
 * life of the connection; its calls work while the connection is open.
 */
public abstract class AbstractFileSystemClientConnection extends AbstractClientConnection {
	public abstract FileSystem getFileSystem();
}
