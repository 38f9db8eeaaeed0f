package com.alvitra.lib.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Small file operations by path.
 */
public final class FileIOUtils {

	private FileIOUtils() {
	}

	/** True if the path names an existing, readable regular file. */
	public static boolean fileAvailable(String fileName) {
		File file = new File(fileName);
		return file.isFile() && file.canRead();
	}

	/** Deletes the file; true if it is gone afterwards. */
	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		return file.delete() || !file.exists();
	}

	/** Writes the bytes to the named file in the directory (made if missing), replacing any earlier content. */
	public static void putFile(String directory, String fileName, byte[] data) throws IOException {
		File dir = new File(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create directory '" + dir.getAbsolutePath() + "'.");
		}
		Files.write(new File(dir, fileName).toPath(), data);
	}
}
