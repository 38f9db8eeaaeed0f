package com.alvitra.lib.fs.client;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;

import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.clients.ClientFactory;

/**
 * A connection to a Hadoop file system, on the Hadoop client: the factory's url names it
 * ("hdfs://namenode:8020" for a NameNode, "file:///" for this machine's disk), its user (when set)
 * is the Hadoop user, and all its properties go into the Hadoop configuration, so that Hadoop
 * settings such as dfs.replication can be given there.
 */
public class HDFSConnection extends AbstractFileSystemClientConnection {
	private URI uri;
	private volatile org.apache.hadoop.fs.FileSystem hadoop;
	private final FileSystem fileSystem = new HadoopFileSystem();

	/** Without a "Name" property the name becomes "<factory type>.<factory name>". */
	public void init(ClientFactory factory) throws ClientException {
		this.factory = factory;
		setName(factory.getProperty("Name") != null ? factory.getProperty("Name") : factory.getFactoryType() + "." + factory.getFactoryName());
		try {
			uri = new URI(factory.getUrl().trim());
		} catch (Exception error) {
			throw new ClientException(1006, "Invalid url '" + factory.getUrl() + "'.", error);
		}
		if (uri.getScheme() == null) {
			throw new ClientException(1006, "Invalid url '" + factory.getUrl() + "'.");
		}
	}

	/** Opens the file system; does nothing when the connection is already open. */
	public synchronized void connect() throws ClientException {
		if (getState() == ConnectionState.OPEN) {
			return;
		}
		setState(ConnectionState.OPENING);
		try {
			Configuration conf = new Configuration();
			factory.getProperties().forEach((key, value) -> conf.set(key.toString(), value.toString()));
			String user = factory.getDefaultUser();
			hadoop = user == null || user.isEmpty() ? org.apache.hadoop.fs.FileSystem.newInstance(uri, conf)
					: org.apache.hadoop.fs.FileSystem.newInstance(uri, conf, user);
		} catch (Exception error) {
			setState(ConnectionState.CLOSED);
			throw new ClientException(1022, "Unable to open '" + uri + "': " + error.getMessage(), error);
		}
		setState(ConnectionState.OPEN);
	}

	public synchronized void disconnect() throws ClientException {
		try {
			close();
		} catch (IOException error) {
			throw new ClientException(1022, "Unable to close '" + uri + "': " + error.getMessage(), error);
		}
	}

	private synchronized void close() throws IOException {
		org.apache.hadoop.fs.FileSystem open = hadoop;
		if (open == null) {
			return;
		}
		hadoop = null;
		setState(ConnectionState.CLOSING);
		try {
			open.close();
		} finally {
			setState(ConnectionState.CLOSED);
		}
	}

	public FileSystem getFileSystem() {
		return fileSystem;
	}

	/** The file system of this connection, on whatever Hadoop file system is open at the time of each call. */
	private class HadoopFileSystem implements FileSystem {
		private org.apache.hadoop.fs.FileSystem open() throws IOException {
			org.apache.hadoop.fs.FileSystem open = hadoop;
			if (open == null) {
				throw new IOException("Connection '" + getName() + "' is not open.");
			}
			return open;
		}

		private Path path(String path) {
			// Hadoop refuses an empty path
			return new Path(path.isEmpty() ? "/" : path);
		}

		public List<FileInfo> list(String dir) throws IOException {
			List<FileInfo> list = new ArrayList<>();
			for (FileStatus status : open().listStatus(path(dir))) {
				// only what FileInfo keeps: on a file: url the owner and permission would cost a shell call each
				list.add(new FileInfo(status.getPath().getName(), null, status.getLen(), status.isDirectory(), 0,
						status.getModificationTime(), status.getBlockSize(), null, null, null, null, 0, status.getReplication()));
			}
			return list;
		}

		public void copy(String src, String dst) throws IOException {
			org.apache.hadoop.fs.FileSystem fs = open();
			if (!FileUtil.copy(fs, path(src), fs, path(dst), false, fs.getConf())) {
				throw new IOException("Unable to copy '" + src + "' to '" + dst + "'.");
			}
		}

		public void rename(String src, String dst) throws IOException {
			if (!open().rename(path(src), path(dst))) {
				throw new IOException("Unable to rename '" + src + "' to '" + dst + "'.");
			}
		}

		public void delete(String path, boolean recursive) throws IOException {
			if (!open().delete(path(path), recursive)) {
				throw new IOException("Unable to delete '" + path + "'.");
			}
		}

		public void close() throws IOException {
			HDFSConnection.this.close();
		}
	}
}
