/*
 * Deploys FileWriter in an in-process ServiceHost with file.name in the temp directory plus
 * per-test settings. Each test sends TextEvents to writeToFile, then checks both the file on disk
 * and what was raised: a FileEvent per write, or a ServiceFrameworkException.
 */
package com.alvitra.service.file.evSink;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;

class FileWriterTest {

	@TempDir
	Path dir;

	private final ServiceHost host = new ServiceHost();

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	/**
	 * file.name always comes first and the test's own settings follow it.
	 */
	private ServiceContextImpl deploy(Path file, String... overrides) throws Exception {
		String[] all = new String[overrides.length + 1];
		all[0] = "file.name=" + file;
		System.arraycopy(overrides, 0, all, 1, overrides.length);
		return host.deploy(ServiceHost.configure(FileWriter.class.getName(), all));
	}

	private static TextEvent text(String text) throws Exception {
		TextEvent event = new TextEvent();
		event.setText(text);
		return event;
	}

	@Test
	void jsonAppendAnswersCreatedThenModified() throws Exception {
		Path out = dir.resolve("out.json");
		ServiceContextImpl ctx = deploy(out, "output.format=JSON", "append.mode=APPEND");
		// In APPEND mode the first write creates the file and is answered with CREATED, the second
		// extends it with MODIFIED, and both texts appear in the JSON in sending order.
		host.send(ctx, "writeToFile", text("first"));
		host.send(ctx, "writeToFile", text("second"));

		List<FileState> states = host.getRaised().stream().map(r -> ((FileEvent) r.datagram).getLastState())
				.collect(Collectors.toList());
		assertEquals(List.of(FileState.CREATED, FileState.MODIFIED), states);
		assertEquals("event.file.written", host.getRaised().get(0).datagram.getEventId());
		String json = Files.readString(out);
		assertTrue(json.indexOf("\"first\"") < json.indexOf("\"second\""), json);
	}

	@Test
	void newModeOnExistingFileFailsWith6108() throws Exception {
		Path out = dir.resolve("exists.txt");
		Files.writeString(out, "old");
		// NEW mode refuses a file that already exists: error 6108 is raised in place of a
		// FileEvent, and the old content is left untouched.
		ServiceContextImpl ctx = deploy(out, "append.mode=NEW");
		host.send(ctx, "writeToFile", text("new"));

		ServiceFrameworkException e = (ServiceFrameworkException) host.getRaised().get(0).datagram;
		assertEquals(6108, e.getErrorCode());
		assertEquals("old", Files.readString(out));
	}

	@Test
	void eventPayloadWritesTheTextOnly() throws Exception {
		Path out = dir.resolve("payload.txt");
		// With event.payload the file holds exactly the text, with no event wrapper, and because
		// the file did not exist the write reports CREATED.
		ServiceContextImpl ctx = deploy(out, "output.format=SPECIFIC", "event.payload=true");
		host.send(ctx, "writeToFile", text("hello"));

		assertEquals("hello", Files.readString(out));
		assertEquals(FileState.CREATED, ((FileEvent) host.getRaised().get(0).datagram).getLastState());
	}
}
