package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeUtil;

/**
 * One line of the log file. Every line starts with the common head
 * "<lineTypeCode>$<unix seconds>$<client ID>$<containing session ID>", and each subclass appends
 * its own '$'-separated fields.
 */
public class EventInfo {

	public final String containingSessionID;
	public final String lineTypeCode;
	public final long timestamp;

	public EventInfo(String containingSessionID, String lineTypeCode) {
		this.containingSessionID = containingSessionID;
		this.lineTypeCode = lineTypeCode;
		// Taken when the event is created, not when it is written, in whole seconds.
		timestamp = TimeUtil.now().sec;
	}

	// ===================================================================================
	public String formatLogEntry(ConfigFile configFile) {
		return formatLogEntryBase(configFile);
	}

	// ===================================================================================
	protected String formatLogEntryBase(ConfigFile configFile) {
		StringBuilder rc = new StringBuilder(128);
		rc.append(lineTypeCode).append('$').append(StringUtil.toString(timestamp))
			.append('$').append(configFile.getClientID()).append('$').append(quoteField(containingSessionID));
		return rc.toString();
	}

	// ===================================================================================
	/**
	 * A free-text field with its '$' and line breaks quoted, so it cannot split the line.
	 */
	public static String quoteField(String value) {
		// quote doubles existing backslashes before line breaks become the two characters \n, so a
		// typed backslash-n stays distinguishable: a$b, a line break, then c gives a\$b\nc. A null
		// value throws NullPointerException.
		return StringUtil.quote(value, "$").replace("\n", "\\n").replace("\r", "\\r");
	}
}
