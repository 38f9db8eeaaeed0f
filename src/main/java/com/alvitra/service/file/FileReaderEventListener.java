/*
 * Receives each record with its one-based count within the current read.
 */
package com.alvitra.service.file;

public interface FileReaderEventListener {
	
	public void onData(Object data, long dataCount);
}
