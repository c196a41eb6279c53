package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.config.ConfigFile;

/**
 * A tracked session start or stop, event or exception: the common head followed by the call's
 * fields in order. The line type code tells which call wrote it.
 */
public class EventTrack extends EventInfo {

	public static final String CODE_SESSION_START = "0010";
	public static final String CODE_SESSION_STOP = "0011";
	public static final String CODE_EVENT = "0020";
	public static final String CODE_EVENT_NUMERIC = "0021";
	public static final String CODE_EVENT_TEXT = "0022";
	public static final String CODE_EVENT_CUSTOM = "0023";
	public static final String CODE_EXCEPTION = "0030";

	/**
	 * Kept as passed, not copied; the array order is the order of the fields in the line.
	 */
	private final String[] fields;

	public EventTrack(String containingSessionID, String lineTypeCode, String... fields) {
		super(containingSessionID, lineTypeCode);
		this.fields = fields;
	}

	@Override
	public String formatLogEntry(ConfigFile configFile) {
		StringBuilder rc = new StringBuilder(formatLogEntryBase(configFile));
		for (String field : fields) {
			// Each field is quoted separately. An empty field leaves two '$' side by side, and a
			// null field throws NullPointerException. Fields c, a, sync end the line with
			// $c$a$sync.
			rc.append('$').append(quoteField(field));
		}
		return rc.toString();
	}
}
