package com.alvitra.lib.txfs.mf.admin;

import com.alvitra.lib.txfs.FileTransaction;
import com.alvitra.lib.txfs.IsolationLevel;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates file transactions and keeps the live ones by guid; hands out per-path locks.
 * Each transaction keeps its backups, shadow files and journal in &lt;work directory&gt;/&lt;guid&gt;.
 */
public final class FileResourceManagerFactory {

	private static final Map<String, FileTransaction> TRANSACTIONS = new ConcurrentHashMap<>();

	/** Per absolute path: {readers, writer held (0/1), writers waiting}. Guarded by itself. */
	private static final Map<Path, int[]> LOCKS = new HashMap<>();

	private static volatile File workDirectory;

	private FileResourceManagerFactory() {
	}

	/**
	 * A lock taken by acquireResource. It belongs to no thread, so another thread may release it.
	 */
	public static class FileResource {
		private final Path path;
		private final IsolationLevel level;
		private boolean released;

		private FileResource(Path path, IsolationLevel level) {
			this.path = path;
			this.level = level;
		}
	}

	/**
	 * Sets the directory for the transactions created from now on, creating it if missing.
	 */
	public static void setWorkDirectory(String dir) throws IOException {
		File f = new File(dir);
		Files.createDirectories(f.toPath());
		workDirectory = f;
	}

	public static FileTransaction createTransaction(String name) throws IOException {
		return create(name, false, false, 0, 0);
	}

	public static FileTransaction createTransaction(String name, boolean suspendable) throws IOException {
		return create(name, suspendable, false, 0, 0);
	}

	/**
	 * An auto-recovering transaction: a failed step is retried every recoverTimeout ms, at most
	 * attempts times, before the transaction becomes ONLY_ROLLBACK.
	 */
	public static FileTransaction createTransaction(String name, long recoverTimeout, int attempts) throws IOException {
		return create(name, true, true, recoverTimeout, attempts);
	}

	/**
	 * The live transaction of that guid, or null once it is committed or rolled back.
	 */
	public static FileTransaction getTransaction(String guid) {
		return TRANSACTIONS.get(guid);
	}

	private static FileTransaction create(String name, boolean suspendable, boolean autoRecovery, long timeout, int attempts) throws IOException {
		File base = workDirectory != null ? workDirectory : new File(System.getProperty("EVFSDaemon.txlog.dir", "txlog"));
		String guid = UUID.randomUUID().toString();
		Path dir = Files.createDirectories(base.toPath().resolve(guid).toAbsolutePath());
		FileTransaction tx = new FileTransaction(guid, name, dir, suspendable, autoRecovery, timeout, attempts, () -> TRANSACTIONS.remove(guid));
		TRANSACTIONS.put(guid, tx);
		return tx;
	}

	/**
	 * Locks a path. READ_ONLY is shared and waits while a transaction holds or waits for the path;
	 * READ_WRITE is exclusive and waits for the readers to release.
	 */
	public static FileResource acquireResource(File file, IsolationLevel level) throws IOException {
		Path path = file.toPath().toAbsolutePath().normalize();
		synchronized (LOCKS) {
			int[] lock = LOCKS.computeIfAbsent(path, p -> new int[3]);
			try {
				if (level == IsolationLevel.READ_ONLY) {
					// A waiting reader is not counted, so the entry may be dropped meanwhile: look it up again.
					while (lock[1] > 0 || lock[2] > 0) {
						LOCKS.wait();
						lock = LOCKS.computeIfAbsent(path, p -> new int[3]);
					}
					lock[0]++;
				} else {
					lock[2]++;
					try {
						while (lock[0] > 0 || lock[1] > 0)
							LOCKS.wait();
					} finally {
						lock[2]--;
					}
					lock[1] = 1;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				free(path, lock);
				throw new InterruptedIOException("Interrupted while waiting for " + path);
			}
			return new FileResource(path, level);
		}
	}

	public static void releaseResource(FileResource resource) {
		synchronized (LOCKS) {
			if (resource.released)
				return;
			resource.released = true;
			int[] lock = LOCKS.get(resource.path);
			if (resource.level == IsolationLevel.READ_ONLY)
				lock[0]--;
			else
				lock[1] = 0;
			free(resource.path, lock);
		}
	}

	/** Called holding LOCKS: wakes the waiters and drops an unused entry. */
	private static void free(Path path, int[] lock) {
		if (lock[0] == 0 && lock[1] == 0 && lock[2] == 0)
			LOCKS.remove(path);
		LOCKS.notifyAll();
	}
}
