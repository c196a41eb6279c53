package com.mitera.rui.sdk.config;

import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.TimeUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * The values the server hands the client, kept in a file in the config folder and written again on
 * every change: client ID, config version, permanent disable, back-off, auto-sync threshold and
 * the opt-out choice with whether the server took it. The feature-seen list lives only in memory.
 */
public class ConfigFile {

	// ===================================================================================
	// Members
	// ===================================================================================
	private static final Logger logger = DebugLog.getLogger(ConfigFile.class, Level.ALL);
	// keys, also the server's CONFIG tags without the colon
	public static final String KEY_clientID = "CLIENTID";
	public static final String KEY_configVersion = "CONFIGVERSION";
	public static final String KEY_permanentDisable = "PERMANENTDISABLE";
	public static final String KEY_backoff = "BACKOFF";
	public static final String KEY_autoSyncThreshold = "AUTOSYNCTHRESHOLD";
	/**
	 * update sets only CONFIGVERSION, PERMANENTDISABLE, AUTOSYNCTHRESHOLD and BACKOFFUNTIL; the
	 * other keys have their own setters.
	 */
	public static final String KEY_backoffUntil = "BACKOFFUNTIL";
	public static final String KEY_optOut = "OPTOUT";
	public static final String KEY_optOutSent = "OPTOUTSENT";

	private final String path;
	private final Properties values = new Properties();
	/**
	 * Not stored, so it is empty again after every restart.
	 */
	private final List<String> transientFeatureSeenList = new ArrayList<>();

	// ===================================================================================
	public ConfigFile(String path) throws IOException {
		this.path = path;
		// A missing file means defaults until the first set writes it; other read errors reach the
		// caller.
		try (InputStream in = new FileInputStream(path)) {
			values.load(in);
		} catch (FileNotFoundException ex) {
			logger.info("No config file '{}' yet.", path);
		}
	}

	// ===================================================================================
	public synchronized String getClientID() {
		// Empty until registration stores one; startSDK registers whenever it is empty.
		return values.getProperty(KEY_clientID, "");
	}

	public synchronized void setClientID(String clientID) {
		set(KEY_clientID, clientID);
	}

	public synchronized String getConfigVersion() {
		// Defaults when a key is absent: version "0", no permanent disable, 1440 minutes, no
		// back-off.
		return values.getProperty(KEY_configVersion, "0");
	}

	public synchronized boolean getPermanentDisableFlag() {
		return Boolean.parseBoolean(values.getProperty(KEY_permanentDisable, "false"));
	}

	public synchronized int getAutoSyncTimeThresholdMin() {
		// update stores only parsed ints, so a bad value here can only come from the file itself.
		return Integer.parseInt(values.getProperty(KEY_autoSyncThreshold, "1440"));
	}

	public synchronized boolean isDuringBackoff() {
		// BACKOFFUNTIL is an absolute time in seconds, compared with now.
		return TimeUtil.now().sec < Long.parseLong(values.getProperty(KEY_backoffUntil, "0"));
	}

	public synchronized boolean getOptOut() {
		return Boolean.parseBoolean(values.getProperty(KEY_optOut, "false"));
	}

	public synchronized void setOptOut(boolean optOut) {
		set(KEY_optOut, Boolean.toString(optOut));
	}

	public synchronized boolean getOptOutSent() {
		return Boolean.parseBoolean(values.getProperty(KEY_optOutSent, "false"));
	}

	public synchronized void setOptOutSent(boolean optOutSent) {
		set(KEY_optOutSent, Boolean.toString(optOutSent));
	}

	public synchronized void clearTransientFeatureSeenlist() {
		transientFeatureSeenList.clear();
	}

	// ===================================================================================
	/**
	 * Takes one line of the server's CONFIG section; the tag may end in its colon. A BACKOFF of n
	 * seconds holds syncs back until n seconds from now. Unknown tags and values that are not
	 * numbers where one is due are logged and left out.
	 */
	public synchronized void update(String tag, String value) {
		// "BACKOFF:" and "BACKOFF" both map to the same key.
		String key = tag.endsWith(":") ? tag.substring(0, tag.length() - 1) : tag;
		String v = value.trim();
		try {
			if (key.equals(KEY_backoff)) {
				set(KEY_backoffUntil, Long.toString(TimeUtil.now().sec + Long.parseLong(v)));
			} else if (key.equals(KEY_autoSyncThreshold)) {
				set(key, Integer.toString(Integer.parseInt(v)));
			} else if (key.equals(KEY_configVersion) || key.equals(KEY_permanentDisable)) {
				set(key, v);
			} else {
				logger.info("Unknown config tag '{}' ignored.", tag);
			}
		} catch (NumberFormatException ex) {
			logger.error("Config tag '{}' has no number: '{}'.", tag, value);
		}
	}

	// ===================================================================================
	private void set(String key, String value) {
		values.setProperty(key, value);
		// Every set rewrites the whole file. A failed write is only logged, and the value stays in
		// memory.
		try (OutputStream out = new FileOutputStream(path)) {
			values.store(out, null);
		} catch (IOException ex) {
			logger.error("Unable to write config file '{}': ", path, ex);
		}
	}
}
