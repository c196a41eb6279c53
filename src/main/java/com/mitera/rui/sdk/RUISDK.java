/*
 * Declares the public contract of the SDK, grouped as general queries, settings made before
 * startup, product and license data with start, stop and sync, session and event tracking, and
 * status checks. Except the first three queries, every operation returns an RUIResult and none
 * declares a checked exception. The two reach-out checks return their findings through
 * commons-lang3 mutable holders that the caller creates and reads after the call.
 */
package com.mitera.rui.sdk;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;

public interface RUISDK {
	
	//===========================================
	// General API
	//===========================================
	public String getSDKVersion ();
	/**
	 * Reports the state as an RUIState, not an RUIResult like the operations below.
	 */
	public RUIState getState ();
	public String getClientID();
	
	//===========================================
	// Pre-initialization API
	//===========================================
	public RUIResult setReachOutHandler (RUIReachOutHandler reachOutHandler);
	/**
	 * Takes the connection, product and app settings in one call; aesKeyHex is hex text, which
	 * ConfigAppTO turns into key bytes with StringUtil.hexDecodeString.
	 */
	public RUIResult createConfig (
			String configFilePath,
			String callHomeURL,
			String productID,
			String appName,
			RUIProtocol protocol,
			String aesKeyHex,
			boolean multiSessionEnabled,
			boolean reachOutOnAutoSync);

	/**
	 * The port is passed as a Java short.
	 */
	public RUIResult setProxy (String address, short port, String userID, String password);
	/**
	 * Changes the same flag that createConfig takes as its last argument.
	 */
	public RUIResult setReachOutOnAutoSync (boolean reachOutOnAutoSync);
			
	//===========================================
	// Post-initialization API
	//===========================================
	public RUIResult setProductData (String productEdition, String productLanguage, String productVersion, String productBuildNumber);

	public RUIResult setProductEdition(String productEdition);
	public RUIResult setProductLanguage(String productLanguage);
	public RUIResult setProductVersion(String productVersion);
	public RUIResult setProductBuildNumber(String productBuildNumber);	
	public RUIResult setLicenseData(RUIKeyType licenseKeyType, RUIKeyStatus licenseKeyExpirationStatus, RUIKeyStatus licenseKeyJpeStatus, RUIKeyStatus licenseKeyOveragePercentStatus, RUIKeyStatus licenseKeyErrorStatus);
	/**
	 * Same as the five-argument overload, plus a license key error message.
	 */
	public RUIResult setLicenseData(RUIKeyType licenseKeyType, RUIKeyStatus licenseKeyExpirationStatus, RUIKeyStatus licenseKeyJpeStatus, RUIKeyStatus licenseKeyOveragePercentStatus, RUIKeyStatus licenseKeyErrorStatus, String licenseKeyErrorMessage);
	
	/**
	 * The property is chosen by an int index, not by name.
	 */
	public RUIResult setCustomProperty (int index, String value);

	public RUIResult startSDK ();
	/**
	 * The only stop operation, and it takes a timeout.
	 */
	public RUIResult stopSDK (int timeOut);

	public RUIResult sync (boolean reachOut);
	
	//===========================================
	// Session Table Management API
	//===========================================
	public RUIResult startSession (String appSessionID);
	/**
	 * Takes an error type string when the session ends.
	 */
	public RUIResult stopSession (String errorType);
	
	public RUIResult trackException(RUIExceptionEvent exceptionEvent);
	/**
	 * Adds a summary text to the exception event.
	 */
	public RUIResult trackException(RUIExceptionEvent exceptionEvent, String summary);

	/**
	 * Each trackEvent family has a form with and without a trailing label.
	 */
	public RUIResult trackEvent(String category, String action);
	public RUIResult trackEvent(String category, String action, String label);
	/**
	 * The Numeric, Text and Custom variants carry a double, a string or a list of name-value pairs
	 * in addition to category and action.
	 */
	public RUIResult trackEventNumeric(String category, String action, double value);
	public RUIResult trackEventNumeric(String category, String action, double value, String label);
	public RUIResult trackEventText(String category, String action, String text);
	public RUIResult trackEventText(String category, String action, String text, String label);
	public RUIResult trackEventCustom(String category, String action, List<RUINameValuePair> customValues);
	public RUIResult trackEventCustom(String category, String action, List<RUINameValuePair> customValues, String label);

	//===========================================
	// Status Check API
	//===========================================
	public RUIResult testConnection();
	public RUIResult optOut();
	/**
	 * newMessage, reachOutType and messageType are out-parameters: the caller supplies the holders
	 * and reads the values placed in them.
	 */
	public RUIResult checkForReachOut(MutableObject<String> newMessage, MutableInt reachOutType, MutableObject<RUIMessageType> messageType);
	public RUIResult checkForReachOutOfType (MutableObject<String> newMessage, MutableInt reachOutType, MutableObject<RUIMessageType> messageType);
	public RUIResult checkLicenseKey(String key, List<RUIKeyData> keys);
	/**
	 * Takes the same key and key-data list as checkLicenseKey; the third overload adds an error
	 * message.
	 */
	public RUIResult setLicenseKey(String key, List<RUIKeyData> keys);
	public RUIResult setLicenseKey(String key, List<RUIKeyData> keys, String errorMessage);
}
