package com.alvitra.lib.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Splits a byte stream into lines at "\n" (a "\r" before it is dropped). Reading a whole file, the
 * stream's end ends the last line; tailing, -1 only means no data yet, and a line is given out
 * once its "\n" has arrived.
 */
public class FileLinesReader {

	private final InputStream inputStream;
	private final Charset charset;
	private final boolean wholeFile;
	private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
	private long lineNumber;

	FileLinesReader(InputStream inputStream, Charset charset, boolean wholeFile) {
		this.inputStream = inputStream;
		this.charset = charset;
		this.wholeFile = wholeFile;
	}

	/** The next complete line, or null when none is available (yet). */
	synchronized String readLine() throws IOException {
		int b;
		while ((b = inputStream.read()) != -1) {
			if (b == '\n') {
				return takeLine();
			}
			partial.write(b);
		}
		return wholeFile && partial.size() > 0 ? takeLine() : null;
	}

	synchronized long getLineNumber() {
		return lineNumber;
	}

	/** Drops the unterminated line read so far and counts lines from the start again (the file was truncated). */
	public synchronized void resetCurrentReads() {
		partial.reset();
		lineNumber = 0;
	}

	private String takeLine() {
		byte[] bytes = partial.toByteArray();
		partial.reset();
		lineNumber++;
		int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
		return new String(bytes, 0, length, charset);
	}
}
