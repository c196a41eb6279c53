package com.mitera.rui.sdk.util;

/**
 * A string that remembers whether it has ever been set, so an unset value can be left out.
 */
public class FlaggedString {

	private String value = "";
	private boolean set = false;

	public synchronized void set(String value) {
		this.value = value;
		// Setting "" still counts as set, which is what tells it apart from never set.
		set = true;
	}

	public synchronized String get() {
		return value;
	}

	public synchronized boolean hasBeenSet() {
		return set;
	}
}
