package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.RUIReachOutHandler;
import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.util.DebugLog;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Hands ReachOut messages to the application's handler, each on a thread of its own so a sync
 * never waits on the application; the next message is taken only once the handler has returned.
 */
public class ReachOutManager {

	// ===================================================================================
	// Members
	// ===================================================================================
	private static final Logger logger = DebugLog.getLogger(ReachOutManager.class, Level.ALL);
	private RUIReachOutHandler handler;
	private boolean delivering;

	// ===================================================================================
	public synchronized void setHandler(RUIReachOutHandler handler) {
		this.handler = handler;
	}

	public synchronized boolean isHandlerSet() {
		return handler != null;
	}

	public synchronized boolean isHandlerReadyForNext() {
		return !delivering;
	}

	public synchronized boolean allowReachOut() {
		return isHandlerSet() && isHandlerReadyForNext();
	}

	// ===================================================================================
	/**
	 * Throws when there is no handler or it is still busy with the previous message.
	 */
	public synchronized void reachOut(String width, String height, int position, String message) throws ConcurrencyException {
		if (!allowReachOut()) {
			throw new ConcurrencyException("ReachOut handler not set or still busy.", null);
		}
		// The handler is read once under the lock, so a setHandler call during delivery does not
		// change which handler gets this message.
		RUIReachOutHandler target = handler;
		// Set before the thread starts, so a second reachOut while the handler is still running
		// throws instead of overlapping.
		delivering = true;
		Thread thread = new Thread(() -> {
			try {
				target.reachOut(width, height, position, message);
			} catch (RuntimeException ex) {
				logger.error("Exception swallowed from the ReachOut handler: ", ex);
			} finally {
				// Inside the lambda this is the manager, so the flag is cleared under the same
				// monitor as the synchronized methods; finally runs even on an Error, so a failing
				// handler never blocks later messages.
				synchronized (this) {
					delivering = false;
				}
			}
		}, "ReachOut");
		// A daemon thread does not keep the JVM alive while a handler is still running.
		thread.setDaemon(true);
		thread.start();
	}
}
