/*
 * Runs one sync decision each time its background thread wakes, either after the auto-sync dwell
 * time or when manualSync wakes it. During a server backoff it may only ping. A manual request or
 * an expired auto-sync threshold runs a sync, whose reach-out flag depends on the handler state
 * and on manual or config settings. Otherwise the run does nothing. Each run ends by clearing the
 * manual request and waking waiting callers. Startup syncs are retried on a modulo schedule up to
 * a maximum before ordinary syncs take over.
 */
package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.concurrency.RUIRunnable;
import com.mitera.rui.sdk.concurrency.RUIThread;
import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.message.Ping;
import com.mitera.rui.sdk.message.SyncRequest;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.RUIException;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Drives automatic and manual syncs on one background thread. stateLock guards the sync flags,
 * lastSync is volatile so the app thread sees each stamp, and stateCV wakes all manualSync callers
 * when a run finishes.
 */
public class SyncManager implements RUIRunnable {

	// ===================================================================================
	// Members
	// ===================================================================================
	private static final Logger logger = DebugLog.getLogger(SyncManager.class, Level.ALL);
	
	// guards the sync state and signals sync completion
	private final Lock stateLock = new ReentrantLock ();
	/**
	 * Signalled at the end of every run, including the permanent-disable abort, so that manualSync
	 * callers waiting on it return.
	 */
	private final Condition stateCV = stateLock.newCondition();

	// states
	private final SDKManagers managers;
	private final LogWriter logWriter;
	/**
	 * Cleared only by a stopping manualSync; after that every manualSync returns false at once.
	 */
	private boolean allowedToRun;
	/**
	 * Set under the lock once a run passes its first checks; while it is true, manualSync does not
	 * schedule another run.
	 */
	private boolean syncRunning;
	/**
	 * Written without the lock in runPing and in the opt-out paths of runSync, so volatile makes
	 * each new stamp visible to the app thread.
	 */
	private volatile TimeSpecVO lastSync;
	private final SyncMode mode;
	private boolean isManualSync;									// this variable is set in the context of the app thread and read and run in the context of the sync thread
	private boolean manualSyncReachOut;								// this variable is set in the context of the app thread and read and run in the context of the sync thread
	/**
	 * Counts startup runs, used with the modulo and maximum in runSync.
	 */
	private int startupAttempt;
	/**
	 * Once true, runSync stops using the startup retry schedule and syncs on every call.
	 */
	private boolean startupSyncComplete;
	
	/**
	 * Unlike the registration thread, this one has no run limit and repeats until stopped.
	 */
	private final RUIThread autoSyncThread;
	
	// ===================================================================================
	public SyncManager(SDKManagers managers, LogWriter logWriter, TimeSpecVO lastSync, SyncMode mode) throws ConcurrencyException {
		this.managers = managers;
		this.logWriter = logWriter;
		allowedToRun = true;
		syncRunning = false;
		this.lastSync = lastSync;
		this.mode = mode;
		isManualSync = false;
		manualSyncReachOut = false;
		startupAttempt = 0;
		startupSyncComplete = false;

		autoSyncThread = new RUIThread(this, "SyncManager", new TimeSpecVO(managers.getConfigManager().getSettings().getAutoSyncCheckDwellSec(), 0));
		logger.info("SyncManager instantiated with lastSync time of {}, now is {}.", lastSync.sec, TimeUtil.now().sec);
		// Started after every field is set, because run may begin at once.
		autoSyncThread.start();
   }
	
	// ===================================================================================
	@Override
	protected void finalize() throws Throwable {
		logger.info("SyncManager finalize.");
		try {
			if (autoSyncThread != null) {
				autoSyncThread.stop();
				autoSyncThread.join();
			}
			logger.info("SyncManager finalize completed.");
		} catch (Exception ex) {
			// this is a finalize method - all exceptions must be swallowed
			logger.error("Exception swallowed in finalize: ",ex);
		} finally {
			super.finalize();
		}
	}

