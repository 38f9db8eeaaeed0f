package com.alvitra.tools.tailer;

/** Told what happens to a tailed file. */
public interface FileTailerStateListener {

	void onFileNotFound(String filename);

	void onFileFound(String filename);

	void onFileRotated(String oldFilename, String newFilename);

	void onFileTruncated(String filename);

	void onException(Exception exception);
}
