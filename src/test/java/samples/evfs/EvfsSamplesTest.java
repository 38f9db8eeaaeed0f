/*
 * Drives both directory monitor demos in child JVMs through Console. watchAndQuit gives d as the
 * directory, then a delay of soon, which is rejected, then 100, so the delay prompt appears twice.
 * It then creates and deletes d/x, awaits the matching CREATED and DELETED lines, and ends the
 * demo with Enter. The last test shows that non-positive delays are asked again and that end of
 * input ends either demo with exit code 0.
 */
package samples.evfs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import samples.Console;

/** Each demo runs in its own JVM in a temporary working directory, typed into step by step. */
class EvfsSamplesTest {

	@TempDir
	Path dir;

	private void watchAndQuit(Class<?> demo) throws Exception {
		Files.createDirectory(dir.resolve("d"));
		Console console = new Console(demo, dir).type("d\nsoon\n100\n").await("Press <Enter> to finish...");
		Files.writeString(dir.resolve("d/x"), "1");
		// Path.of uses the platform separator, so the expected text matches the demo's output on
		// any OS.
		console.await(" Demo CREATED " + Path.of("d", "x"));
		Files.delete(dir.resolve("d/x"));
		console.await(" Demo DELETED " + Path.of("d", "x")).type("\n").exits();
		assertEquals(2, console.output().split("Input the delay").length - 1, "a bad delay is asked again");
	}

	@Test
	void directoryMonitorDemoPrintsChanges() throws Exception {
		watchAndQuit(DirectoryMonitorDemo.class);
	}

	@Test
	void standaloneDirectoryMonitorDemoPrintsChanges() throws Exception {
		watchAndQuit(StandaloneDirectoryMonitorDemo.class);
	}

	@Test
	void aDelayThatIsNotPositiveIsAskedAgainAndTheEndOfInputEndsTheDemo() throws Exception {
		// 0 and -5 are both rejected, giving three delay prompts before end of input.
		Console console = new Console(DirectoryMonitorDemo.class, dir).type("d\n0\n-5\n").end();
		console.exits();
		assertEquals(3, console.output().split("Input the delay").length - 1, console.output());
		new Console(StandaloneDirectoryMonitorDemo.class, dir).type("d\n").end().exits();
	}
}
