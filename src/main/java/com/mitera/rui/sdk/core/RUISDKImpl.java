/*
 * A life-cycle state machine guarded by this object's monitor, in which each call first checks the
 * state. Setters store product data, licence data and custom properties in the shared SDKManagers.
 * The track and session calls turn their arguments into EventTrack lines, which log() hands to the
 * LogWriter. Calls that talk to the server or wait for threads copy the managers they need under
 * the lock and then work outside it, so the registration thread can still enter newRegCompleted.
 */
package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.RUIExceptionEvent;
import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIKeyStatus;
import com.mitera.rui.sdk.RUIKeyType;
import com.mitera.rui.sdk.RUIMessageType;
import com.mitera.rui.sdk.RUINameValuePair;
import com.mitera.rui.sdk.RUIProtocol;
import com.mitera.rui.sdk.RUIReachOutHandler;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUISDK;
import com.mitera.rui.sdk.RUIState;
import com.mitera.rui.sdk.config.ConfigAppTO;
import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.config.PomVersionData;
import com.mitera.rui.sdk.message.MessageUtil;
import com.mitera.rui.sdk.message.StatusCheckRequest;
import com.mitera.rui.sdk.section.SectionUtil;
import com.mitera.rui.sdk.section.SystemInfo;
import com.mitera.rui.sdk.tracking.event.EventInfo;
import com.mitera.rui.sdk.tracking.event.EventSetLicenseData;
import com.mitera.rui.sdk.tracking.event.EventSetLicenseKey;
import com.mitera.rui.sdk.tracking.event.EventTrack;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FlaggedString;
import com.mitera.rui.sdk.util.RUIException;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeSpecVO;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * The SDK object an application creates: createConfig builds the configuration, the config file,
 * the system information, the log writer and the shared managers; startSDK registers a new client
 * through NewRegManager when the config file has no client ID yet, and runs the syncs through
 * SyncManager. Every call reports its outcome as an RUIResult and does not throw.
 */
public class RUISDKImpl implements RUISDK, NewRegCompletionHandler {

	// ===================================================================================
	// Members
	// ===================================================================================
	private static final Logger logger = DebugLog.getLogger(RUISDKImpl.class, Level.ALL);
	/**
	 * 32 hex digits encode the 16 bytes of an AES-128 key.
	 */
	private static final int AES_KEY_HEX_LENGTH = 32;
	private final ConfigSettings settings;
	private final ReachOutManager reachOutManager = new ReachOutManager();
	/**
	 * Moves from CREATED to CONFIGURED in createConfig, then to NEW_REGISTRATION_RUNNING or
	 * RUNNING in startSDK, then from registration to RUNNING or ABORTED in newRegCompleted, and to
	 * STOPPED in stopSDK; it is read and written only under the monitor.
	 */
	private RUIState state = RUIState.CREATED;
	/**
	 * Null until createConfig succeeds; several methods read null as not configured.
	 */
	private SDKManagers managers;
	private LogWriter logWriter;
	private NewRegManager newRegManager;
	private SyncManager syncManager;
	/**
	 * Empty while no session is open; every event line carries its current value.
	 */
	private String sessionID = "";

	// ===================================================================================
	public RUISDKImpl() {
		this(new ConfigSettings());
	}

	/**
	 * settings gives the timing of registration retries, syncs and pings.
	 */
	public RUISDKImpl(ConfigSettings settings) {
		this.settings = settings;
	}

	// ===================================================================================
	// General API
	// ===================================================================================
	@Override
	public String getSDKVersion() {
		return PomVersionData.getFullVersionString();
	}

	@Override
	public synchronized RUIState getState() {
		return state;
	}

	@Override
	public synchronized String getClientID() {
		// Before createConfig there is no config file to read, so an empty ID is returned.
		return managers == null ? "" : configFile().getClientID();
	}

	// ===================================================================================
	// Pre-initialization API
	// ===================================================================================
	@Override
	public synchronized RUIResult setReachOutHandler(RUIReachOutHandler reachOutHandler) {
		// Allowed only before startSDK, so the handler is in place before any sync manager exists.
		if (state != RUIState.CREATED && state != RUIState.CONFIGURED) return RUIResult.FUNCTION_NOT_AVAIL;
		reachOutManager.setHandler(reachOutHandler);
		return RUIResult.OK;
	}

