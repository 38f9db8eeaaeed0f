/*
 * Checks that a descriptor-driven factory turns lines into FileRow objects, from positional text
 * and from delimited text, and that it reports rejected or skipped lines through an exception
 * strategy. Each test builds a factory with factory(), then wraps it with reader(), whose strategy
 * and record listener both append to the shared seen list, so record strings and log messages can
 * be compared in arrival order. One test reads a tailing stream, checking that an unfinished last
 * line waits for its newline and that a replaced file is followed. The other checks counters and
 * the abort action on in-memory delimited text.
 */
package com.alvitra.lib.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessingException;
import com.alvitra.lib.file.FileDescriptorFactory.FileDescriptorProcessorExceptionStrategy.StrategyAction;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.tools.tailer.FileTailerStateListener;
import com.alvitra.tools.tailer.impl.FileTailerInputStream;

class FileRecordsReaderTest {

	/**
	 * Target type registered as semantic type "FileRow". toString yields "name/age", the form
	 * every expected entry in seen takes.
	 */
	public static class FileRow {
		String name;
		int age;
		public String toString() { return name + "/" + age; }
	}

	@TempDir
	Path dir;

	/**
	 * Receives both the record strings and the strategy's log messages, in the order the reader
	 * produces them, so one list shows how records and errors interleave.
	 */
	private final List<String> seen = new ArrayList<>();

	@BeforeAll
	static void types() throws Exception {
		// Checks the registry first, so running the class again in the same JVM does not register
		// the type a second time.
		if (!TypeFactory.existsSemanticType("FileRow"))
			TypeFactory.addSemanticType(new SemanticType("FileRow", FileRow.class.getName()));
	}

	/**
	 * The record key is taken from position 0 only, and only key "A" maps to FileRow. Without a
	 * delimiter, the name spans columns 1 to 5 and the age starts at column 6: "ABob  7" gives
	 * "Bob" and 7. With a delimiter, the positions become 1..1 and 2..2, so for "A;Ann;31" the
	 * name is field 1 and the age is field 2, giving "Ann/31".
	 */
	private FileDescriptorFactory factory(String delimiter) throws Exception {
		FileDescriptor descriptor = FileDescriptorBuilder.positionalMultiRecord().setKeyFieldStart(0).setKeyFieldEnd(0)
				.recordTypeDefinition().setTypeKey("A").setSemanticType("FileRow")
					.recordField().setStart(1).setEnd(delimiter == null ? 5 : 1).addSpath("//name").add()
					.recordField().setStart(delimiter == null ? 6 : 2).setEnd(delimiter == null ? 8 : 2).addSpath("/age").add()
					.add()
				.build();
		// The delimiter is set on the built descriptor before init, so the factory is initialised
		// with it.
		descriptor.delimiter = delimiter;
		FileDescriptorFactory factory = new FileDescriptorFactory();
		factory.init(descriptor, getClass().getClassLoader(), RuntimeContext.getInstance());
		return factory;
	}

	/**
	 * The strategy logs each error into seen and then answers with the given action, which decides
	 * whether reading goes on. Group records are ignored.
	 */
	private FileRecordsReader reader(FileDescriptorFactory factory, StrategyAction action) {
		FileRecordsReader reader = factory.createFileRecordsReader();
		reader.setExceptionStrategy(e -> {
			seen.add(e.getMessageForLog());
			return action;
		});
		reader.setRecordListener(new FileDescriptorFactory.RecordListener() {
			public void onRecord(Object record, AbstractRecordTypeDefinition definition) { seen.add(record.toString()); }
			public void onGroupRecord(Object record, String type, String key) { }
		});
		return reader;
	}

	@Test
	void tailingHoldsBackAHalfWrittenLineAndFollowsRotation() throws Exception {
		// One complete positional line and the start of a second one with no newline yet.
		Path file = Files.writeString(dir.resolve("tail.txt"), "AAnn  31\nABo");
		FileTailerInputStream tailer = new FileTailerInputStream(file, 1, null);
		List<String> states = new ArrayList<>();
		tailer.addStateListener(new FileTailerStateListener() {
			public void onFileNotFound(String f) { states.add("missing"); }
			public void onFileFound(String f) { states.add("found"); }
			public void onFileRotated(String o, String n) { states.add("rotated"); }
			public void onFileTruncated(String f) { states.add("truncated"); }
			public void onException(Exception e) { states.add("error"); }
		});
		FileDescriptorFactory factory = factory(null);
		FileLinesReader lines = factory.createFileLinesReader(new BufferedInputStream(tailer), null, false);
		FileRecordsReader reader = reader(factory, StrategyAction.CONTINUTE);
		// Only the finished line becomes a record; "ABo" is held back because it has no line end.
		reader.readStreamedFile(lines, true, true);
		assertEquals(List.of("Ann/31"), seen);
		// With no new data, the second call reports 0 records, so the counter covers only the
		// latest call.
		reader.readStreamedFile(lines, true, true);
		assertEquals(0, reader.getRecordCounter());
		// The appended text completes the held-back "ABo" into "ABob  7", which gives "Bob/7".
		Files.writeString(file, "b  7\n", StandardOpenOption.APPEND);
		reader.readStreamedFile(lines, true, true);
		assertEquals(List.of("Ann/31", "Bob/7"), seen);

		// The file is renamed and a new one with the same name is written, so the next read
		// reports exactly one state change, "rotated". It then reads "ACy" from the new file; the
		// missing age becomes the int default 0.
		Files.move(file, dir.resolve("tail.txt.1"));
		Files.writeString(file, "ACy\n");
		reader.readStreamedFile(lines, true, true);
		assertEquals(List.of("rotated"), states);
		assertEquals(List.of("Ann/31", "Bob/7", "Cy/0"), seen);
		tailer.close();
	}

	@Test
	void delimitedLinesAreRecordsSkippedOrRejected() throws Exception {
		FileDescriptorFactory factory = factory(";");
		// Four lines, each with a different outcome: a valid record, a non-numeric age (rejected),
		// key "Z" with no record type (skipped), and a short line with no age field (a record with
		// age 0).
		String text = "A;Ann;31\nA;Bob;x\nZ;Zed;1\nA;Cy\n";
		FileRecordsReader reader = reader(factory, StrategyAction.CONTINUTE);
		reader.readSingleFile(factory.createFileLinesReader(new ByteArrayInputStream(text.getBytes()), "UTF-8", true));
		assertEquals(2, reader.getRecordCounter());
		assertEquals(1, reader.getSkippedCounter());
		assertEquals(1, reader.getRejectedCounter());
		assertEquals("Ann/31", seen.get(0));
		assertTrue(seen.get(1).startsWith("Line 2 REJECTED: not a FileRow record"), seen.get(1));
		assertTrue(seen.get(2).startsWith("Line 3 SKIPPED: no record type for key 'Z'"), seen.get(2));
		assertEquals("Cy/0", seen.get(3));

		FileRecordsReader aborting = reader(factory, StrategyAction.ABORT);
		assertThrows(FileDescriptorProcessingException.class, () -> aborting
				.readSingleFile(factory.createFileLinesReader(new ByteArrayInputStream(text.getBytes()), null, true)));
		assertEquals(1, aborting.getRecordCounter());
	}
}
