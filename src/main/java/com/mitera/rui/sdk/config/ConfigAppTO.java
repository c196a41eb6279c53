/*
 * Holds one app's configuration as passed in at setup, plus two values derived from it in the
 * constructor: the decoded AES key and the hashed product ID. Every field is final except the
 * reach-out-on-auto-sync flag, which can change while the SDK runs and is read and written only
 * under the object's monitor. fullPathName builds paths under the effective config directory.
 */
package com.mitera.rui.sdk.config;

import com.mitera.rui.sdk.RUIProtocol;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.KeyVO;
import com.mitera.rui.sdk.util.StringUtil;

public class ConfigAppTO {

	// ===================================================================================
	// Members
	// ===================================================================================
	public final String clientSuppliedConfigFilePath;
	public final String effectiveConfigFilePath;
	public final String clientSuppliedCallHomeURL;
	public final RUIProtocol protocol;
	public final String aesKeyHex;
	/**
	 * The key bytes are built from aesKeyHex once, so the hex and binary forms always describe the
	 * same key.
	 */
	public final KeyVO aesKey;
	public final String productID;
	public final String productIDHash;
	public final String appName;
	public final boolean multiSessionEnabled;
	/**
	 * The only mutable setting; other threads read it through the synchronized getter.
	 */
	private boolean reachOutOnAutoSync;
	public final String appSessionID;
	
	// ==========================================================================================
	public ConfigAppTO (
			String clientSuppliedConfigFilePath,
			String effectiveConfigFilePath,
			String clientSuppliedCallHomeURL,
			RUIProtocol protocol,
			String aesKeyHex,
			String productID,
			String appName,
			boolean multiSessionEnabled,
			boolean reachOutOnAutoSync,
			String appSessionID) {
		
		this.clientSuppliedConfigFilePath = clientSuppliedConfigFilePath;
		this.effectiveConfigFilePath = effectiveConfigFilePath;
		this.clientSuppliedCallHomeURL = clientSuppliedCallHomeURL;
		this.protocol = protocol;
		this.aesKeyHex = aesKeyHex;
		aesKey = new KeyVO ();
		// Hex text is decoded to raw bytes; two hex characters make one byte.
		aesKey.data = StringUtil.hexDecodeString(aesKeyHex);
		this.productID = productID;
		// The hash is computed once here, so later readers do not recompute it.
		productIDHash = ConfigUtil.productIDHash(productID);
		this.appName = appName;
		this.multiSessionEnabled = multiSessionEnabled;
		this.reachOutOnAutoSync = reachOutOnAutoSync;
		this.appSessionID = appSessionID;
   }

	// ===========================================================================================
	public String fullPathName(String filename) {
		StringBuilder rc = new StringBuilder(256);
		// Joins directory, separator and file name; with a directory "/cfg", a separator "/" and
		// the name "a.log", the result is "/cfg/a.log".
		rc.append(effectiveConfigFilePath).append(FileUtil.PATH_SEP_STRING).append(filename);
		return rc.toString();
	}

	public void setReachOutOnAutoSync (boolean reachOutOnAutoSync) {
		// Locks this instance so a change made on the app thread is seen by the sync thread's
		// reads.
		synchronized (this) {
			this.reachOutOnAutoSync = reachOutOnAutoSync;
		}
	}
	
	public boolean getReachOutOnAutoSync () {
		synchronized (this) {
			return reachOutOnAutoSync;
		}
	}

}
