package com.mitera.rui.sdk;

/**
 * The SDK object's life cycle: created, configured by createConfig, registering with the server,
 * running, aborted when registration failed, stopped by stopSDK.
 */
public enum RUIState {
	/**
	 * STOPPED is final; ABORTED can still go to STOPPED through stopSDK.
	 */
	CREATED, CONFIGURED, NEW_REGISTRATION_RUNNING, RUNNING, ABORTED, STOPPED
}