	// ===================================================================================
	public void stop () throws ConcurrencyException {
		if (autoSyncThread != null) autoSyncThread.stop();
	}
	
	// ===================================================================================
	public void join () throws ConcurrencyException {
		if (autoSyncThread != null) autoSyncThread.join();
	}

	// ===================================================================================
	@Override
	public void run() throws RUIException {
	
		logger.info("SyncManager run - started.");

		ConfigFile configFile = managers.getConfigManager().getFile();
		boolean autoSyncThresholdMet = false;
		stateLocker();
		try {

			// if permanent disable - must clean up manual sync state too
			if (configFile.getPermanentDisableFlag()) {
				logger.info("Sync run - aborted permanent disable.");
				syncRunning = false;
				isManualSync = false;
				manualSyncReachOut = false;
				logger.info("SyncManager run - notifying.");
				stateCV.signalAll();
				return;
			}
			// The threshold is in minutes and is compared in seconds; with 30 minutes (1800 s), a
			// lastSync 1900 s ago meets it, but one 1700 s ago does not.
			autoSyncThresholdMet = TimeUtil.sub(TimeUtil.now(), lastSync).sec >= (configFile.getAutoSyncTimeThresholdMin() * 60);
			syncRunning = true;
		} catch (IllegalMonitorStateException ex) {
			logger.error("IllegalMonitorState exception in SyncManager.run/signal1: ",ex);
			throw new ConcurrencyException ("IllegalMonitorState exception in SyncManager.run/signal1: " + ex.getMessage(), ex);		
		} finally {
			stateUnlocker("run()/1");
		}
		
		// Backoff takes precedence over a manual request: only a ping may run, and the request is
		// still cleared below.
		if (configFile.isDuringBackoff()) {
			logger.info("SyncManager run - sync not run during backoff.");
			runPing();
		}
		else if (isManualSync || autoSyncThresholdMet) {
			boolean isHandlerSet = managers.getReachOutManager().isHandlerSet();
			logger.info("SyncManager run - Handler is Set = {}.",StringUtil.toString(isHandlerSet));
			
			boolean isHandlerReadyForNext = managers.getReachOutManager().isHandlerReadyForNext();
			logger.info("SyncManager run - Handler is Ready For Next = {}.",StringUtil.toString(isHandlerReadyForNext));

			// Reach-out needs a handler that is set and ready for another message, then the manual
			// or config flag must also allow it.
			boolean reachOut = isHandlerSet && isHandlerReadyForNext;
			
			if (isManualSync) {
				reachOut = reachOut && manualSyncReachOut;
			} else {
				boolean reachOutOnAutoSync =  managers.getConfigManager().getApp().getReachOutOnAutoSync();
				logger.info("SyncManager run - running with reachOutOnAutoSync set to = {}.",StringUtil.toString(reachOutOnAutoSync));
				reachOut = reachOut && reachOutOnAutoSync;
			}
			logger.info("SyncManager run - running with ReachOut = {}.",StringUtil.toString(reachOut));
			runSync(reachOut);
		} else {
			logger.info("SyncManager run - aborted auto sync threshold not reached.");			
		}

		// Every normal path ends here, so the manual request is consumed once and all waiters
		// wake.
		stateLocker();
		try {
			syncRunning = false;
			isManualSync = false;
			manualSyncReachOut = false;
			logger.info("SyncManager run - completed notifying.");
			stateCV.signalAll();
		} catch (IllegalMonitorStateException ex) {
			logger.error("IllegalMonitorState exception in SyncManager.run/signal2: ",ex);
			throw new ConcurrencyException ("IllegalMonitorState exception in SyncManager.run/signal2: " + ex.getMessage(), ex);		
		} finally {
			stateUnlocker("run()/2");
		}
	}

	// ===================================================================================
	public boolean isSyncRunning() throws ConcurrencyException {
		stateLocker();
		try {
			return syncRunning;
		} finally {
			stateUnlocker("isSyncRunning()");
		}
	}

