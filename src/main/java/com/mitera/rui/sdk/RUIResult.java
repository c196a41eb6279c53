package com.mitera.rui.sdk;

/**
 * The outcome of an RUISDK call. An invalid argument is named by its own value.
 */
public enum RUIResult {
	OK,
	/** the call is not allowed in the SDK's current state or mode */
	FUNCTION_NOT_AVAIL,
	CONFIG_ALREADY_CREATED,
	INVALID_CONFIG_PATH,
	INVALID_CALL_HOME_URL,
	INVALID_PRODUCT_ID,
	INVALID_APP_NAME,
	INVALID_PROTOCOL,
	INVALID_AES_KEY,
	INVALID_PROXY,
	INVALID_CUSTOM_PROPERTY_INDEX,
	INVALID_SESSION_ID,
	/**
	 * Covers null arguments, an empty category or action, and NaN or infinite numbers.
	 */
	INVALID_PARAMETER,
	INVALID_LICENSE_KEY,
	/** a session is already open, or none is open to stop */
	SESSION_STATE_MISMATCH,
	/** the config folder or log file could not be written or read */
	IO_ERROR,
	/** the last sync of stopSDK did not end within the timeout */
	SYNC_TIMED_OUT,
	/** the server gave no valid answer */
	NO_SERVER_ANSWER,
	/**
	 * The answers testConnection gives when the server rejects the product ID or the URL.
	 */
	TEST_CONNECTION_INVALID_PRODUCT_ID,
	TEST_CONNECTION_URL_MISMATCH
}
