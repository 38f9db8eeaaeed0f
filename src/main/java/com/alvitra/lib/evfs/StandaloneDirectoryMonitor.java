package com.alvitra.lib.evfs;

/**
 * A {@link DirectoryMonitor} with its own loop: run() scans, then sleeps the delay, until
 * {@link #stop()}. Changes are printed on the console.
 */
public class StandaloneDirectoryMonitor implements Runnable {

	private final DirectoryMonitor monitor;
	private final long delay;
	private volatile boolean stopped;
	private volatile Thread runner;

	public StandaloneDirectoryMonitor(String monitorName, String dir, boolean recursiveScan,
			FileSortStrategy sortStrategy, long delay, boolean existingAsCreated) {
		this.monitor = new DirectoryMonitor(monitorName, dir, recursiveScan, sortStrategy, existingAsCreated, null);
		this.delay = delay;
	}

	public void run() {
		runner = Thread.currentThread();
		monitor.start();
		try {
			while (!stopped) {
				monitor.run();
				Thread.sleep(delay);
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/** Ends the loop, waking it from its sleep. */
	public void stop() {
		stopped = true;
		Thread thread = runner;
		if (thread != null) {
			thread.interrupt();
		}
	}
}
