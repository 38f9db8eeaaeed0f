package samples.txfs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each program runs in its own JVM, as a user starts it, in a temporary working directory, so its
 * System.exit ends only that JVM; input is typed step by step and the files checked in between.
 */
class TxfsSamplesTest {

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		Files.writeString(dir.resolve("a"), "A");
		Files.writeString(dir.resolve("c"), "C");
	}

	/** A running program: its console output so far, and a keyboard. */
	private static final class Console {
		final Process process;
		final StringBuffer out = new StringBuffer();
		int seen;

		Console(Class<?> main, Path cwd) throws Exception {
			String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
			String classes = Path.of(main.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
			process = new ProcessBuilder(java, "-cp", classes, main.getName()).directory(cwd.toFile())
					.redirectErrorStream(true).start();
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
		}

		Console type(String keys) throws Exception {
			OutputStream in = process.getOutputStream();
			in.write(keys.getBytes(StandardCharsets.UTF_8));
			in.flush();
			return this;
		}

		/** Waits until the text shows up after what was already awaited. */
		Console await(String text) throws Exception {
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				int i = out.indexOf(text, seen);
				if (i >= 0) {
					seen = i + text.length();
					return this;
				}
			}
			process.destroyForcibly();
			return fail("'" + text + "' not shown; output:\n" + out);
		}

		void exits() throws Exception {
			assertTrue(process.waitFor(10, TimeUnit.SECONDS), out::toString);
			assertEquals(0, process.exitValue());
		}
	}

	private String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	@Test
	void simpleTransactionCommits() throws Exception {
		new Console(SimpleTransactionDemo.class, dir).type("\nw\nt\n1\na\nb\n4\nc\nd\n")
				.await("Add rename action").type("7\n").await("Successful commit").type("\n").exits();
		assertEquals("A", read("b"));
		assertEquals("C", read("d"));
		assertFalse(Files.exists(dir.resolve("c")));
	}

	@Test
	void txfsDemoRollsBackACheckpointAndStartsOver() throws Exception {
		Console c = new Console(TxfsDemo.class, dir).type("1\nw\nt\n3\na\n6\n").await("Checkpoint done");
		assertFalse(Files.exists(dir.resolve("a")));
		c.type("\n9\n").await("Successful rollback").type("\n").await("(3) - Begin auto-recover transaction");
		assertEquals("A", read("a"));
		c.type("0\n").exits();
	}

	@Test
	void suspendedTransactionRecoversOnceTheSourceExists() throws Exception {
		Console c = new Console(SuspendTransactionDemo.class, dir).type("\nw\nt\n1\na\nb\n2\nmissing\nm\n7\n")
				.await("Exception while committing").await("(8) - recover");
		assertEquals("A", read("b"));
		Files.writeString(dir.resolve("missing"), "M");
		c.type("8\n").await("Successful recover").type("\n").exits();
		assertEquals("M", read("m"));
	}

	@Test
	void autoRecoveryCommitsOrFallsBackToRollback() throws Exception {
		Console c = new Console(AutoRecoverTransactionDemo.class, dir).type("\nw\nt\n100\n100\n1\nmissing\nm\n7\n")
				.await("Waiting for auto-recovery");
		Files.writeString(dir.resolve("missing"), "M");
		c.await("Change transaction state to COMMITED").exits();
		assertEquals("M", read("m"));

		c = new Console(AutoRecoverTransactionDemo.class, dir).type("\nw\nt\n50\n2\n1\na\nb\n1\nnothing\nn\n7\n")
				.await("Change transaction state to ONLY_ROLLBACK").await("(9) - rollback");
		assertEquals("A", read("b"));
		c.type("9\n").await("Change transaction state to ROLLED_BACK").exits();
		assertFalse(Files.exists(dir.resolve("b")));
	}

	@Test
	void createFileDemoWritesThroughCheckpointAndCommit() throws Exception {
		Console c = new Console(CreateFileDemo.class, dir).type("\nw\nt\n1\nnew\n2\nhello\n").await("Data has been written");
		assertFalse(Files.exists(dir.resolve("new")));
		c.type("6\n").await("Checkpoint done");
		assertEquals("hello", read("new"));
		c.type("\n2\n world\n7\n").await("Successful commit").type("\n").exits();
		assertEquals("hello world", read("new"));
	}

	@Test
	void openFileDemoReadsSeeksAndOverwrites() throws Exception {
		Files.writeString(dir.resolve("o"), "line1\nline2\n");
		Console c = new Console(OpenFileDemo.class, dir).type("\nw\nt\n1\no\n2\n").await("Read data:").await("line1");
		c.type("4\n3\nXX\n").await("Data has been written");
		assertEquals("line1\nline2\n", read("o"));
		c.type("7\n").await("Successful commit").type("\n").exits();
		assertEquals("XXne1\nline2\n", read("o"));
	}
}
