/*
 * Holds eight timing and retry values that are fixed in the constructor and afterwards only read
 * through getters, so one instance can be passed to several users without further coordination.
 */
package com.mitera.rui.sdk.config;

/**
 * The SDK's timing settings. The no-argument form holds the defaults.
 */
public class ConfigSettings {

	private final int newRegRetrySec;
	private final int newRegRetryAttemptMax;
	private final int autoSyncCheckDwellSec;
	private final int autoSyncAtStartupRetryAttemptModulo;
	private final int autoSyncAtStartupRetryAttemptMax;
	private final boolean manualSyncIsAsyncFlag;
	private final int pingDwellSec;
	private final int sysInfoRereadSec;

	// ===================================================================================
	public ConfigSettings() {
		// Defaults in constructor order: a registration retry every 60 s for up to 3 attempts, an
		// auto-sync check every 60 s, a startup retry modulo of 5 and a maximum of 10, a manual
		// sync that is not asynchronous, a ping every 3600 s, and system information reread every
		// 86400 s.
		this(60, 3, 60, 5, 10, false, 3600, 86400);
	}

	/**
	 * No value is checked here: zero or negative numbers are kept as given.
	 */
	public ConfigSettings(int newRegRetrySec, int newRegRetryAttemptMax, int autoSyncCheckDwellSec,
			int autoSyncAtStartupRetryAttemptModulo, int autoSyncAtStartupRetryAttemptMax,
			boolean manualSyncIsAsyncFlag, int pingDwellSec, int sysInfoRereadSec) {
		this.newRegRetrySec = newRegRetrySec;
		this.newRegRetryAttemptMax = newRegRetryAttemptMax;
		this.autoSyncCheckDwellSec = autoSyncCheckDwellSec;
		this.autoSyncAtStartupRetryAttemptModulo = autoSyncAtStartupRetryAttemptModulo;
		this.autoSyncAtStartupRetryAttemptMax = autoSyncAtStartupRetryAttemptMax;
		this.manualSyncIsAsyncFlag = manualSyncIsAsyncFlag;
		this.pingDwellSec = pingDwellSec;
		this.sysInfoRereadSec = sysInfoRereadSec;
	}

	// ===================================================================================
	public int getNewRegRetrySec() {
		return newRegRetrySec;
	}

	public int getNewRegRetryAttemptMax() {
		return newRegRetryAttemptMax;
	}

	public int getAutoSyncCheckDwellSec() {
		return autoSyncCheckDwellSec;
	}

	public int getAutoSyncAtStartupRetryAttemptModulo() {
		return autoSyncAtStartupRetryAttemptModulo;
	}

	public int getAutoSyncAtStartupRetryAttemptMax() {
		return autoSyncAtStartupRetryAttemptMax;
	}

	public boolean getManualSyncIsAsyncFlag() {
		return manualSyncIsAsyncFlag;
	}

	public int getPingDwellSec() {
		return pingDwellSec;
	}

	public int getSysInfoRereadSec() {
		return sysInfoRereadSec;
	}
}
