package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.core.SDKManagers;

import java.util.List;

/**
 * Tells the server the client is alive while syncs are held back.
 */
public class Ping extends RequestBase {

	public Ping(SDKManagers managers) {
		super(managers);
	}

	// ===================================================================================
	public boolean makeRequest() {
		List<String> reply = post(MessageUtil.formatRequestStandardPayload(managers.getConfigManager(), MessageUtil.REQUEST_TYPE_PING, true));
		// Succeeds only when one whole reply line is exactly "OK".
		return reply != null && reply.contains(MessageUtil.PING_SUCCESS);
	}
}
