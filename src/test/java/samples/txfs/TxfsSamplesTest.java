/*
 * Drives the transactional file system demos through their menus in child JVMs and checks the
 * working directory between steps. The tests cover commit, rollback to a checkpoint, end of input
 * at various prompts, recovery after a failed commit, automatic recovery, and file creation and
 * overwriting.
 */
package samples.txfs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import samples.Console;

/**
 * Each program runs in its own JVM, as a user starts it, in a temporary working directory, so its
 * System.exit ends only that JVM; input is typed step by step and the files checked in between.
 */
class TxfsSamplesTest {

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		// Every test starts with a holding A and c holding C.
		Files.writeString(dir.resolve("a"), "A");
		Files.writeString(dir.resolve("c"), "C");
	}

	private String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	@Test
	void simpleTransactionCommits() throws Exception {
		// After commit b holds a's content, d holds c's, and c no longer exists.
		new Console(SimpleTransactionDemo.class, dir).type("\nw\nt\n1\na\nb\n4\nc\nd\n")
				.await("Add rename action").type("7\n").await("Successful commit").type("\n").exits();
		assertEquals("A", read("b"));
		assertEquals("C", read("d"));
		assertFalse(Files.exists(dir.resolve("c")));
	}

	@Test
	void txfsDemoRollsBackACheckpointAndStartsOver() throws Exception {
		Console c = new Console(TxfsDemo.class, dir).type("1\nw\nt\n3\na\n6\n").await("Checkpoint done");
		// After the checkpoint a is already gone, before the transaction ends.
		assertFalse(Files.exists(dir.resolve("a")));
		// Rolling back restores a, and the demo returns to its first menu.
		c.type("\n9\n").await("Successful rollback").type("\n").await("(3) - Begin auto-recover transaction");
		assertEquals("A", read("a"));
		c.type("0\n").exits();
	}

	@Test
	void theEndOfInputEndsTheDemoAtAPromptOrAMenu() throws Exception {
		// Each run stops at a different prompt; end of input must still give exit code 0.
		new Console(TxfsDemo.class, dir).type("1\n").end().exits();
		new Console(TxfsDemo.class, dir).type("1\nw\nt\n").end().exits();
		new Console(SimpleTransactionDemo.class, dir).type("\nw\n").end().exits();
		new Console(SimpleTransactionDemo.class, dir).type("\nw\nt\n").end().exits();
	}

	@Test
	void suspendedTransactionRecoversOnceTheSourceExists() throws Exception {
		// The commit succeeds for a and then fails on the absent source missing, and the recover
		// option is offered.
		Console c = new Console(SuspendTransactionDemo.class, dir).type("\nw\nt\n1\na\nb\n2\nmissing\nm\n7\n")
				.await("Exception while committing").await("(8) - recover");
		// The rename that came first is already done after the failed commit.
		assertEquals("A", read("b"));
		Files.writeString(dir.resolve("missing"), "M");
		// With missing now present, recover completes the remaining rename.
		c.type("8\n").await("Successful recover").type("\n").exits();
		assertEquals("M", read("m"));
	}

	@Test
	void autoRecoveryCommitsOrFallsBackToRollback() throws Exception {
		// The commit fails on missing and the demo waits for auto-recovery.
		Console c = new Console(AutoRecoverTransactionDemo.class, dir).type("\nw\nt\n100\n100\n1\nmissing\nm\n7\n")
				.await("Waiting for auto-recovery");
		// Creating the source lets the next recovery attempt commit by itself.
		Files.writeString(dir.resolve("missing"), "M");
		c.await("Change transaction state to COMMITED").exits();
		assertEquals("M", read("m"));

		// Here nothing is never created, so the transaction is marked ONLY_ROLLBACK while b still
		// exists.
		c = new Console(AutoRecoverTransactionDemo.class, dir).type("\nw\nt\n50\n2\n1\na\nb\n1\nnothing\nn\n7\n")
				.await("Change transaction state to ONLY_ROLLBACK").await("(9) - rollback");
		assertEquals("A", read("b"));
		// Rolling back removes b again.
		c.type("9\n").await("Change transaction state to ROLLED_BACK").exits();
		assertFalse(Files.exists(dir.resolve("b")));
	}

	@Test
	void createFileDemoWritesThroughCheckpointAndCommit() throws Exception {
		Console c = new Console(CreateFileDemo.class, dir).type("\nw\nt\n1\nnew\n2\nhello\n").await("Data has been written");
		// Written data stays out of the file until a checkpoint.
		assertFalse(Files.exists(dir.resolve("new")));
		c.type("6\n").await("Checkpoint done");
		// After the checkpoint the file holds what was written so far.
		assertEquals("hello", read("new"));
		// The second write appends, and the commit leaves both parts in the file.
		c.type("\n2\n world\n7\n").await("Successful commit").type("\n").exits();
		assertEquals("hello world", read("new"));
	}

	@Test
	void openFileDemoReadsSeeksAndOverwrites() throws Exception {
		Files.writeString(dir.resolve("o"), "line1\nline2\n");
		Console c = new Console(OpenFileDemo.class, dir).type("\nw\nt\n1\no\n2\n").await("Read data:").await("line1");
		c.type("4\n3\nXX\n").await("Data has been written");
		// The overwrite stays invisible until commit.
		assertEquals("line1\nline2\n", read("o"));
		c.type("7\n").await("Successful commit").type("\n").exits();
		// After commit XX has replaced the first two characters and the rest of the file is
		// unchanged.
		assertEquals("XXne1\nline2\n", read("o"));
	}
}
