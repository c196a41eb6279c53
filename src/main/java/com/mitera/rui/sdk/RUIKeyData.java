package com.mitera.rui.sdk;

/**
 * One item of a licence key answer: its key type or one of its statuses.
 */
public interface RUIKeyData {
	/**
	 * The number stored for this item; each enum's fromId maps it back.
	 */
	int getId();
}
