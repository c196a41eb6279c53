/*
 * Small null-tolerant string helpers: hex decoding, number and boolean text in both directions,
 * comparison, tuple formatting and backslash quoting. Failing input gives an empty array, false or
 * an unchanged target rather than an exception, except that quote needs a non-null string.
 */
package com.mitera.rui.sdk.util;

import org.apache.commons.lang3.mutable.MutableInt;

public final class StringUtil {

	/**
	 * The escape character that quote puts before each quotable character and before itself.
	 */
	private static final char QUOTE_CHAR = '\\';

	private StringUtil() {
		super();
	}

	// ===================================================================================
	/**
	 * "0aff" gives {0x0a, 0xff}; an odd length or a non-hex digit gives an empty array.
	 */
	public static byte[] hexDecodeString(String hex) {
		// Null or odd-length input is refused before allocating, so each output byte always has
		// two digits.
		if (hex == null || hex.length() % 2 != 0) return new byte[0];
		byte[] rc = new byte[hex.length() / 2];
		for (int i = 0; i < rc.length; i++) {
			// Character.digit accepts upper- and lowercase hex and returns -1 for any other
			// character, which the next check turns into an empty result.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) return new byte[0];
			// For "af", hi is 10 and lo is 15, so (10 << 4) | 15 is 175; the byte cast stores it
			// as -81.
			rc[i] = (byte) ((hi << 4) | lo);
		}
		return rc;
	}

	// ===================================================================================
	public static String toString(boolean value) {
		return Boolean.toString(value);
	}

	public static String toString(int value) {
		return Integer.toString(value);
	}

	public static String toString(long value) {
		return Long.toString(value);
	}

	// ===================================================================================
	public static boolean same(String a, String b) {
		// Two nulls count as the same; exactly one null does not.
		return a == null ? b == null : a.equals(b);
	}

	// ===================================================================================
	public static boolean startsWith(String s, String prefix) {
		// Either argument being null gives false instead of throwing.
		return s != null && prefix != null && s.startsWith(prefix);
	}

	// ===================================================================================
	/**
	 * Parses a decimal int into value; false, and value unchanged, when s is not one.
	 */
	public static boolean fromString(String s, MutableInt value) {
		try {
			// Trimming lets " 42 " parse. Text out of int range, such as "2147483648", throws
			// NumberFormatException and gives false with value untouched.
			value.setValue(Integer.parseInt(s.trim()));
			return true;
		} catch (NumberFormatException | NullPointerException ex) {
			return false;
		}
	}

	// ===================================================================================
	/**
	 * ("800", "600") gives "(800,600)".
	 */
	public static String formatTuple(String v1, String v2) {
		return "(" + v1 + "," + v2 + ")";
	}

	public static String formatTuple(String v1, String v2, String v3) {
		return "(" + v1 + "," + v2 + "," + v3 + ")";
	}

	// ===================================================================================
	/**
	 * Puts a backslash before each character of s that is in quotable, and before each backslash:
	 * quote("a&b", "&") gives "a\&b".
	 */
	public static String quote(String s, String quotable) {
		// A null s throws NullPointerException here; only quotable is searched with indexOf.
		StringBuilder rc = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash in the input is always doubled, so it can't be read as the start of a
			// quote: quote("a\b$", "$") gives "a\\b\$".
			if (c == QUOTE_CHAR || quotable.indexOf(c) != -1) rc.append(QUOTE_CHAR);
			rc.append(c);
		}
		return rc.toString();
	}
}
