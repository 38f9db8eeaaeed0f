/*
 * Exercises the file helpers directly, without a service host: the record reader in its four
 * splitting modes, the directory listing, rename and delete utilities, and the stream writer and
 * reader pair.
 */
package com.alvitra.service.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSupportTest {

	@TempDir
	Path dir;

	/**
	 * Collects each record as "n:text", where n is the counter the listener receives and byte
	 * arrays are decoded and trimmed; the count returned by invoke must match the number of
	 * callbacks.
	 */
	private List<String> read(Path file, boolean binary, String delimiter, int bufferSize) throws Exception {
		List<String> records = new ArrayList<>();
		FileRecordEventSource source = new FileRecordEventSource();
		source.openFile(file.toString(), binary);
		source.setRecordDelimiter(delimiter);
		source.setBufferSize(bufferSize);
		source.setFileRecordEventListener((data, n) -> records.add(n + ":"
				+ (data instanceof byte[] ? new String((byte[]) data).trim() : data)));
		long count = source.invoke();
		assertEquals(records.size(), count);
		source.closeFile();
		return records;
	}

	@Test
	void fileRecordEventSourceReadsLinesDelimitedRecordsBlocksAndWholeFile() throws Exception {
		Path file = Files.writeString(dir.resolve("in.txt"), "A1;B2;C3");
		// Worked cases: ";" splits "A1;B2;C3" into three records; an empty delimiter with buffer 4
		// cuts the 8 bytes into blocks "A1;B" and "2;C3"; ten digits give 4, 4 and 2 bytes; buffer
		// 0 yields the whole file; text mode splits on newlines with no empty record after the
		// final newline.
		assertEquals(List.of("1:A1", "2:B2", "3:C3"), read(file, true, ";", 0));
		assertEquals(List.of("1:A1;B", "2:2;C3"), read(file, true, "", 4));
		assertEquals(List.of("1:0123", "2:4567", "3:89"), read(Files.writeString(dir.resolve("digits.bin"), "0123456789"), true, "", 4));
		assertEquals(List.of("1:A1;B2;C3"), read(file, true, "", 0));
		assertEquals(List.of("1:x", "2:y"), read(Files.writeString(dir.resolve("lines.txt"), "x\ny\n"), false, "", 0));
	}

	@Test
	void fileAccessUtilsListsRenamesAndDeletes() throws Exception {
		Files.writeString(dir.resolve("a.txt"), "a");
		Files.writeString(dir.resolve("b.log"), "b");
		// Both "txt" and ".txt" match a.txt. The plain list returns bare names and the absolute
		// list returns full paths, an empty filter keeps both files, and a missing directory
		// yields null rather than an empty array.
		assertArrayEquals(new String[] { "a.txt" }, FileAccessUtils.fileDirectoryList(dir.toString(), "txt"));
		assertArrayEquals(new String[] { dir.resolve("a.txt").toString() }, FileAccessUtils.fileDirectoryAbsoluteList(dir.toString(), ".txt"));
		assertEquals(2, FileAccessUtils.fileDirectoryAbsoluteList(dir.toString(), "").length);
		assertNull(FileAccessUtils.fileDirectoryAbsoluteList(dir.resolve("none").toString(), "txt"));
		// Renaming into a directory that does not exist returns false instead of throwing.
		assertFalse(FileAccessUtils.fileResourceRename(dir.resolve("a.txt").toString(), dir.resolve("none/c.txt").toString()));
		assertTrue(FileAccessUtils.fileResourceRename(dir.resolve("a.txt").toString(), dir.resolve("c.txt").toString()));
		assertTrue(FileAccessUtils.fileResourceReadable(dir.resolve("c.txt").toString()));
		assertTrue(FileAccessUtils.fileResourceDelete(dir.resolve("c.txt").toString()));
		// The second delete of the same file returns false, and a missing file is reported as not
		// writable.
		assertFalse(FileAccessUtils.fileResourceDelete(dir.resolve("c.txt").toString()));
		assertFalse(FileAccessUtils.fileResourceWritable(dir.resolve("c.txt").toString()));
	}

	@Test
	void streamWriterAppendsAndStreamReaderCopiesPastNul() throws Exception {
		Path file = dir.resolve("out.txt");
		// Two writers are opened in turn on one path, and the second one's text follows the
		// first's, so opening a writer appends; the NUL is written as ordinary data.
		StreamWriter writer = new StreamWriter(file.toString());
		writer.writeStringToFile("ab\0");
		writer.closeWriter();
		writer = new StreamWriter(file.toString());
		writer.writeStringToFile("cd");
		writer.closeWriter();
		StringBuffer buffer = new StringBuffer();
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			// The reader is started while the buffer's monitor is held, and wait releases that
			// monitor; it returns on a notify or after 5 s, and the input stream is closed only
			// afterwards.
			synchronized (buffer) {
				new StreamReader(in, buffer, null, false).start();
				buffer.wait(5000);
			}
		}
		assertEquals("ab\0cd", buffer.toString());
	}
}
