package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.core.SDKManagers;

import java.util.List;

/**
 * Registers a new client: the server answers its client ID and config, which go into the config
 * file.
 */
public class NewRegistration extends RequestBase {

	private final boolean reachOut;
	private final boolean optOut;

	public NewRegistration(SDKManagers managers, boolean reachOut, boolean optOut) {
		super(managers);
		this.reachOut = reachOut;
		this.optOut = optOut;
	}

	// ===================================================================================
	/**
	 * True once the server has handed a client ID.
	 */
	public boolean makeRequest() {
		// Client ID and config version are left out because a new client has none yet.
		String payload = MessageUtil.formatRequestStandardPayload(managers.getConfigManager(), MessageUtil.REQUEST_TYPE_NEW_REG, false)
				+ formatDataSections(reachOut, optOut);
		List<String> reply = post(payload);
		if (reply == null) return false;
		ConfigFile configFile = managers.getConfigManager().getFile();
		// Only a missing client ID fails the call. The config and reach-out results are ignored,
		// and the reach-out section is read only when one was requested.
		if (!MessageUtil.processClientIDLine(reply, configFile)) return false;
		MessageUtil.processConfigSection(reply, configFile);
		if (reachOut) MessageUtil.processReachOutSection(reply, managers.getReachOutManager());
		return true;
	}
}
