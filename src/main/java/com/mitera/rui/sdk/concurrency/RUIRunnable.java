package com.mitera.rui.sdk.concurrency;

import com.mitera.rui.sdk.util.RUIException;

/**
 * The work an RUIThread runs once per period.
 */
public interface RUIRunnable {
	/**
	 * A thrown exception is logged, and the thread keeps to its schedule.
	 */
	void run() throws RUIException;
}
