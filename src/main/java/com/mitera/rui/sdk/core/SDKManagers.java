/*
 * Gathers in one object the state that every request reads while formatting and posting: four
 * collaborators that are fixed at construction, proxy settings that can be replaced at any time,
 * and the product, licence and custom slots whose values the application fills in. The constructor
 * gives every licence and custom slot its own FlaggedString, so readers such as
 * RequestBase.formatDataSections can index any slot without a null check.
 */
package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.message.MessageUtil;
import com.mitera.rui.sdk.section.SystemInfo;
import com.mitera.rui.sdk.util.FlaggedString;

import java.net.Proxy;

/**
 * What the managers and messages share: the configuration, the ReachOut manager, the system
 * information, the registration's completion handler, the proxy, and the product, licence and
 * custom data that the application set, sent with every new registration and sync.
 */
public class SDKManagers {

	// ===================================================================================
	// Members
	// ===================================================================================
	public static final int CUSTOM_PROPERTY_COUNT = 100;
	public final FlaggedString productEdition = new FlaggedString();
	public final FlaggedString productLanguage = new FlaggedString();
	public final FlaggedString productVersion = new FlaggedString();
	public final FlaggedString productBuildNumber = new FlaggedString();
	/** key type, expired, activated, blocked and allowed, as their ids */
	public final FlaggedString[] licenseData = new FlaggedString[MessageUtil.LICENSE_ARRAY_SIZE];
	/**
	 * One hundred slots, each sent with its index as the tag; every index fits in a short, which
	 * is the type formatDataSections loops with.
	 */
	public final FlaggedString[] customProperties = new FlaggedString[CUSTOM_PROPERTY_COUNT];

	private final ConfigManager configManager;
	private final ReachOutManager reachOutManager;
	private final SystemInfo systemInfo;
	private final NewRegCompletionHandler newRegCompletionHandler;
	/**
	 * Volatile so a proxy set on one thread is seen by the thread that posts; NO_PROXY means a
	 * direct connection, and an empty user ID means no Proxy-Authorization header is sent.
	 */
	private volatile Proxy proxy = Proxy.NO_PROXY;
	private volatile String proxyUserID = "";
	private volatile String proxyPassword = "";

	// ===================================================================================
	public SDKManagers(ConfigManager configManager, ReachOutManager reachOutManager, SystemInfo systemInfo,
			NewRegCompletionHandler newRegCompletionHandler) {
		this.configManager = configManager;
		this.reachOutManager = reachOutManager;
		this.systemInfo = systemInfo;
		this.newRegCompletionHandler = newRegCompletionHandler;
		for (int i = 0; i < licenseData.length; i++) licenseData[i] = new FlaggedString();
		for (int i = 0; i < customProperties.length; i++) customProperties[i] = new FlaggedString();
	}

	// ===================================================================================
	public ConfigManager getConfigManager() {
		return configManager;
	}

	public ReachOutManager getReachOutManager() {
		return reachOutManager;
	}

	public SystemInfo getSystemInfo() {
		return systemInfo;
	}

	public NewRegCompletionHandler getNewRegCompletionHandler() {
		return newRegCompletionHandler;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public String getProxyUserID() {
		return proxyUserID;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * The three fields are written one after another; userID must not be null, because the next
	 * post calls isEmpty on it.
	 */
	public void setProxy(Proxy proxy, String userID, String password) {
		this.proxy = proxy;
		this.proxyUserID = userID;
		this.proxyPassword = password;
	}
}
