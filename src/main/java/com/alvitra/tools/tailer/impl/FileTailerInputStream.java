package com.alvitra.tools.tailer.impl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alvitra.tools.tailer.FileTailerStateListener;

/**
 * Reads what is appended to a file. Each read looks at the file first: missing, it tells
 * onFileNotFound and throws FileNotFoundException (onFileFound once it is back); another file
 * under the name (new file key) is onFileRotated and read from its start; shorter than the
 * position read so far is onFileTruncated and read from its start. -1 means no new data yet.
 */
public class FileTailerInputStream extends InputStream {

	private final Path path;
	private final List<FileTailerStateListener> listeners = new CopyOnWriteArrayList<>();
	private FileChannel channel;
	private Object fileKey;
	private long position;
	private boolean missing;

	/**
	 * @param startLine	1 to read the file from its start, 0 from its present end
	 * @param options	not used
	 */
	public FileTailerInputStream(Path path, int startLine, Object options) {
		this.path = path;
		if (startLine == 0) {
			try {
				position = Files.size(path);
			} catch (IOException e) {
				position = 0; // not there yet: all of it will be new
			}
		}
	}

	public void addStateListener(FileTailerStateListener listener) {
		listeners.add(listener);
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		try {
			BasicFileAttributes attributes;
			try {
				attributes = Files.readAttributes(path, BasicFileAttributes.class);
			} catch (NoSuchFileException e) {
				closeChannel();
				position = 0;
				missing = true;
				listeners.forEach(l -> l.onFileNotFound(path.toString()));
				throw new FileNotFoundException(path.toString());
			}
			if (missing) {
				missing = false;
				listeners.forEach(l -> l.onFileFound(path.toString()));
			}
			if (channel != null && !Objects.equals(fileKey, attributes.fileKey())) {
				closeChannel();
				position = 0;
				listeners.forEach(l -> l.onFileRotated(path.toString(), path.toString()));
			}
			if (channel == null) {
				channel = FileChannel.open(path, StandardOpenOption.READ);
				fileKey = attributes.fileKey();
			}
			if (channel.size() < position) {
				position = 0;
				listeners.forEach(l -> l.onFileTruncated(path.toString()));
			}
			int read = channel.read(ByteBuffer.wrap(buffer, offset, length), position);
			if (read <= 0) {
				return -1;
			}
			position += read;
			return read;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			listeners.forEach(l -> l.onException(e));
			throw e;
		}
	}

	@Override
	public synchronized void close() throws IOException {
		closeChannel();
	}

	private void closeChannel() throws IOException {
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}
}
