package samples.evfs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each demo runs in its own JVM in a temporary working directory, typed into step by step. */
class EvfsSamplesTest {

	@TempDir
	Path dir;

	private void watchAndQuit(Class<?> demo) throws Exception {
		Files.createDirectory(dir.resolve("d"));
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), demo.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		StringBuffer out = new StringBuffer();
		Thread pump = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				for (int b; (b = in.read()) >= 0;)
					out.append((char) b);
			} catch (Exception e) {
				// the program ended
			}
		});
		pump.setDaemon(true);
		pump.start();
		OutputStream keys = process.getOutputStream();
		keys.write("d\nsoon\n100\n".getBytes(StandardCharsets.UTF_8));
		keys.flush();

		await(out, "Press <Enter> to finish...");
		Files.writeString(dir.resolve("d/x"), "1");
		await(out, " Demo CREATED " + Path.of("d", "x"));
		Files.delete(dir.resolve("d/x"));
		await(out, " Demo DELETED " + Path.of("d", "x"));
		keys.write('\n');
		keys.flush();
		assertTrue(process.waitFor(10, TimeUnit.SECONDS), out::toString);
		assertEquals(2, out.toString().split("Input the delay").length - 1, "a bad delay is asked again");
	}

	private static void await(StringBuffer out, String text) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			if (out.indexOf(text) >= 0)
				return;
		fail("'" + text + "' not shown; output:\n" + out);
	}

	@Test
	void directoryMonitorDemoPrintsChanges() throws Exception {
		watchAndQuit(DirectoryMonitorDemo.class);
	}

	@Test
	void standaloneDirectoryMonitorDemoPrintsChanges() throws Exception {
		watchAndQuit(StandaloneDirectoryMonitorDemo.class);
	}
}
