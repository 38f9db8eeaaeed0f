/*
 * Tests the directory-watching daemon by deploying it into an in-process ServiceHost that records
 * every raised event, then changing files in a JUnit temporary directory and polling those
 * records. deploy supplies one monitor on the temp directory scanning every 50 ms, one worker
 * thread and a transaction log under the same directory, and each test may append overrides.
 * tearDown shuts the host after each test, so no monitor outlives its directory. One test drives a
 * DirectoryMonitor by hand on the deployed context, and another runs the install script in a child
 * JVM.
 */
package com.alvitra.service.evfsd.evSource;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.lib.evfs.DirectoryMonitor;
import com.alvitra.lib.evfs.FileSortStrategy;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.FileEvent;

class EVFSDaemonTest {

	@TempDir
	Path dir;

	private final ServiceHost host = new ServiceHost();

	@AfterEach
	void tearDown() {
		host.shutdown();
	}

	/**
	 * Overrides are copied in after the four defaults, so a test can restate a default key;
	 * scanRules does this to point the daemon's own monitor at an empty directory, keeping its
	 * hand-run scans of w separate.
	 */
	private ServiceContextImpl deploy(String... overrides) throws Exception {
		String[] all = new String[overrides.length + 4];
		all[0] = "monitors[0].monitor.dir=" + dir;
		all[1] = "monitors[0].monitor.interval=50";
		all[2] = "worker.threads=1";
		all[3] = "txlog.dir=" + dir.resolve("txlog");
		System.arraycopy(overrides, 0, all, 4, overrides.length);
		return host.deploy(ServiceHost.configure(EVFSDaemon.class.getName(), all));
	}

	/** The file changes raised so far, as "STATE name". */
	private List<String> changes() {
		// Every raised datagram is cast to FileEvent, and the temp directory prefix plus its
		// separator is cut off: with dir /tmp/x, the file /tmp/x/w/sub becomes "w/sub".
		return host.getRaised().stream().map(r -> (FileEvent) r.datagram)
				.map(e -> e.getLastState() + " " + e.getRelativeFileName().substring(dir.toString().length() + 1))
				.collect(Collectors.toList());
	}

	/**
	 * Polls every 20 ms for at most 5 s until at least the expected count has arrived, then
	 * compares the whole ordered list, so extra, missing or reordered events all fail.
	 */
	private void awaitChanges(String... expected) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (changes().size() >= expected.length)
				break;
		}
		assertEquals(List.of(expected), changes());
	}

	@Test
	void raisesChangesWhileRunningAndTheBacklogOnResume() throws Exception {
		// Although this file exists before deploy, the daemon still reports it as CREATED, unlike
		// the hand-run monitor in scanRules whose first scan is a silent baseline.
		Files.writeString(dir.resolve("old"), "1");
		ServiceContextImpl ctx = deploy();
		awaitChanges("CREATED old");
		Files.writeString(dir.resolve("new"), "1");
		awaitChanges("CREATED old", "CREATED new");
		// Rewriting the same file with longer content is reported as MODIFIED, not as a second
		// CREATED.
		Files.writeString(dir.resolve("new"), "12");
		awaitChanges("CREATED old", "CREATED new", "MODIFIED new");
		// The change events carry the event.file.StateChange id, the same prototype the install
		// script test expects to be registered.
		assertEquals("event.file.StateChange", host.getRaised().get(0).datagram.getEventId());

		// While suspended, the deletion must raise nothing; 300 ms spans about six 50 ms
		// intervals, so any scan that did run would have shown up, and resume then delivers
		// DELETED old from the backlog.
		ctx.getService().suspend();
		Files.delete(dir.resolve("old"));
		Thread.sleep(300);
		assertEquals(3, changes().size(), "silent while suspended");
		ctx.getService().resume();
		awaitChanges("CREATED old", "CREATED new", "MODIFIED new", "DELETED old");
	}

	@Test
	void sendsOneSnapshotPerScanInsteadOfChanges() throws Exception {
		Files.writeString(dir.resolve("a"), "1");
		deploy("monitors[0].monitor.send.snapshots=true");
		// Waits for two snapshots, which means at least two scans; each one lists the full
		// absolute path of every file rather than a change.
		for (long end = System.currentTimeMillis() + 5000; host.getRaised().size() < 2 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		for (ServiceHost.Raised raised : host.getRaised().subList(0, 2)) {
			assertEquals("event.snapshot", raised.datagram.getEventId());
			assertEquals(List.of(dir.resolve("a").toString()), ((DataEvent) raised.datagram).getData());
		}
	}

	/** One monitor run by hand on the deployed daemon's context, which records what it raises. */
	@Test
	void scanRules() throws Exception {
		Path watched = Files.createDirectory(dir.resolve("w"));
		Files.writeString(watched.resolve("gone"), "1");
		ServiceContextImpl ctx = deploy("monitors[0].monitor.dir=" + Files.createDirectory(dir.resolve("idle")));
		// The monitor is built on the daemon's context, so whatever it raises is recorded by the
		// host and shows up in changes().
		DirectoryMonitor monitor = new DirectoryMonitor("m", watched.toString(), true,
				FileSortStrategy.MODIFICATION_TIME, false, ctx);

		// This run happens before start and the next one after kept appears, yet neither raises
		// anything.
		monitor.run();
		Files.writeString(watched.resolve("kept"), "1");
		monitor.start();
		monitor.run();
		assertEquals(List.of(), changes(), "a monitor starts suspended; the first scan is the baseline");

		Files.delete(watched.resolve("gone"));
		Files.writeString(Files.createDirectory(watched.resolve("sub")).resolve("deep"), "1");
		Files.writeString(watched.resolve("newer"), "1");
		Files.writeString(watched.resolve("older"), "1");
		// Timestamps set sub 3 s old, deep 2 s, older 1 s and newer now, which gives the expected
		// order sub, sub/deep, older, newer, with the deletion of gone after all creations.
		long now = System.currentTimeMillis();
		Files.setLastModifiedTime(watched.resolve("sub"), FileTime.fromMillis(now - 3000));
		Files.setLastModifiedTime(watched.resolve("sub/deep"), FileTime.fromMillis(now - 2000));
		Files.setLastModifiedTime(watched.resolve("older"), FileTime.fromMillis(now - 1000));
		monitor.run();
		assertEquals(List.of("CREATED w/sub", "CREATED w/sub/deep", "CREATED w/older", "CREATED w/newer",
				"DELETED w/gone"), changes(), "oldest first, the tree when recursive, deletions last");

		// The run while the directory is gone reports no deletions, and the run after it comes
		// back finds the same files, so the count stays at five.
		Path away = Files.move(watched, dir.resolve("away"));
		monitor.run();
		Files.move(away, watched);
		monitor.run();
		assertEquals(5, changes().size(), "a missing directory keeps the snapshot");
	}

	@Test
	void installScriptRegistersTheStateChangePrototype() throws Exception {
		// The script runs in a separate JVM with this test's classpath; stderr is merged into
		// stdout, and the output is read to the end before waitFor so a full pipe cannot block the
		// child.
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				InstallScript.class.getName()).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue(), out);
		assertTrue(out.contains("Finish to add event.file.StateChange prototype to cache"), out);
	}
}
