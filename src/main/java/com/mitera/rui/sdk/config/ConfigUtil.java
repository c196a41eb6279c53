package com.mitera.rui.sdk.config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ConfigUtil {

	private ConfigUtil() {
		super();
	}

	// ===================================================================================
	/**
	 * The SHA-256 of the product ID as lowercase hex; it names the product's files in the config
	 * folder, so several products can share one folder.
	 */
	public static String productIDHash(String productID) {
		return sha256Hex(productID);
	}

	/**
	 * The SHA-256 of the text's UTF-8 bytes as lowercase hex.
	 */
	public static String sha256Hex(String text) {
		try {
			// A SHA-256 digest is always 32 bytes, so the result is 64 hex digits.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder rc = new StringBuilder(64);
			for (byte b : digest) {
				// %02x keeps the leading zero and treats the byte as unsigned, e.g. 0x0a gives
				// "0a" and -1 gives "ff".
				rc.append(String.format("%02x", b));
			}
			return rc.toString();
		} catch (NoSuchAlgorithmException ex) {
			// Every Java platform must provide SHA-256, so this path is not expected to run.
			throw new IllegalStateException("SHA-256 missing from the JVM", ex);
		}
	}
}
