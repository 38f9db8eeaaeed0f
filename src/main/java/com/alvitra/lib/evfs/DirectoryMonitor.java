package com.alvitra.lib.evfs;

import com.alvitra.Trace;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sef.service.ServiceContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches one directory of the local file system. Each {@link #run()} takes a snapshot of the
 * directory (of the whole tree when recursive) and reports what changed since the previous one:
 * CREATED and MODIFIED (modification time or size) in sort order, then DELETED. The first scan
 * is the baseline, reported as CREATED only when existing files count as created.
 * <p>
 * With a service context the changes are raised as FileEvents "event.file.StateChange" (or, when
 * snapshots are sent, each scan raises one DataEvent whose data is the list of paths); without
 * one they are printed on the console. A monitor starts suspended and scans only once started.
 */
public class DirectoryMonitor implements Runnable {

	/** Event id of the file change events. */
	static final String STATE_CHANGE_EVENT_ID = "event.file.StateChange";

	/** What a snapshot keeps of an entry. */
	private static final class Entry {
		final File file;
		final long modified;
		final long size;
		final boolean directory;

		Entry(File file, BasicFileAttributes attributes) {
			this.file = file;
			this.modified = attributes.lastModifiedTime().toMillis();
			this.size = attributes.size();
			this.directory = attributes.isDirectory();
		}
	}

	private final String monitorName;
	private final File dir;
	private final boolean recursiveScan;
	private final FileSortStrategy sortStrategy;
	private final boolean existingAsCreated;
	private final ServiceContext ctx;

	private volatile boolean active;
	private boolean sendSnapshots;
	private String snapshotEventId = "event.snapshot";

	/** Entries of the last scan by path; null until the baseline is taken. Kept across a suspend. */
	private Map<String, Entry> snapshot;

	public DirectoryMonitor(String monitorName, String dir, boolean recursiveScan, FileSortStrategy sortStrategy,
			boolean existingAsCreated, ServiceContext ctx) {
		this.monitorName = monitorName;
		this.dir = new File(dir);
		this.recursiveScan = recursiveScan;
		this.sortStrategy = sortStrategy;
		this.existingAsCreated = existingAsCreated;
		this.ctx = ctx;
	}

	public String getMonitorName() {
		return monitorName;
	}

	/** Scans from the next run on. */
	public void start() {
		active = true;
	}

	/** Runs do nothing until the next start; the snapshot is kept, so the changes made meanwhile come then. */
	public void suspend() {
		active = false;
	}

	public void setSendSnapshots(boolean sendSnapshots) {
		this.sendSnapshots = sendSnapshots;
	}

	public void setSnapshotEventId(String snapshotEventId) {
		this.snapshotEventId = snapshotEventId;
	}

	/** One scan. Never throws: a throw would cancel the run's schedule. */
	public synchronized void run() {
		if (!active) {
			return;
		}
		try {
			scan();
		} catch (Throwable t) {
			Trace.logError(this, "Monitor '" + monitorName + "' failed to scan '" + dir + "': " + t);
		}
	}

	private void scan() throws Exception {
		if (!dir.isDirectory()) {
			Trace.logError(this, "Monitor '" + monitorName + "': directory '" + dir + "' does not exist.");
			return;
		}
		List<Entry> entries = new ArrayList<Entry>();
		list(dir.toPath(), entries);
		if (sortStrategy == FileSortStrategy.MODIFICATION_TIME) {
			entries.sort(Comparator.comparingLong(e -> e.modified));
		}
		Map<String, Entry> current = new LinkedHashMap<String, Entry>();
		for (Entry entry : entries) {
			current.put(entry.file.getPath(), entry);
		}
		Map<String, Entry> previous = snapshot;
		snapshot = current;

		if (sendSnapshots) {
			List<String> paths = new ArrayList<String>();
			for (Entry entry : entries) {
				paths.add(entry.file.getAbsolutePath());
			}
			DataEvent event = (DataEvent) EventDatagramFactory.getInstance().createEvent(snapshotEventId);
			event.setData(paths);
			ctx.raiseEvent(event, 0);
			return;
		}
		if (previous == null && !existingAsCreated) {
			return;
		}
		for (Entry entry : entries) {
			Entry old = previous == null ? null : previous.get(entry.file.getPath());
			if (old == null) {
				notify(entry.file, FileState.CREATED);
			} else if (!entry.directory && (old.modified != entry.modified || old.size != entry.size)) {
				// a directory's own time changes with its content, which is reported by entry
				notify(entry.file, FileState.MODIFIED);
			}
		}
		if (previous != null) {
			for (Entry old : previous.values()) {
				if (!current.containsKey(old.file.getPath())) {
					notify(old.file, FileState.DELETED);
				}
			}
		}
	}

	/** Adds the children of the directory, and theirs when recursive, in listing order. */
	private void list(Path directory, List<Entry> entries) throws IOException {
		try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
			for (Path child : children) {
				BasicFileAttributes attributes;
				try {
					attributes = Files.readAttributes(child, BasicFileAttributes.class);
				} catch (NoSuchFileException gone) {
					continue;
				}
				entries.add(new Entry(child.toFile(), attributes));
				if (recursiveScan && attributes.isDirectory()) {
					list(child, entries);
				}
			}
		}
	}

	/** Reports one change; a failure is logged and the other changes of the scan still go out. */
	private void notify(File file, FileState state) {
		if (ctx == null) {
			System.out.println(new SimpleDateFormat("HH:mm:ss.S").format(new Date()) + " " + monitorName + " "
					+ state + " " + file.getPath());
			return;
		}
		try {
			FileEvent event = (FileEvent) EventDatagramFactory.getInstance().createEvent(STATE_CHANGE_EVENT_ID);
			event.init(file, state);
			ctx.raiseEvent(event, 0);
		} catch (Exception e) {
			Trace.logError(this, "Monitor '" + monitorName + "' failed to send " + state + " of '" + file + "': " + e);
		}
	}
}
