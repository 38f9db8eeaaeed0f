package com.alvitra.lib.txfs;

import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory;
import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory.FileResource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A transaction over local files. Actions are queued and touch no real file until checkpoint()
 * or commit() applies them in order on a pool thread; each applied step keeps what it needs to
 * be undone (backups of overwritten targets, deleted files, shadows of created or opened files)
 * in the transaction's directory. A checkpoint keeps that undo data, a commit drops it.
 */
public class FileTransaction {

	private static final ExecutorService POOL = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5, TimeUnit.SECONDS,
			new SynchronousQueue<>());

	private enum Kind { COPY, MOVE, RENAME, DELETE, SHADOW }

	private final String guid;
	private final String name;
	private final Path dir;
	private final boolean suspendable;
	private final boolean autoRecovery;
	private final long recoverTimeout;
	private final int attempts;
	private final Runnable unregister;

	private final List<Step> pending = new ArrayList<>();
	private final List<Step> applied = new ArrayList<>();
	private final List<Step> shadows = new ArrayList<>();
	private volatile TransactionState state = TransactionState.ACTIVE;
	private FileTransactionStateAdvisoryListener listener;
	private CompletableFuture<TransactionState> result;
	/** Set while steps are applied or undone, by whichever thread does it; guarded by this. */
	private boolean running;
	private boolean committing;
	private int seq;

	/**
	 * Made by FileResourceManagerFactory; dir exists, unregister drops the transaction from the
	 * factory once it is committed or rolled back.
	 */
	public FileTransaction(String guid, String name, Path dir, boolean suspendable, boolean autoRecovery,
			long recoverTimeout, int attempts, Runnable unregister) {
		this.guid = guid;
		this.name = name;
		this.dir = dir;
		this.suspendable = suspendable;
		this.autoRecovery = autoRecovery;
		this.recoverTimeout = recoverTimeout;
		this.attempts = attempts;
		this.unregister = unregister;
	}

	public String getGuid() {
		return guid;
	}

	public boolean isSuspendable() {
		return suspendable;
	}

	public boolean isAutoRecovery() {
		return autoRecovery;
	}

	/** Queues a copy; an existing target is backed up when the copy is applied. */
	public void copy(String from, String to) throws IOException {
		add(new Step(Kind.COPY, path(from), path(to)));
	}

	public void moveFile(String from, String to) throws IOException {
		add(new Step(Kind.MOVE, path(from), path(to)));
	}

	/** Queues an atomic rename; a bare target name stays in the source's directory. */
	public void rename(String from, String to) throws IOException {
		Path source = path(from);
		Path target = Paths.get(to).getParent() == null ? source.resolveSibling(to) : path(to);
		add(new Step(Kind.RENAME, source, target));
	}

	/** Queues a delete: the file is moved into the transaction's directory and purged at commit. */
	public void delete(String path) throws IOException {
		add(new Step(Kind.DELETE, path(path), null));
	}

	/**
	 * Returns a handle on a new, empty shadow of the file. Each checkpoint copies what was written
	 * so far to the file; commit copies it and closes the handle.
	 */
	public RandomAccessFile create(String path, boolean overwrite) throws IOException {
		Path target = path(path);
		if (!overwrite && Files.exists(target))
			throw new FileAlreadyExistsException(target.toString());
		return shadow(target, overwrite, false);
	}

	/**
	 * Returns a handle on a shadow copy of an existing file; the file changes only at checkpoint
	 * or commit.
	 */
	public RandomAccessFile open(String path) throws IOException {
		Path target = path(path);
		if (!Files.isRegularFile(target))
			throw new FileNotFoundException(target + " (No such file)");
		return shadow(target, true, true);
	}

	/** Applies the queued steps in the background; see isDone() and getResult(). */
	public void checkpoint() {
		start(false);
	}

	/** Applies the queued steps in the background and ends the transaction; see isDone() and getResult(). */
	public void commit() {
		start(true);
	}

	/** Whether the last checkpoint or commit has finished, successfully or not. */
	public synchronized boolean isDone() {
		return result == null || result.isDone();
	}

	/**
	 * Waits for the last checkpoint or commit: CHECKPOINTED or COMMITED, or an ExecutionException
	 * whose cause is the failure.
	 */
	public TransactionState getResult() throws InterruptedException, ExecutionException {
		CompletableFuture<TransactionState> r;
		synchronized (this) {
			r = result;
		}
		return r == null ? state : r.get();
	}

	/**
	 * Undoes the applied steps in reverse order and drops the queued ones. If an undo fails the
	 * transaction is ONLY_ROLLBACK and rollback can be tried again.
	 */
	public void rollback() throws IOException {
		synchronized (this) {
			try {
				while (running)
					wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Interrupted while waiting for transaction '" + name + "'");
			}
			if (state == TransactionState.COMMITED || state == TransactionState.ROLLED_BACK)
				throw new IllegalStateException("Transaction '" + name + "' is " + state);
			running = true;
			pending.clear();
		}
		try {
			List<FileResource> locks = lock(applied);
			try {
				for (int i = applied.size() - 1; i >= 0; i--) {
					applied.get(i).undo();
					journal("undone " + applied.remove(i));
				}
			} finally {
				locks.forEach(FileResourceManagerFactory::releaseResource);
			}
			end();
		} catch (IOException | RuntimeException e) {
			finish(TransactionState.ONLY_ROLLBACK);
			throw e;
		}
		finish(TransactionState.ROLLED_BACK);
	}

	/**
	 * Rolls a SUSPENDED transaction forward from the step that failed, e.g. once a missing source
	 * exists. It stays SUSPENDED if a step fails again.
	 */
	public void recover() throws IOException {
		synchronized (this) {
			if (!suspendable)
				throw new IllegalStateException("Transaction '" + name + "' is not suspendable");
			if (running || state != TransactionState.SUSPENDED)
				throw new IllegalStateException("Transaction '" + name + "' is " + (running ? "busy" : state));
			running = true;
		}
		roll(TransactionState.SUSPENDED, null);
	}

	/**
	 * Sets the listener. A state already reached (other than ACTIVE or RECOVERING) is told at once,
	 * so a listener set after a failure still hears of it.
	 */
	public void setListener(FileTransactionStateAdvisoryListener l) {
		TransactionState s;
		synchronized (this) {
			listener = l;
			s = state;
		}
		if (l != null && s != TransactionState.ACTIVE && s != TransactionState.RECOVERING)
			l.onStateChange(s);
	}

	private synchronized int next() {
		return ++seq;
	}

	private static Path path(String p) {
		return Paths.get(p).toAbsolutePath().normalize();
	}

	private synchronized void add(Step step) {
		if (running || !(state == TransactionState.ACTIVE || state == TransactionState.CHECKPOINTED
				|| state == TransactionState.SUSPENDED))
			throw new IllegalStateException("Transaction '" + name + "' is " + (running ? "busy" : state));
		pending.add(step);
	}

	private RandomAccessFile shadow(Path target, boolean overwrite, boolean copy) throws IOException {
		Path file = dir.resolve("shadow-" + next());
		if (copy)
			Files.copy(target, file);
		RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw");
		Step step = new Step(Kind.SHADOW, file, target);
		step.raf = raf;
		step.overwrite = overwrite;
		try {
			add(step);
		} catch (IllegalStateException e) {
			raf.close();
			throw e;
		}
		synchronized (this) {
			shadows.add(step);
		}
		return raf;
	}

	private void start(boolean commit) {
		CompletableFuture<TransactionState> f = new CompletableFuture<>();
		synchronized (this) {
			result = f;
			if (running || !(state == TransactionState.ACTIVE || state == TransactionState.CHECKPOINTED
					|| state == TransactionState.SUSPENDED)) {
				f.completeExceptionally(new IllegalStateException("Transaction '" + name + "' is " + (running ? "busy" : state)));
				return;
			}
			running = true;
			committing = commit;
		}
		TransactionState onFailure = !suspendable ? TransactionState.ONLY_ROLLBACK
				: !autoRecovery ? TransactionState.SUSPENDED
				: attempts > 0 ? TransactionState.RECOVERING : TransactionState.ONLY_ROLLBACK;
		POOL.execute(() -> {
			try {
				roll(onFailure, f);
			} catch (IOException e) {
				if (onFailure == TransactionState.RECOVERING)
					autoRecover();
			}
		});
	}

	/** Retries the roll-forward every recoverTimeout ms while the transaction stays RECOVERING. */
	private void autoRecover() {
		for (int i = 1; i <= attempts; i++) {
			try {
				Thread.sleep(recoverTimeout);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (running || state != TransactionState.RECOVERING)
					return;
				running = true;
			}
			try {
				roll(i < attempts ? TransactionState.RECOVERING : TransactionState.ONLY_ROLLBACK, null);
				return;
			} catch (IOException e) {
				// the next attempt follows
			}
		}
	}

	/**
	 * Applies the queued steps (running is set by the caller) and moves to CHECKPOINTED or
	 * COMMITED, or to onFailure and throws the failure. f, if given, gets the outcome.
	 */
	private void roll(TransactionState onFailure, CompletableFuture<TransactionState> f) throws IOException {
		IOException failure = null;
		try {
			List<Step> steps = new ArrayList<>(shadows);
			steps.addAll(pending);
			List<FileResource> locks = lock(steps);
			try {
				for (Step s : applied)
					if (s.kind == Kind.SHADOW)
						s.apply();
				while (!pending.isEmpty()) {
					Step s = pending.get(0);
					try {
						s.apply();
					} catch (IOException e) {
						throw new IOException(s + " failed: " + e, e);
					}
					applied.add(pending.remove(0));
					journal("applied " + s);
				}
			} finally {
				locks.forEach(FileResourceManagerFactory::releaseResource);
			}
			if (committing)
				end();
		} catch (IOException e) {
			failure = e;
		} catch (RuntimeException e) {
			failure = new IOException(e.toString(), e);
		}
		TransactionState s = failure == null ? (committing ? TransactionState.COMMITED : TransactionState.CHECKPOINTED) : onFailure;
		if (f != null) {
			// The state is set before the caller learns the outcome, so a listener it sets then is told of it.
			FileTransactionStateAdvisoryListener l = change(s);
			if (failure == null)
				f.complete(s);
			else
				f.completeExceptionally(failure);
			if (l != null)
				l.onStateChange(s);
		} else
			finish(s);
		if (failure != null)
			throw failure;
	}

	/** Clears running, sets the state and returns the listener to tell, if the state changed. */
	private FileTransactionStateAdvisoryListener change(TransactionState s) {
		synchronized (this) {
			boolean changed = state != s;
			state = s;
			running = false;
			notifyAll();
			journal("state " + s);
			return changed ? listener : null;
		}
	}

	private void finish(TransactionState s) {
		FileTransactionStateAdvisoryListener l = change(s);
		if (l != null)
			l.onStateChange(s);
	}

	/** Closes the shadows, purges the transaction's directory and unregisters it. */
	private void end() throws IOException {
		for (Step s : shadows)
			s.raf.close();
		if (Files.exists(dir))
			try (Stream<Path> files = Files.walk(dir)) {
				for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
					Files.delete(p);
			}
		unregister.run();
	}

	/** Takes READ_WRITE on every path the steps touch, in path order so transactions cannot deadlock. */
	private static List<FileResource> lock(List<Step> steps) throws IOException {
		TreeSet<Path> paths = new TreeSet<>();
		for (Step s : steps) {
			paths.add(s.from);
			if (s.to != null)
				paths.add(s.to);
		}
		List<FileResource> locks = new ArrayList<>();
		try {
			for (Path p : paths)
				locks.add(FileResourceManagerFactory.acquireResource(p.toFile(), IsolationLevel.READ_WRITE));
		} catch (IOException e) {
			locks.forEach(FileResourceManagerFactory::releaseResource);
			throw e;
		}
		return locks;
	}

	/** Appends a line to the journal while the transaction's directory exists. */
	private void journal(String line) {
		if (Files.isDirectory(dir)) {
			try {
				Files.write(dir.resolve("journal"), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				// the journal is informative only
			}
		}
	}

	private final class Step {
		final Kind kind;
		/** For SHADOW the shadow file, else the source. */
		final Path from;
		final Path to;
		RandomAccessFile raf;
		boolean overwrite;
		boolean published;
		/** The backup of an overwritten target, or where a deleted file went. */
		Path saved;

		Step(Kind kind, Path from, Path to) {
			this.kind = kind;
			this.from = from;
			this.to = to;
		}

		/** Either does the whole step or leaves the real files as they were. */
		void apply() throws IOException {
			switch (kind) {
			case COPY:
				backupTarget();
				Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
				break;
			case MOVE:
				backupTarget();
				Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
				break;
			case RENAME:
				backupTarget();
				Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
				break;
			case DELETE:
				if (!Files.exists(from))
					throw new FileNotFoundException(from + " (No such file)");
				saved = dir.resolve("deleted-" + next());
				Files.move(from, saved);
				break;
			case SHADOW:
				if (!published) {
					if (!overwrite && Files.exists(to))
						throw new FileAlreadyExistsException(to.toString());
					backupTarget();
				}
				Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
				published = true;
				break;
			}
		}

		void undo() throws IOException {
			if (kind == Kind.DELETE) {
				Files.move(saved, from);
				return;
			}
			if (kind == Kind.MOVE || kind == Kind.RENAME)
				Files.move(to, from);
			if (saved != null)
				Files.move(saved, to, StandardCopyOption.REPLACE_EXISTING);
			else if (kind != Kind.MOVE && kind != Kind.RENAME)
				Files.deleteIfExists(to);
		}

		private void backupTarget() throws IOException {
			saved = null;
			if (Files.exists(to)) {
				saved = dir.resolve("backup-" + next());
				Files.copy(to, saved, StandardCopyOption.REPLACE_EXISTING);
			}
		}

		@Override
		public String toString() {
			return kind.name().toLowerCase() + " " + (kind == Kind.SHADOW ? to : from) + (kind == Kind.DELETE || kind == Kind.SHADOW ? "" : " -> " + to);
		}
	}
}
