package com.mitera.rui.sdk.util;

/**
 * The raw bytes of a key.
 */
public class KeyVO {
	/**
	 * Empty rather than null until a caller assigns another array.
	 */
	public byte[] data = new byte[0];
}
