package com.alvitra.lib.evfs.mf.admin;

import com.alvitra.lib.evfs.DirectoryMonitor;
import com.alvitra.lib.evfs.FileSortStrategy;
import com.alvitra.lib.evfs.StandaloneDirectoryMonitor;

/**
 * Monitors for programs that run without a service: they print the changes on the console.
 */
public class DirectoryMonitorFactory {

	/** A started monitor; the caller schedules its runs. */
	public static DirectoryMonitor createDirectoryMonitor(String monitorName, String dir, boolean recursiveScan,
			FileSortStrategy sortStrategy, boolean existingAsCreated) {
		DirectoryMonitor monitor = new DirectoryMonitor(monitorName, dir, recursiveScan, sortStrategy,
				existingAsCreated, null);
		monitor.start();
		return monitor;
	}

	/** A monitor that scans every delay milliseconds once run on a thread of its own. */
	public static StandaloneDirectoryMonitor createStandaloneDirectoryMonitor(String monitorName, String dir,
			boolean recursiveScan, FileSortStrategy sortStrategy, long delay, boolean existingAsCreated) {
		return new StandaloneDirectoryMonitor(monitorName, dir, recursiveScan, sortStrategy, delay, existingAsCreated);
	}
}