	// ===================================================================================
	public TimeSpecVO timeOfLastSync() throws ConcurrencyException {
		stateLocker();
		try {
			return lastSync;
		} finally {
			stateUnlocker("timeOfLastSync()");
		}
	}

	// ===================================================================================
	public boolean manualSync(boolean manualSyncReachOut) throws ConcurrencyException {
		// A zero relative time means wait with no limit.
		return manualSync (manualSyncReachOut, new TimeSpecVO(0,0), false);
	}
	
	// ===================================================================================
	public boolean manualSync(boolean manualSyncReachOut, TimeSpecVO rel) throws ConcurrencyException {
		return manualSync (manualSyncReachOut, rel, false);
	}
	
	// ===================================================================================
	public boolean manualSync(boolean manualSyncReachOut, TimeSpecVO rel, boolean isStop) throws ConcurrencyException {

		stateLocker();
		try {
			try {

				// environmental check
				if (!allowedToRun) return false;

				// determine if it waits for completion
				boolean waitForCompletion = isStop || !managers.getConfigManager().getSettings().getManualSyncIsAsyncFlag();

				// If a run is already in progress, the request is not queued; a waiting caller
				// returns when that run finishes.
				if (!syncRunning) {

					// schedule the sync to run
					isManualSync = true;
					this.manualSyncReachOut = manualSyncReachOut;
					// The thread is woken so the run starts now instead of after the next dwell
					// period.
					autoSyncThread.wake();
				}
			
				// not waiting for completion
				if (!waitForCompletion) return true;

				boolean rc = false;
				if (rel.sec == 0 && rel.usec == 0) {
					// await releases stateLock while waiting, which lets run take it to clear the
					// flags and signal.
					stateCV.await();		// infinite wait
					rc = true;
				} else {
					// Returns false when the timeout passes before a run signals.
					rc = stateCV.await(TimeUtil.fullAsMicro(rel), TimeUnit.MICROSECONDS);
				}

				// a stopping sync disallows any further manual syncs
				if (isStop) allowedToRun = false;

				// set the return value
				return rc;

			} catch (InterruptedException ex) {
				logger.error("Interrupted exception in SyncManager.manualSync: ",ex);
				throw new ConcurrencyException ("Interrupted exception in SyncManager.manualSync: " + ex.getMessage(), ex);
			}
		} finally {
			stateUnlocker("manualSync()");
		}
	}

	// ===================================================================================
	private void runPing() throws RUIException {
		
		// With no communications or an opt-out, nothing is sent or deleted, and only the time
		// stamp moves.
		if (mode != SyncMode.NO_COMMUNICATIONS && mode != SyncMode.OPTING_OUT) {
			logger.info("RunPing - starting.");
		
			// clear out all existing sent files
			logWriter.finishFile();
			List<String> files = logWriter.computeFileList(true, true);
			// The current file is finished before the list is built, then the listed files are
			// deleted locally.
			logger.info("RunPing - detected {} files to delete.", files.size());
			deleteFiles(files);
		
			// issue the ping
			if (TimeUtil.sub(TimeUtil.now(),lastSync).sec > managers.getConfigManager().getSettings().getPingDwellSec()) {
				logger.info("RunPing - sending ping message to server.");
				Ping ping = new Ping (managers);
				ping.makeRequest();
				lastSync = TimeUtil.now();
			}
			logger.info("RunPing - exiting.");
		} else {
			logger.info("RunPing - ignored due to opt out.");
			// Restamping restarts the auto-sync threshold, so later runs do not keep trying to
			// sync.
			lastSync = TimeUtil.now();
		}
	}
	
