/*
 * Drives one runnable from a daemon thread of its own. The loop and the control methods share the
 * stopped and woken flags under this object's monitor. stop() and wake() each set a flag and
 * notify, and run() clears woken just before each run. waitForNextRun() then waits on the same
 * monitor until the dwell runs out or a flag is set. Nothing runs until start() is called once,
 * and join() then waits for the loop to end.
 */
package com.mitera.rui.sdk.concurrency;

import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.RUIException;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Runs a runnable on its own daemon thread: once at start, then once every dwell period, or early
 * on wake(), for at most maxRuns runs when a maximum is given, until stop().
 */
public class RUIThread implements Runnable {

	// ===================================================================================
	// Members
	// ===================================================================================
	private static final Logger logger = DebugLog.getLogger(RUIThread.class, Level.ALL);
	private final RUIRunnable runnable;
	private final Thread thread;
	private final long dwellMillis;
	private final int maxRuns;
	private boolean stopped;
	private boolean woken;

	// ===================================================================================
	public RUIThread(RUIRunnable runnable, String name, TimeSpecVO dwell) {
		this(runnable, name, dwell, 0);
	}

	/**
	 * A maxRuns of 0 means no limit.
	 */
	public RUIThread(RUIRunnable runnable, String name, TimeSpecVO dwell, int maxRuns) {
		this.runnable = runnable;
		// The dwell goes through TimeUtil.fullAsMicro and is divided by 1000 for wait(), dropping
		// any remainder below one millisecond.
		this.dwellMillis = TimeUtil.fullAsMicro(dwell) / 1000;
		this.maxRuns = maxRuns;
		thread = new Thread(this, name);
		// As a daemon the thread does not keep the JVM alive when stop() is never called.
		thread.setDaemon(true);
	}

	// ===================================================================================
	public void start() {
		thread.start();
	}

	// ===================================================================================
	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	// ===================================================================================
	public synchronized void wake() {
		woken = true;
		notifyAll();
	}

	// ===================================================================================
	public void join() throws ConcurrencyException {
		try {
			// A thread joining itself would wait forever, so a call from the worker returns at
			// once.
			if (thread != Thread.currentThread()) thread.join();
		} catch (InterruptedException ex) {
			throw new ConcurrencyException("Interrupted joining thread " + thread.getName(), ex);
		}
	}

	// ===================================================================================
	@Override
	public void run() {
		int runs = 0;
		while (true) {
			synchronized (this) {
				if (stopped) return;
				// Clearing the flag here means a wake() made during the run below is kept and cuts
				// the next wait short.
				woken = false;
			}
			try {
				runnable.run();
			} catch (RUIException | RuntimeException ex) {
				// A failing run is logged and the loop goes on; an Error is not caught and ends
				// the thread.
				logger.error("Exception swallowed in thread {}: ", thread.getName(), ex);
			}
			runs++;
			// With a maxRuns of 3, the third run returns without waiting.
			if ((maxRuns != 0 && runs >= maxRuns) || !waitForNextRun()) return;
		}
	}

	// ===================================================================================
	private synchronized boolean waitForNextRun() {
		long end = System.currentTimeMillis() + dwellMillis;
		try {
			// The time left is recomputed after every wake-up, so a notify with neither flag set
			// goes back to waiting. The left > 0 test also keeps wait(0), which waits without
			// limit, from running when the dwell is zero.
			for (long left = dwellMillis; !stopped && !woken && left > 0; left = end - System.currentTimeMillis()) {
				wait(left);
			}
		} catch (InterruptedException ex) {
			// An interrupt ends the loop.
			return false;
		}
		return !stopped;
	}
}
