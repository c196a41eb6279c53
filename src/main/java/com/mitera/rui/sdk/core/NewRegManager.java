/*
 * Runs the registration of a new client on its own RUIThread, which calls run once per retry
 * period, up to a maximum number of times taken from the settings. Each run registers only while
 * attempts remain, no client ID is stored and the permanent-disable flag is clear. doNewReg counts
 * the attempt, sends a NewRegistration message and reports the outcome to the managers' completion
 * handler. A success or the last failed attempt both end the cycle.
 */
package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.concurrency.RUIRunnable;
import com.mitera.rui.sdk.concurrency.RUIThread;
import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.message.NewRegistration;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.RUIException;
import com.mitera.rui.sdk.util.TimeSpecVO;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class NewRegManager implements RUIRunnable {

	// ===================================================================================
	// Members
	private static final Logger logger = DebugLog.getLogger(NewRegManager.class, Level.ALL);	
	/**
	 * Shared access to the config, reach-out and completion-handler managers.
	 */
	private final SDKManagers managers;
	private final ConfigSettings configSettings;
	private final RUIThread newRegThread;
	/**
	 * Counts the attempts made; it is raised to the maximum on success, so later runs do nothing.
	 */
	private int attempt;
	private final boolean optOut;

	// ===================================================================================
	public NewRegManager(SDKManagers managers, ConfigSettings configSettings, boolean optOut) throws ConcurrencyException {

		this.managers = managers;
		this.configSettings = configSettings;
		// The thread period is the new-registration retry interval in seconds, and its run limit
		// is the same maximum that run and doNewReg check against.
		newRegThread = new RUIThread (this, "NewReg", new TimeSpecVO(configSettings.getNewRegRetrySec() , 0), configSettings.getNewRegRetryAttemptMax());
		attempt = 0;
		this.optOut = optOut;
		// The thread is started last, so every field is set before the first run can read it.
		newRegThread.start();
	}
	
	// ===================================================================================
	@Override
	protected void finalize() throws Throwable {
		logger.info("NewRegManager finalize.");
		try {
			// Stops the thread and waits for it to end before the object is reclaimed.
			if (newRegThread != null) {
				newRegThread.stop();
				newRegThread.join();
			}
			logger.info("NewRegManager finalize completed.");
		} catch (Exception ex) {
			// this is a finalize method - all exceptions must be swallowed
			logger.error("Exception swallowed in finalize: ",ex);
		} finally {
			super.finalize();
		}
	}

	// ===================================================================================
	public void stop () throws ConcurrencyException {
		if (newRegThread != null) newRegThread.stop();
	}
	
	// ===================================================================================
	public void join () throws ConcurrencyException {
		if (newRegThread != null) newRegThread.join();
	}

	// ===================================================================================
	@Override
	public void run() throws RUIException {
		logger.info("NewReg running attempt = {}.", attempt);
		// A stored client ID means registration already happened, so nothing is sent.
		if (attempt < configSettings.getNewRegRetryAttemptMax()) {
			if (managers.getConfigManager().getFile().getClientID().isEmpty()) {
				if (!managers.getConfigManager().getFile().getPermanentDisableFlag()) {
					doNewReg();
				}
			}
		}
	}

	// ===================================================================================
	// swallows all exceptions
	public boolean doNewReg() {
		boolean rc = false;
		try {
			// Counted before the request, so a request that throws still uses up an attempt.
			attempt++;
			// Reach-out is requested only when the app allows it on auto sync and the reach-out
			// manager allows it; opting out turns it off in the next line.
			boolean reachOut = managers.getConfigManager().getApp().getReachOutOnAutoSync() && managers.getReachOutManager().allowReachOut(); 
			
			reachOut = reachOut && !optOut;	
			NewRegistration message = new NewRegistration (managers, reachOut, optOut);
			rc = message.makeRequest();
			if (rc) {
				// Makes later run calls skip the request, because the attempt count now equals the
				// maximum.
				attempt = configSettings.getNewRegRetryAttemptMax();
				managers.getNewRegCompletionHandler().newRegCompleted(NewRegCompletionStatus.SUCCESS);
			}
		} catch (Exception ex) {
			logger.error("Exception swallowed in doNewReg/1: ",ex);
		}	
		try {
			if (!rc) {
				// With a maximum of 3, failed attempts 1 and 2 return false; failure 3 reports
				// RETRIES_EXHAUSTED and returns true.
				if (attempt >= configSettings.getNewRegRetryAttemptMax()){
					rc = true;			// retries exhausted counts as completed
					managers.getNewRegCompletionHandler().newRegCompleted(NewRegCompletionStatus.RETRIES_EXHAUSTED);
				}
			}
		} catch (Exception ex) {
			logger.error("Exception swallowed in doNewReg/2: ",ex);
		}
		return rc;
	}

}
