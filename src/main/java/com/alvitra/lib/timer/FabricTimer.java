package com.alvitra.lib.timer;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.alvitra.Trace;

/**
 * A timer from FabricTimerManager: idle until start(), then it runs its task when its period
 * expires, once or (repeating) every period until stop().
 * <ul>
 * <li>start() arms it, the first expiry a full period from now; on an armed timer it restarts the period.</li>
 * <li>cancel() drops the current period: a one-shot timer waits for the next start(), a repeating
 * one begins a new period at once and goes on.</li>
 * <li>stop() disarms it whatever its mode; start() arms it again.</li>
 * <li>suspend() holds an armed timer, keeping what is left of its period; resume() goes on from there.</li>
 * <li>isDue() tells a task that waited for a lock of its own whether start(), cancel() or stop() has
 * overtaken its expiry meanwhile.</li>
 * </ul>
 */
public class FabricTimer {

	private final ScheduledExecutorService scheduler;
	private final String name;
	private final AbstractFabricTimerTask task;
	private final long period;
	private final boolean repeating;
	/** The armed expiry, or null. */
	private ScheduledFuture<?> pending;
	/** Counts the arming, so that an expiry of an earlier arming is dropped. */
	private long generation;
	/** While suspended, the milliseconds left of the period; otherwise -1. */
	private long remaining = -1;
	/** Whether the expiry whose task runs is still due; start(), cancel() and stop() overtake it. */
	private boolean due;

	FabricTimer(ScheduledExecutorService scheduler, String name, AbstractFabricTimerTask task, long period, boolean repeating) {
		this.scheduler = scheduler;
		this.name = name;
		this.task = task;
		this.period = period;
		this.repeating = repeating;
	}

	public synchronized void start() {
		due = false;
		remaining = -1;
		arm(period);
	}

	public synchronized void stop() {
		due = false;
		disarm();
		remaining = -1;
	}

	public synchronized void cancel() {
		due = false;
		if (repeating && remaining >= 0) {
			remaining = period;
		} else if (repeating && pending != null) {
			arm(period);
		} else {
			stop();
		}
	}

	public synchronized void suspend() {
		if (pending != null) {
			remaining = Math.max(0L, pending.getDelay(TimeUnit.MILLISECONDS));
			disarm();
		}
	}

	public synchronized void resume() {
		if (remaining >= 0) {
			long left = remaining;
			remaining = -1;
			arm(left);
		}
	}

	public synchronized boolean isDue() {
		return due;
	}

	private void arm(long delay) {
		disarm();
		final long armed = ++generation;
		Runnable expiry = () -> expire(armed);
		pending = repeating ? scheduler.scheduleAtFixedRate(expiry, delay, period, TimeUnit.MILLISECONDS)
				: scheduler.schedule(expiry, delay, TimeUnit.MILLISECONDS);
	}

	private void disarm() {
		if (pending != null) {
			pending.cancel(false);
			pending = null;
		}
	}

	/** Runs the task outside the lock, so that it may call this timer. */
	private void expire(long armed) {
		synchronized (this) {
			if (armed != generation || pending == null) {
				return;
			}
			if (!repeating) {
				pending = null;
			}
			due = true;
		}
		try {
			task.execute(this);
		} catch (Throwable error) {
			Trace.logError(this, "Timer " + name + ": the task failed: " + error);
		}
	}

	@Override
	public String toString() {
		return "FabricTimer[" + name + "]";
	}
}