	@Override
	public synchronized RUIResult createConfig(String configFilePath, String callHomeURL, String productID, String appName,
			RUIProtocol protocol, String aesKeyHex, boolean multiSessionEnabled, boolean reachOutOnAutoSync) {
		if (state != RUIState.CREATED) return RUIResult.CONFIG_ALREADY_CREATED;
		// The folder must already exist and be writable; it is not created here.
		if (configFilePath == null || !new File(configFilePath).isDirectory() || !new File(configFilePath).canWrite()) return RUIResult.INVALID_CONFIG_PATH;
		if (!validCallHomeURL(callHomeURL)) return RUIResult.INVALID_CALL_HOME_URL;
		if (productID == null || productID.trim().isEmpty()) return RUIResult.INVALID_PRODUCT_ID;
		if (appName == null || appName.trim().isEmpty()) return RUIResult.INVALID_APP_NAME;
		if (protocol == null) return RUIResult.INVALID_PROTOCOL;
		// Both encrypting protocols need a key, plain HTTPS must get an empty string, and null
		// fails for every protocol, so HTTPS with a 32-digit key is refused as INVALID_AES_KEY.
		boolean keyWanted = protocol != RUIProtocol.HTTPS;
		// For example, HTTP_PLUS_ENCRYPTION with 31 digits, or with one non-hex character, fails
		// the pattern.
		if (aesKeyHex == null || (keyWanted ? !aesKeyHex.matches("[0-9a-fA-F]{" + AES_KEY_HEX_LENGTH + "}") : !aesKeyHex.isEmpty())) return RUIResult.INVALID_AES_KEY;
		try {
			ConfigAppTO app = new ConfigAppTO(configFilePath, new File(configFilePath).getAbsolutePath(), callHomeURL, protocol, aesKeyHex,
					productID, appName, multiSessionEnabled, reachOutOnAutoSync, UUID.randomUUID().toString());
			// The file is named after the product ID hash, so products sharing a folder each keep
			// their own.
			ConfigFile file = new ConfigFile(app.fullPathName(app.productIDHash + ".cfg"));
			managers = new SDKManagers(new ConfigManager(app, file, settings), reachOutManager, new SystemInfo(settings), this);
			logWriter = new LogWriter(app);
		} catch (IOException | RUIException ex) {
			logger.error("createConfig failed: ", ex);
			return RUIResult.IO_ERROR;
		}
		state = RUIState.CONFIGURED;
		return RUIResult.OK;
	}

	private static boolean validCallHomeURL(String callHomeURL) {
		if (callHomeURL == null || callHomeURL.isEmpty() || callHomeURL.contains("://")) return false;
		try {
			URL url = new URL("http://" + callHomeURL);
			// With no port given, getPort() is -1, which passes; only a missing host or a port
			// above 65535 fails.
			return !url.getHost().isEmpty() && url.getPort() <= 65535;
		} catch (MalformedURLException ex) {
			return false;
		}
	}

