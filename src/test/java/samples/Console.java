/*
 * Starts a class's main method in a child JVM with this java.home and the single classpath
 * location the class was loaded from, in the given working directory, with stderr merged into
 * stdout. A daemon thread copies the child's output into a shared buffer. type writes to the
 * child's stdin, and await scans the buffer for text after the previous match. exits requires the
 * child to end within ten seconds with code 0.
 */
package samples;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** A running program: its console output so far, and a keyboard. */
public final class Console {
	private final Process process;
	/**
	 * StringBuffer is synchronized, because the pump thread appends while the test thread reads.
	 */
	private final StringBuffer out = new StringBuffer();
	/**
	 * The end of the last awaited match; await searches only after it, so text that repeats must
	 * be awaited once per occurrence, in order.
	 */
	private int seen;

	public Console(Class<?> main, Path cwd) throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		String classes = Path.of(main.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		process = new ProcessBuilder(java, "-cp", classes, main.getName()).directory(cwd.toFile())
				.redirectErrorStream(true).start();
		Thread pump = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				// Each byte becomes one char, so non-ASCII output shows up byte by byte; awaited
				// text should be ASCII.
				for (int b; (b = in.read()) >= 0;)
					out.append((char) b);
			} catch (Exception e) {
				// the program ended
			}
		});
		pump.setDaemon(true);
		pump.start();
	}

	public Console type(String keys) throws Exception {
		OutputStream in = process.getOutputStream();
		in.write(keys.getBytes(StandardCharsets.UTF_8));
		in.flush();
		return this;
	}

	/** Closes the keyboard: the program reads the end of its input. */
	public Console end() throws Exception {
		process.getOutputStream().close();
		return this;
	}

	/** Waits until the text shows up after what was already awaited. */
	public Console await(String text) throws Exception {
		// Polls every 20 ms for up to 10 seconds. On timeout it kills the child and fails with the
		// output so far.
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

	public void exits() throws Exception {
		// waitFor returns false on timeout; the supplier builds the output message only if the
		// assertion fails.
		assertTrue(process.waitFor(10, TimeUnit.SECONDS), out::toString);
		assertEquals(0, process.exitValue());
	}

	public String output() {
		return out.toString();
	}
}
