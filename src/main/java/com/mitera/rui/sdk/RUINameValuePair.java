package com.mitera.rui.sdk;

/**
 * One custom value of a trackEventCustom call.
 */
public class RUINameValuePair {
	public final String name;
	public final String value;

	/**
	 * The name must be non-empty and the value non-null, or trackEventCustom refuses the whole
	 * list.
	 */
	public RUINameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
