package com.alvitra.lib.timer;

/**
 * The work a FabricTimer does when it expires. It runs on the timer manager's thread, which all
 * timers share, so it should return promptly.
 */
public abstract class AbstractFabricTimerTask {

	public abstract void execute(FabricTimer timer);
}