	// ===================================================================
	private void runSync(boolean reachOut) throws RUIException {

		logger.info("RunSync - starting.");

		// Before startup completes only NO_COMMUNICATIONS is skipped, so OPTING_OUT reaches doSync
		// and sends the opt-out; after startup both modes skip.
		if (!startupSyncComplete && mode == SyncMode.NO_COMMUNICATIONS) {
			logger.info("RunSync (pre startup complete) - ignored due to opt out.");
			lastSync = TimeUtil.now();
			return;
		} else if (startupSyncComplete && (mode == SyncMode.NO_COMMUNICATIONS || mode == SyncMode.OPTING_OUT)) {
			logger.info("RunSync (post startup complete) - ignored due to opt out.");
			lastSync = TimeUtil.now();
			return;
		}

		if (startupSyncComplete) {		// run subsequent syncs
			doSync (reachOut);
		}
		else {							// run startup syncs
			// Startup retries run only when the counter is a multiple of the modulo; the counter
			// advances on every run, so a modulo of 3 tries on runs 0, 3, 6 and so on.
			if (startupAttempt % managers.getConfigManager().getSettings().getAutoSyncAtStartupRetryAttemptModulo() == 0) {
				// A successful startup sync ends the startup schedule at once.
				if (doSync(reachOut)) {
					startupSyncComplete = true;
				}
			}
			startupAttempt++;
			// With modulo 2 and maximum 5, syncs are tried on runs 0, 2 and 4, and after the fifth
			// run startup counts as complete whether or not any sync succeeded.
			if (startupAttempt >= managers.getConfigManager().getSettings().getAutoSyncAtStartupRetryAttemptMax()) {
				startupSyncComplete = true;			// give up on startup syncs after the maximum attempts
			}
		}
		logger.info("RunSync - exiting.");
	}

	// ===================================================================================
	private boolean doSync(boolean reachOut) throws ConcurrencyException {

		// Repeats the no-communications check, so this method never sends in that mode.
		if (mode == SyncMode.NO_COMMUNICATIONS) return false;
		
		stateLocker();
		// Stamped before the request, so a failed sync also restarts the threshold clock and is
		// not retried on the next wake.
		lastSync = TimeUtil.now();
		stateUnlocker("doSync()");

		boolean optOut = mode == SyncMode.OPTING_OUT;
		// An opt-out sync never asks for reach-out.
		boolean sendReachOut = reachOut && !optOut;
		
		SyncRequest sync = new SyncRequest(managers, logWriter, sendReachOut, optOut);
		boolean rc = sync.makeRequest();
		logger.info("Sync complete - rc = {}.",StringUtil.toString(rc));
		if (!rc) return false;
		// Once the server took the opt-out, later starts run in NO_COMMUNICATIONS.
		if (optOut) managers.getConfigManager().getFile().setOptOutSent(true);

		stateLocker();
		try {
			logger.info("Sync getting file list.");
			// The request supplies the list of files to delete; when it is non-empty, the
			// transient feature seen list is cleared before the files are removed.
			List<String> files = sync.getFileList();
			if (!files.isEmpty()) {
				managers.getConfigManager().getFile().clearTransientFeatureSeenlist();
				deleteFiles (files);
			}
			return true;
		} finally {
			stateUnlocker("doSync()");
		}
	}

	// ===================================================================================
	private void deleteFiles(List<String> files) {
		logger.info("Deleting files = {}.", files.size());
		for (int i = 0; i < files.size(); i++) {
			// Names are resolved under the effective config directory; a failed delete is only
			// logged and the loop continues.
			String file = managers.getConfigManager().getApp().fullPathName(files.get(i));
			boolean del = FileUtil.deleteFile(file);
			logger.info("Deleting file '{}', rc = {}.", file, StringUtil.toString(del));
		}
	}
	
	// ===================================================================================
	private void stateLocker () {
		stateLock.lock();
	}

	// ===================================================================================
	private void stateUnlocker(String tag) throws ConcurrencyException {
		try {
			// unlock throws IllegalMonitorStateException when this thread does not hold the lock;
			// it is logged with the caller's tag and rethrown as a ConcurrencyException.
			stateLock.unlock();
		} catch (IllegalMonitorStateException ex) {
			String msg = "SyncManager." + tag + " IllegalMonitorState exception " + ex.getMessage();
			logger.error(msg,ex);
			throw new ConcurrencyException (msg, ex);
		}
	}
}
