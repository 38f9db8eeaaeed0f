/*
 * Covers file transactions from FileResourceManagerFactory. Copy, move, delete and rename steps
 * change nothing until commit or checkpoint, and rollback undoes a checkpoint. A failed commit
 * leaves a state that depends on how the transaction was created, and a reader's lock holds back a
 * commit. Before each test, files a, c, d and e with contents "A", "C", "D" and "E" are written
 * into a fresh temp folder, and the work directory is set to "w" inside it.
 */
package com.alvitra.lib.txfs;

import static org.junit.jupiter.api.Assertions.*;

import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory;
import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory.FileResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTransactionTest {

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		// Set before any transaction is created. After a commit the test expects this directory to
		// be empty.
		FileResourceManagerFactory.setWorkDirectory(dir.resolve("w").toString());
		for (String f : new String[] { "a", "c", "d", "e" })
			Files.writeString(dir.resolve(f), f.toUpperCase());
	}

	private String f(String name) {
		return dir.resolve(name).toString();
	}

	/**
	 * Returns whatever state the listener receives during setListener, or ACTIVE if the listener
	 * is not called during that call.
	 */
	private static TransactionState stateOf(FileTransaction tx) {
		AtomicReference<TransactionState> s = new AtomicReference<>(TransactionState.ACTIVE);
		tx.setListener(s::set);
		return s.get();
	}

	@Test
	void nothingChangesBeforeCommit() throws Exception {
		FileTransaction tx = FileResourceManagerFactory.createTransaction("t");
		tx.copy(f("a"), f("b"));
		tx.moveFile(f("c"), f("m"));
		tx.delete(f("d"));
		tx.rename(f("e"), "r");
		// Before commit every source still exists and no target does.
		assertTrue(Files.exists(dir.resolve("c")) && Files.exists(dir.resolve("d")) && Files.exists(dir.resolve("e")));
		assertFalse(Files.exists(dir.resolve("b")) || Files.exists(dir.resolve("m")) || Files.exists(dir.resolve("r")));
		tx.commit();
		assertEquals(TransactionState.COMMITED, tx.getResult());
		assertEquals("A", Files.readString(dir.resolve("b")));
		assertEquals("C", Files.readString(dir.resolve("m")));
		assertEquals("E", Files.readString(dir.resolve("r")));
		assertFalse(Files.exists(dir.resolve("c")) || Files.exists(dir.resolve("d")) || Files.exists(dir.resolve("e")));
		// After commit, the transaction can no longer be looked up by its id, and it has left
		// nothing in the work directory.
		assertNull(FileResourceManagerFactory.getTransaction(tx.getGuid()));
		assertEquals(0, dir.resolve("w").toFile().list().length);
	}

	@Test
	void rollbackAfterCheckpointRestoresFiles() throws Exception {
		// b already holds "old", so the copy overwrites it and rollback has to bring "old" back.
		Files.writeString(dir.resolve("b"), "old");
		FileTransaction tx = FileResourceManagerFactory.createTransaction("t");
		tx.copy(f("a"), f("b"));
		tx.delete(f("d"));
		tx.create(f("n"), false).write("new".getBytes());
		// A checkpoint applies the steps to disk, as the next asserts show, yet rollback can still
		// undo them.
		tx.checkpoint();
		assertEquals(TransactionState.CHECKPOINTED, tx.getResult());
		assertEquals("A", Files.readString(dir.resolve("b")));
		assertEquals("new", Files.readString(dir.resolve("n")));
		assertFalse(Files.exists(dir.resolve("d")));
		tx.rollback();
		assertEquals("old", Files.readString(dir.resolve("b")));
		assertEquals("D", Files.readString(dir.resolve("d")));
		assertFalse(Files.exists(dir.resolve("n")));
		assertEquals(TransactionState.ROLLED_BACK, stateOf(tx));
	}

	@Test
	void failedStepLeavesStateByKindAndRecoverRollsForward() throws Exception {
		// Three kinds of transaction: plain, created with the flag true, and created with two
		// numbers.
		FileTransaction simple = FileResourceManagerFactory.createTransaction("s");
		FileTransaction suspendable = FileResourceManagerFactory.createTransaction("p", true);
		FileTransaction auto = FileResourceManagerFactory.createTransaction("r", 10, 0);
		for (FileTransaction tx : new FileTransaction[] { simple, suspendable, auto }) {
			tx.copy(f("a"), f("x"));
			// The source of this step is absent, so commit fails. The first copy is already
			// applied, as the "A" in x shows.
			tx.copy(f("missing"), f("y"));
			tx.commit();
			ExecutionException e = assertThrows(ExecutionException.class, tx::getResult);
			assertNotNull(e.getCause());
			assertEquals("A", Files.readString(dir.resolve("x")));
		}
		assertEquals(TransactionState.ONLY_ROLLBACK, stateOf(simple));
		assertEquals(TransactionState.SUSPENDED, stateOf(suspendable));
		assertEquals(TransactionState.ONLY_ROLLBACK, stateOf(auto));
		// The plain one refuses recover outright. The one created with true fails with IOException
		// while the source is still missing, stays SUSPENDED, and rolls forward once the source
		// exists.
		assertThrows(IllegalStateException.class, simple::recover);
		assertThrows(java.io.IOException.class, suspendable::recover);
		assertEquals(TransactionState.SUSPENDED, stateOf(suspendable));
		Files.writeString(dir.resolve("missing"), "M");
		suspendable.recover();
		assertEquals(TransactionState.COMMITED, stateOf(suspendable));
		assertEquals("M", Files.readString(dir.resolve("y")));
	}

	@Test
	void autoRecoveryCommitsWhenTheSourceAppears() throws Exception {
		FileTransaction tx = FileResourceManagerFactory.createTransaction("r", 50, 100);
		tx.copy(f("missing"), f("y"));
		tx.commit();
		assertThrows(ExecutionException.class, tx::getResult);
		CompletableFuture<TransactionState> done = new CompletableFuture<>();
		// The listener is added after the failure and ignores every state but COMMITED, so only a
		// later successful retry completes the future.
		tx.setListener(s -> {
			if (s == TransactionState.COMMITED)
				done.complete(s);
		});
		Files.writeString(dir.resolve("missing"), "M");
		// Bounded wait, so a retry that never happens fails the test instead of hanging it.
		done.get(5, TimeUnit.SECONDS);
		assertEquals("M", Files.readString(dir.resolve("y")));
	}

	@Test
	void readLockWaitsForCommittingTransaction() throws Exception {
		// A read-only resource on b is held before the transaction that writes b.
		FileResource first = FileResourceManagerFactory.acquireResource(dir.resolve("b").toFile(), IsolationLevel.READ_ONLY);
		FileTransaction tx = FileResourceManagerFactory.createTransaction("t");
		tx.copy(f("a"), f("b"));
		tx.commit();
		// After 200 ms, the commit has still not finished because the reader holds b.
		Thread.sleep(200);
		assertFalse(tx.isDone(), "commit waits for the reader");
		CompletableFuture<String> second = CompletableFuture.supplyAsync(() -> {
			try {
				FileResource r = FileResourceManagerFactory.acquireResource(dir.resolve("b").toFile(), IsolationLevel.READ_ONLY);
				FileResourceManagerFactory.releaseResource(r);
				return Files.readString(dir.resolve("b"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A second reader also blocks, so it waits behind the pending commit instead of sharing
		// access with the first reader.
		assertThrows(TimeoutException.class, () -> second.get(200, TimeUnit.MILLISECONDS));
		FileResourceManagerFactory.releaseResource(first);
		// Once the first reader is released, the commit runs and the second reader then sees the
		// copied "A".
		assertEquals("A", second.get(5, TimeUnit.SECONDS));
		assertEquals(TransactionState.COMMITED, tx.getResult());
	}
}
