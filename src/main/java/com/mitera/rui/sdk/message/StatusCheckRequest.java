package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.core.SDKManagers;
import com.mitera.rui.sdk.section.SectionUtil;

import java.util.List;

/**
 * A query of the Status Check API (testconn, keycheck, keyset, msgcheck): the standard payload,
 * with the client ID once there is one, then an optional REQUESTDATA line.
 */
public class StatusCheckRequest extends RequestBase {

	private final String requestType;
	private final String dataTag;
	private final String dataValue;

	/**
	 * A null dataTag sends no REQUESTDATA section.
	 */
	public StatusCheckRequest(SDKManagers managers, String requestType, String dataTag, String dataValue) {
		super(managers);
		this.requestType = requestType;
		this.dataTag = dataTag;
		this.dataValue = dataValue;
	}

	// ===================================================================================
	/**
	 * The reply's lines, or null when no valid reply came.
	 */
	public List<String> makeRequest() {
		ConfigManager cm = managers.getConfigManager();
		// The client-ID flag follows whether the config file holds a non-empty ID, so the same
		// request works before and after an ID is assigned.
		StringBuilder payload = new StringBuilder(MessageUtil.formatRequestStandardPayload(cm, requestType, !cm.getFile().getClientID().isEmpty()));
		if (dataTag != null) {
			// The tagged value follows its section header directly. dataValue is passed through as
			// given and is not checked here.
			payload.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_requestdata)).append(SectionUtil.formatTaggedValue(dataTag, dataValue));
		}
		return post(payload.toString());
	}
}
