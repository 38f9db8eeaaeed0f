package com.alvitra.lib.timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Makes FabricTimers. All of them run their tasks on one daemon thread of this manager.
 */
public final class FabricTimerManager {

	private static final FabricTimerManager INSTANCE = new FabricTimerManager();

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "FabricTimerManager");
		thread.setDaemon(true);
		return thread;
	});

	private FabricTimerManager() {
	}

	public static FabricTimerManager getInstance() {
		return INSTANCE;
	}

	/**
	 * A new timer, idle until start(), that runs the task period milliseconds after start() and
	 * then every period (mode 0, repeating) or once per start() (mode 1).
	 */
	public FabricTimer createTimer(String group, String name, AbstractFabricTimerTask task, long period, int mode) {
		if (period <= 0) {
			throw new IllegalArgumentException("Timer " + group + "/" + name + ": the period must be positive, not " + period + ".");
		}
		if (mode != 0 && mode != 1) {
			throw new IllegalArgumentException("Timer " + group + "/" + name + ": mode 0 (repeating) or 1 (once), not " + mode + ".");
		}
		return new FabricTimer(scheduler, group + "/" + name, task, period, mode == 0);
	}
}