	/**
	 * A port above 32767 comes as the negative short of the same 16 bits. An empty userID sends no
	 * credentials.
	 */
	@Override
	public synchronized RUIResult setProxy(String address, short port, String userID, String password) {
		if (state != RUIState.CONFIGURED) return RUIResult.FUNCTION_NOT_AVAIL;
		// Port 0 is refused; an empty userID is allowed but a null one is not.
		if (address == null || address.isEmpty() || port == 0 || userID == null || password == null) return RUIResult.INVALID_PROXY;
		// Short.toUnsignedInt turns the signed short back into the real port, so (short) -7536
		// becomes 58000.
		managers.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address, Short.toUnsignedInt(port))), userID, password);
		return RUIResult.OK;
	}

	@Override
	public synchronized RUIResult setReachOutOnAutoSync(boolean reachOutOnAutoSync) {
		// Allowed from createConfig on, ABORTED included, until stopSDK.
		if (managers == null || state == RUIState.STOPPED) return RUIResult.FUNCTION_NOT_AVAIL;
		managers.getConfigManager().getApp().setReachOutOnAutoSync(reachOutOnAutoSync);
		return RUIResult.OK;
	}

	// ===================================================================================
	// Post-initialization API
	// ===================================================================================
	@Override
	public RUIResult setProductData(String productEdition, String productLanguage, String productVersion, String productBuildNumber) {
		// Stops at the first failure and keeps what was already set: a null language leaves the
		// new edition stored and returns INVALID_PARAMETER.
		RUIResult rc = setProductEdition(productEdition);
		if (rc == RUIResult.OK) rc = setProductLanguage(productLanguage);
		if (rc == RUIResult.OK) rc = setProductVersion(productVersion);
		if (rc == RUIResult.OK) rc = setProductBuildNumber(productBuildNumber);
		return rc;
	}

	@Override
	public RUIResult setProductEdition(String productEdition) {
		// Before createConfig the target is null, but setData returns FUNCTION_NOT_AVAIL before
		// touching it because the state is still CREATED.
		return setData(productEdition, managers == null ? null : managers.productEdition);
	}

	@Override
	public RUIResult setProductLanguage(String productLanguage) {
		return setData(productLanguage, managers == null ? null : managers.productLanguage);
	}

	@Override
	public RUIResult setProductVersion(String productVersion) {
		return setData(productVersion, managers == null ? null : managers.productVersion);
	}

	@Override
	public RUIResult setProductBuildNumber(String productBuildNumber) {
		return setData(productBuildNumber, managers == null ? null : managers.productBuildNumber);
	}

	/**
	 * The monitor is taken here, so the public setters need not hold it.
	 */
	private synchronized RUIResult setData(String value, FlaggedString target) {
		if (!isOpen()) return RUIResult.FUNCTION_NOT_AVAIL;
		if (value == null) return RUIResult.INVALID_PARAMETER;
		target.set(value);
		return RUIResult.OK;
	}

	@Override
	public RUIResult setLicenseData(RUIKeyType licenseKeyType, RUIKeyStatus licenseKeyExpirationStatus, RUIKeyStatus licenseKeyJpeStatus,
			RUIKeyStatus licenseKeyOveragePercentStatus, RUIKeyStatus licenseKeyErrorStatus) {
		return setLicenseData(licenseKeyType, licenseKeyExpirationStatus, licenseKeyJpeStatus, licenseKeyOveragePercentStatus, licenseKeyErrorStatus, "");
	}

	/**
	 * The statuses are kept and logged in the order expired, activated, blocked, allowed.
	 */
	@Override
	public synchronized RUIResult setLicenseData(RUIKeyType licenseKeyType, RUIKeyStatus licenseKeyExpirationStatus, RUIKeyStatus licenseKeyJpeStatus,
			RUIKeyStatus licenseKeyOveragePercentStatus, RUIKeyStatus licenseKeyErrorStatus, String licenseKeyErrorMessage) {
		if (!isOpen()) return RUIResult.FUNCTION_NOT_AVAIL;
		// The array order gives the licenseData slot: the type goes in 0 and the four statuses in
		// 1 to 4, each stored as its numeric id.
		RUIKeyData[] data = { licenseKeyType, licenseKeyExpirationStatus, licenseKeyJpeStatus, licenseKeyOveragePercentStatus, licenseKeyErrorStatus };
		// All five are checked before any is stored, so a null leaves the old licence data whole.
		for (RUIKeyData item : data) {
			if (item == null) return RUIResult.INVALID_PARAMETER;
		}
		for (int i = 0; i < data.length; i++) {
			managers.licenseData[i].set(StringUtil.toString(data[i].getId()));
		}
		// A null error message is logged as none.
		return log(new EventSetLicenseData(licenseKeyType, licenseKeyExpirationStatus, licenseKeyJpeStatus,
				licenseKeyOveragePercentStatus, licenseKeyErrorStatus, sessionID), licenseKeyErrorMessage == null ? "" : licenseKeyErrorMessage);
	}

	@Override
	public synchronized RUIResult setCustomProperty(int index, String value) {
		if (!isOpen()) return RUIResult.FUNCTION_NOT_AVAIL;
		// Valid indexes run from 0 to CUSTOM_PROPERTY_COUNT - 1.
		if (index < 0 || index >= SDKManagers.CUSTOM_PROPERTY_COUNT) return RUIResult.INVALID_CUSTOM_PROPERTY_INDEX;
		if (value == null) return RUIResult.INVALID_PARAMETER;
		managers.customProperties[index].set(value);
		return RUIResult.OK;
	}

	// ===================================================================================
	@Override
	public synchronized RUIResult startSDK() {
		if (state != RUIState.CONFIGURED) return RUIResult.FUNCTION_NOT_AVAIL;
		try {
			// In single-session mode the app's session opens here and is closed in stopSDK;
			// startSession and stopSession are refused in that mode.
			if (!managers.getConfigManager().getApp().multiSessionEnabled) {
				sessionID = managers.getConfigManager().getApp().appSessionID;
				log(new EventTrack(sessionID, EventTrack.CODE_SESSION_START, sessionID));
			}
			// An empty client ID means this product has no registration yet; the state then waits
			// in NEW_REGISTRATION_RUNNING until newRegCompleted moves it on.
			if (configFile().getClientID().isEmpty()) {
				state = RUIState.NEW_REGISTRATION_RUNNING;
				newRegManager = new NewRegManager(managers, settings, configFile().getOptOut());
			} else {
				startSyncManager();
			}
		} catch (RUIException ex) {
			logger.error("startSDK failed: ", ex);
			// A failed start cannot be retried, since startSDK accepts only CONFIGURED.
			state = RUIState.ABORTED;
			return RUIResult.FUNCTION_NOT_AVAIL;
		}
		return RUIResult.OK;
	}

	private void startSyncManager() throws RUIException {
		// optOutSent is checked first: an opt-out already delivered gives NO_COMMUNICATIONS, one
		// not yet delivered gives OPTING_OUT, and no opt-out gives NORMAL.
		SyncMode mode = configFile().getOptOutSent() ? SyncMode.NO_COMMUNICATIONS : configFile().getOptOut() ? SyncMode.OPTING_OUT : SyncMode.NORMAL;
		syncManager = new SyncManager(managers, logWriter, new TimeSpecVO(), mode);
		state = RUIState.RUNNING;
	}

	/**
	 * Called on the registration thread once the registration has ended.
	 */
	@Override
	public synchronized void newRegCompleted(NewRegCompletionStatus status) {
		logger.info("New registration completed: {}.", status);
		// A completion that arrives after stopSDK, or in any other state, is ignored, so a stopped
		// SDK is not started again.
		if (state != RUIState.NEW_REGISTRATION_RUNNING) return;
		try {
			// Any status but SUCCESS, or a sync manager that fails to start, ends in ABORTED.
			if (status == NewRegCompletionStatus.SUCCESS) {
				startSyncManager();
				return;
			}
		} catch (RUIException ex) {
			logger.error("Unable to start syncs: ", ex);
		}
		state = RUIState.ABORTED;
	}

	/**
	 * timeOut is in seconds; 0 waits for the last sync without limit.
	 */
	@Override
	public RUIResult stopSDK(int timeOut) {
		NewRegManager newReg;
		SyncManager sync;
		RUIResult rc = RUIResult.OK;
		// The lock is held only to switch state and copy the managers; joining threads while
		// holding it could block a registration thread that calls the synchronized
		// newRegCompleted.
		synchronized (this) {
			// ABORTED and the running states can be stopped; a second call is refused.
			if (state == RUIState.CREATED || state == RUIState.CONFIGURED || state == RUIState.STOPPED) return RUIResult.FUNCTION_NOT_AVAIL;
			if (!managers.getConfigManager().getApp().multiSessionEnabled) {
				// Closes the single-mode session that startSDK opened.
				log(new EventTrack(sessionID, EventTrack.CODE_SESSION_STOP, ""));
			}
			newReg = newRegManager;
			sync = syncManager;
			// Set before the waits, so further calls are refused and a late newRegCompleted is
			// ignored.
			state = RUIState.STOPPED;
		}
		try {
			// A negative timeout is treated as 0, which waits without limit; a timed-out sync
			// yields SYNC_TIMED_OUT, but the managers are still stopped.
			if (sync != null && !sync.manualSync(false, new TimeSpecVO(Math.max(timeOut, 0), 0), true)) rc = RUIResult.SYNC_TIMED_OUT;
			// After a successful registration both managers exist and both are stopped; when
			// stopped during registration, only newReg is set.
			if (newReg != null) {
				newReg.stop();
				newReg.join();
			}
			if (sync != null) {
				sync.stop();
				sync.join();
			}
		} catch (RUIException ex) {
			// The result stays OK or SYNC_TIMED_OUT; stop failures only reach the log.
			logger.error("stopSDK: ", ex);
		}
		return rc;
	}

	@Override
	public RUIResult sync(boolean reachOut) {
		SyncManager sync;
		synchronized (this) {
			// Only RUNNING has a sync manager to ask; the sync itself runs outside the monitor.
			if (state != RUIState.RUNNING) return RUIResult.FUNCTION_NOT_AVAIL;
			sync = syncManager;
		}
		try {
			// A refused sync is reported as FUNCTION_NOT_AVAIL.
			return sync.manualSync(reachOut) ? RUIResult.OK : RUIResult.FUNCTION_NOT_AVAIL;
		} catch (RUIException ex) {
			logger.error("sync: ", ex);
			return RUIResult.FUNCTION_NOT_AVAIL;
		}
	}

	// ===================================================================================
	// Session Table Management API
	// ===================================================================================
	@Override
	public synchronized RUIResult startSession(String appSessionID) {
		// The application manages sessions only in multi-session mode.
		if (!isOpen() || !managers.getConfigManager().getApp().multiSessionEnabled) return RUIResult.FUNCTION_NOT_AVAIL;
		if (appSessionID == null || appSessionID.isEmpty()) return RUIResult.INVALID_SESSION_ID;
		// Only one session is open at a time; a second start is refused without logging.
		if (!sessionID.isEmpty()) return RUIResult.SESSION_STATE_MISMATCH;
		sessionID = appSessionID;
		return log(new EventTrack(sessionID, EventTrack.CODE_SESSION_START, appSessionID));
	}

	@Override
	public synchronized RUIResult stopSession(String errorType) {
		if (!isOpen() || !managers.getConfigManager().getApp().multiSessionEnabled) return RUIResult.FUNCTION_NOT_AVAIL;
		if (errorType == null) return RUIResult.INVALID_PARAMETER;
		if (sessionID.isEmpty()) return RUIResult.SESSION_STATE_MISMATCH;
		RUIResult rc = log(new EventTrack(sessionID, EventTrack.CODE_SESSION_STOP, errorType));
		// Cleared even when the line could not be written, so the next startSession is accepted.
		sessionID = "";
		return rc;
	}

	// ===================================================================================
	@Override
	public RUIResult trackException(RUIExceptionEvent exceptionEvent) {
		return trackException(exceptionEvent, "");
	}

	@Override
	public RUIResult trackException(RUIExceptionEvent exceptionEvent, String summary) {
		// Before createConfig, or after stopSDK, a bad argument reports FUNCTION_NOT_AVAIL
		// instead.
		if (exceptionEvent == null || summary == null) return invalidArgument();
		// Class name, message, summary and stack trace become four fields; only the class name
		// must be non-empty.
		return track(EventTrack.CODE_EXCEPTION, exceptionEvent.className, exceptionEvent.message, summary, exceptionEvent.stackTrace);
	}

	@Override
	public RUIResult trackEvent(String category, String action) {
		return trackEvent(category, action, "");
	}

	@Override
	public RUIResult trackEvent(String category, String action, String label) {
		return track(EventTrack.CODE_EVENT, category, action, label);
	}

	@Override
	public RUIResult trackEventNumeric(String category, String action, double value) {
		return trackEventNumeric(category, action, value, "");
	}

	@Override
	public RUIResult trackEventNumeric(String category, String action, double value, String label) {
		// NaN and infinities are refused; other values are written with Double.toString, so 42.5
		// becomes '42.5' and 1e7 becomes '1.0E7'.
		if (Double.isNaN(value) || Double.isInfinite(value)) return invalidArgument();
		return track(EventTrack.CODE_EVENT_NUMERIC, category, action, Double.toString(value), label);
	}

	@Override
	public RUIResult trackEventText(String category, String action, String text) {
		return trackEventText(category, action, text, "");
	}

	@Override
	public RUIResult trackEventText(String category, String action, String text, String label) {
		return track(EventTrack.CODE_EVENT_TEXT, category, action, text, label);
	}

	@Override
	public RUIResult trackEventCustom(String category, String action, List<RUINameValuePair> customValues) {
		return trackEventCustom(category, action, customValues, "");
	}

	/**
	 * The pairs are written as one field, "name=value" items joined by "&&".
	 */
	@Override
	public RUIResult trackEventCustom(String category, String action, List<RUINameValuePair> customValues, String label) {
		if (customValues == null) return invalidArgument();
		StringBuilder values = new StringBuilder(128);
		for (RUINameValuePair pair : customValues) {
			// One bad pair refuses the whole call, and nothing is logged.
			if (pair == null || pair.name == null || pair.name.isEmpty() || pair.value == null) return invalidArgument();
			if (values.length() > 0) values.append(SectionUtil.LIST_DELIMITER);
			// & and = are quoted inside names and values so the separators stay unambiguous; the
			// pairs a/b and c/d give 'a=b&&c=d'.
			values.append(StringUtil.quote(pair.name, "&=")).append('=').append(StringUtil.quote(pair.value, "&="));
		}
		return track(EventTrack.CODE_EVENT_CUSTOM, category, action, values.toString(), label);
	}

	/**
	 * fields[0] and fields[1] are the category and action, which must not be empty; an exception
	 * needs only its class name in fields[0]. No field may be null.
	 */
	private synchronized RUIResult track(String lineTypeCode, String... fields) {
		if (!isOpen()) return RUIResult.FUNCTION_NOT_AVAIL;
		for (String field : fields) {
			if (field == null) return RUIResult.INVALID_PARAMETER;
		}
		// For an exception, fields[1] is the message, which may be empty.
		if (fields[0].isEmpty() || (fields[1].isEmpty() && !lineTypeCode.equals(EventTrack.CODE_EXCEPTION))) return RUIResult.INVALID_PARAMETER;
		// With no session open, the line carries an empty session ID.
		return log(new EventTrack(sessionID, lineTypeCode, fields));
	}

	// ===================================================================================
	// Status Check API
	// ===================================================================================
	@Override
	public RUIResult testConnection() {
		List<String> reply = query(MessageUtil.REQUEST_TYPE_TEST_CONNECTION, null, null);
		// managers is null only before createConfig succeeds.
		if (reply == null) return managers == null ? RUIResult.FUNCTION_NOT_AVAIL : RUIResult.NO_SERVER_ANSWER;
		// The first matching answer wins, checked in this order.
		if (reply.contains(MessageUtil.TEST_CONNECTION_SUCCESS)) return RUIResult.OK;
		if (reply.contains(MessageUtil.TEST_CONNECTION_INVALID_ID)) return RUIResult.TEST_CONNECTION_INVALID_PRODUCT_ID;
		if (reply.contains(MessageUtil.TEST_CONNECTION_URL_MISMATCH)) return RUIResult.TEST_CONNECTION_URL_MISMATCH;
		return RUIResult.NO_SERVER_ANSWER;
	}

	/**
	 * Kept in the config file; a running SDK turns to a SyncManager in OPTING_OUT mode, whose
	 * first sync tells the server, and nothing is logged or sent after it.
	 */
	@Override
	public synchronized RUIResult optOut() {
		if (!isOpen()) return RUIResult.FUNCTION_NOT_AVAIL;
		// Saved first, so startSyncManager below reads it and picks OPTING_OUT unless the opt-out
		// was already sent.
		configFile().setOptOut(true);
		// In CONFIGURED or during registration only the flag is set; startSDK or newRegCompleted
		// later build the sync manager from it.
		if (state == RUIState.RUNNING) {
			try {
				// The old manager is stopped and joined before its replacement is built, so the
				// two do not run together.
				syncManager.stop();
				syncManager.join();
				startSyncManager();
			} catch (RUIException ex) {
				logger.error("optOut: ", ex);
				return RUIResult.FUNCTION_NOT_AVAIL;
			}
		}
		return RUIResult.OK;
	}

	@Override
	public RUIResult checkForReachOut(MutableObject<String> newMessage, MutableInt reachOutType, MutableObject<RUIMessageType> messageType) {
		return checkMessage(newMessage, reachOutType, messageType, false);
	}

	/**
	 * Asks only for messages of the type that reachOutType holds.
	 */
	@Override
	public RUIResult checkForReachOutOfType(MutableObject<String> newMessage, MutableInt reachOutType, MutableObject<RUIMessageType> messageType) {
		return checkMessage(newMessage, reachOutType, messageType, true);
	}

	/**
	 * reachOutType is both input, the type asked for, and output, the type of the message found.
	 */
	private RUIResult checkMessage(MutableObject<String> newMessage, MutableInt reachOutType, MutableObject<RUIMessageType> messageType, boolean ofType) {
		if (newMessage == null || reachOutType == null || messageType == null) return invalidArgument();
		List<String> reply = query(MessageUtil.REQUEST_TYPE_CHECK_MESSAGE, ofType ? SectionUtil.CHECK_MESSAGE_TAG_msgType : null, reachOutType.toString());
		if (reply == null) return managers == null ? RUIResult.FUNCTION_NOT_AVAIL : RUIResult.NO_SERVER_ANSWER;
		MutableObject<String> value = new MutableObject<>("");
		MutableInt number = new MutableInt(0);
		// Without a numeric count, the outputs are left untouched.
		if (!MessageUtil.findTaggedLine(reply, MessageUtil.TAG_count, value) || !StringUtil.fromString(value.getValue(), number)) return RUIResult.NO_SERVER_ANSWER;
		// The outputs are reset only once the count is valid.
		newMessage.setValue("");
		messageType.setValue(RUIMessageType.NO_MESSAGE);
		// A count of 0 returns OK with NO_MESSAGE and an empty message.
		if (number.intValue() == 0) return RUIResult.OK;
		// The type is updated only when the reply carries a numeric one.
		if (MessageUtil.findTaggedLine(reply, MessageUtil.TAG_type, value) && StringUtil.fromString(value.getValue(), number)) reachOutType.setValue(number.intValue());
		// A URL wins when both a URL and a text are present.
		if (MessageUtil.findTaggedLine(reply, MessageUtil.TAG_url, value)) {
			messageType.setValue(RUIMessageType.URL);
		} else if (MessageUtil.findTaggedLine(reply, MessageUtil.TAG_message, value)) {
			messageType.setValue(RUIMessageType.TEXT);
		} else {
			// A nonzero count with neither fails after the outputs were already reset.
			return RUIResult.NO_SERVER_ANSWER;
		}
		newMessage.setValue(value.getValue());
		return RUIResult.OK;
	}

	@Override
	public RUIResult checkLicenseKey(String key, List<RUIKeyData> keys) {
		return licenseKey(MessageUtil.REQUEST_TYPE_CHECK_KEY, key, keys, null);
	}

	@Override
	public RUIResult setLicenseKey(String key, List<RUIKeyData> keys) {
		return setLicenseKey(key, keys, "");
	}

	/**
	 * Logs an EventSetLicenseKey line with the server's licence set ID, and the error message, when
	 * there is one, as a last field.
	 */
	@Override
	public RUIResult setLicenseKey(String key, List<RUIKeyData> keys, String errorMessage) {
		return licenseKey(MessageUtil.REQUEST_TYPE_SET_KEY, key, keys, errorMessage == null ? "" : errorMessage);
	}

	/**
	 * keys is filled with the key type and the expired, activated, blocked and allowed statuses of
	 * the server's answer. A null errorMessage marks the check, which logs nothing.
	 */
	private RUIResult licenseKey(String requestType, String key, List<RUIKeyData> keys, String errorMessage) {
		if (!isOpen()) return RUIResult.FUNCTION_NOT_AVAIL;
		if (key == null || key.isEmpty()) return RUIResult.INVALID_LICENSE_KEY;
		if (keys == null) return RUIResult.INVALID_PARAMETER;
		List<String> reply = query(requestType, SectionUtil.QUERY_LICENSE_TAG_licenseKey, key);
		if (reply == null) return RUIResult.NO_SERVER_ANSWER;
		// Each row gives a tag and, where there is one, the other tag accepted in its place; row
		// order is the order of the entries in keys.
		String[][] tags = { { MessageUtil.TAG_licenseType }, { MessageUtil.TAG_expired }, { MessageUtil.TAG_activated },
				{ MessageUtil.TAG_blocked, MessageUtil.TAG_blacklisted }, { MessageUtil.TAG_allowed, MessageUtil.TAG_whitelisted } };
		List<RUIKeyData> answer = new ArrayList<>(MessageUtil.LICENSE_ARRAY_SIZE);
		for (int i = 0; i < MessageUtil.LICENSE_ARRAY_SIZE; i++) {
			MutableObject<String> value = new MutableObject<>("");
			MutableInt id = new MutableInt(0);
			// The second tag is tried only when the first is missing.
			boolean found = MessageUtil.findTaggedLine(reply, tags[i][0], value) || (tags[i].length > 1 && MessageUtil.findTaggedLine(reply, tags[i][1], value));
			// Any missing or non-numeric value fails the whole call and leaves keys unchanged.
			if (!found || !StringUtil.fromString(value.getValue(), id)) return RUIResult.NO_SERVER_ANSWER;
			// Unknown ids become UNKNOWN through fromId.
			answer.add(i == 0 ? RUIKeyType.fromId(id.intValue()) : RUIKeyStatus.fromId(id.intValue()));
		}
		// keys is replaced only after all five entries were read.
		keys.clear();
		keys.addAll(answer);
		if (errorMessage == null) return RUIResult.OK;
		MutableObject<String> licenseSetID = new MutableObject<>("");
		// Its result is not checked: when the reply has no licence set ID tag, the empty string is
		// logged.
		MessageUtil.findTaggedLine(reply, MessageUtil.TAG_licenseSetID, licenseSetID);
		// The monitor is taken only for the log write, since the server request above ran without
		// it.
		synchronized (this) {
			return log(new EventSetLicenseKey(licenseSetID.getValue(), keys, sessionID), errorMessage);
		}
	}

	/**
	 * Runs a Status Check API request once the SDK is configured and not stopped; null when it is
	 * not, or when no valid reply came.
	 */
	private List<String> query(String requestType, String dataTag, String dataValue) {
		SDKManagers current;
		synchronized (this) {
			// Copying managers under the lock lets the request below wait on the server without
			// blocking other calls.
			if (managers == null || state == RUIState.STOPPED) return null;
			current = managers;
		}
		return new StatusCheckRequest(current, requestType, dataTag, dataValue).makeRequest();
	}

	// ===================================================================================
	/**
	 * Data and events are taken from createConfig until stopSDK, but not once registration failed.
	 */
	private synchronized boolean isOpen() {
		// CREATED, ABORTED and STOPPED refuse data and events.
		return state == RUIState.CONFIGURED || state == RUIState.NEW_REGISTRATION_RUNNING || state == RUIState.RUNNING;
	}

	/**
	 * An invalid argument is named only once the call itself is allowed.
	 */
	private RUIResult invalidArgument() {
		return isOpen() ? RUIResult.INVALID_PARAMETER : RUIResult.FUNCTION_NOT_AVAIL;
	}

	private ConfigFile configFile() {
		return managers.getConfigManager().getFile();
	}

	private RUIResult log(EventInfo event) {
		return log(event, "");
	}

	/**
	 * Writes the event's line, with the message as a last field when there is one; an opted-out
	 * client logs nothing.
	 */
	private RUIResult log(EventInfo event, String message) {
		// When opted out, the event is dropped but OK is returned, so callers see no difference.
		if (configFile().getOptOut()) return RUIResult.OK;
		// The message follows a '$' separator and is quoted by quoteField.
		String line = event.formatLogEntry(configFile()) + (message.isEmpty() ? "" : "$" + EventInfo.quoteField(message));
		return logWriter.write(line) ? RUIResult.OK : RUIResult.IO_ERROR;
	}
}
