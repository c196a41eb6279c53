/*
 * Sends one request body to the server and returns the reply split into lines, with null standing
 * for any failure. post(String) picks the transport from the configured protocol and, for HTTPS
 * with fallback, retries over encrypted HTTP only when the first attempt threw. The private post
 * builds the URL, headers and body, checks the status and Server header, decrypts when the reply
 * says it is not clear text, and rejects a reply reporting an invalid signature. crypt serves both
 * directions with the key from the app config, and formatDataSections builds the data sections
 * that subclasses append after the standard payload.
 */
package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.RUIProtocol;
import com.mitera.rui.sdk.config.ConfigAppTO;
import com.mitera.rui.sdk.core.SDKManagers;
import com.mitera.rui.sdk.section.SectionUtil;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FlaggedString;
import com.mitera.rui.sdk.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * The HTTP exchange that every request shares: the body is posted to the call-home URL, AES
 * encrypted (a random 16-byte IV, then AES/CBC/PKCS5Padding) for HTTP plus encryption and clear
 * for HTTPS, and a reply counts only when it carries the "Server: RUI" header.
 */
public abstract class RequestBase {

	// ===================================================================================
	// Members
	// ===================================================================================
	private static final Logger logger = DebugLog.getLogger(RequestBase.class, Level.ALL);
	/**
	 * These timeouts apply per attempt, so a failing HTTPS-with-fallback request can wait out both
	 * attempts' timeouts in turn.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 30000;
	/**
	 * AES block size; the IV travels as the first 16 bytes of each encrypted body and is read back
	 * from the first 16 bytes of an encrypted reply.
	 */
	private static final int IV_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();
	protected final SDKManagers managers;

	// ===================================================================================
	protected RequestBase(SDKManagers managers) {
		this.managers = managers;
	}

	// ===================================================================================
	/**
	 * Posts the payload and returns the reply's lines, or null when no valid reply came. HTTPS
	 * with fallback retries over HTTP plus encryption when the TLS connection fails.
	 */
	protected List<String> post(String payload) {
		RUIProtocol protocol = managers.getConfigManager().getApp().protocol;
		try {
			// HTTPS_WITH_FALLBACK first goes over HTTPS because it is not HTTP_PLUS_ENCRYPTION.
			// Only a thrown exception leads to the fallback; a reply that arrives but fails the
			// status, Server header or signature check makes the inner post return null, which is
			// returned here without a retry.
			return post(payload, protocol == RUIProtocol.HTTP_PLUS_ENCRYPTION);
		} catch (IOException | GeneralSecurityException ex) {
			logger.error("Request failed: ", ex);
			if (protocol != RUIProtocol.HTTPS_WITH_FALLBACK) return null;
		}
		try {
			logger.info("Falling back to HTTP plus encryption.");
			return post(payload, true);
		} catch (IOException | GeneralSecurityException ex) {
			logger.error("Fallback request failed: ", ex);
			return null;
		}
	}

	// ===================================================================================
	private List<String> post(String payload, boolean encrypt) throws IOException, GeneralSecurityException {
		ConfigAppTO app = managers.getConfigManager().getApp();
		URL url = new URL((encrypt ? "http://" : "https://") + app.clientSuppliedCallHomeURL + MessageUtil.ADDITIONAL_URL_PATH);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(managers.getProxy());
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Basic proxy credentials are the Base64 of "user:password" in UTF-8; user "u" with
			// password "p" gives "Basic dTpw".
			if (!managers.getProxyUserID().isEmpty()) {
				String credentials = managers.getProxyUserID() + ":" + managers.getProxyPassword();
				conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			conn.setRequestProperty(MessageUtil.HEADER_CONTENT_TYPE, encrypt ? MessageUtil.HEADER_CONTENT_TYPE_OCTET_STREAM : MessageUtil.HEADER_CONTENT_TYPE_TEXT_PLAIN);
			conn.setRequestProperty(MessageUtil.HEADER_CONTENT_CLEAR_TEXT, encrypt ? MessageUtil.HEADER_CONTENT_CLEAR_TEXT_FALSE : MessageUtil.HEADER_CONTENT_CLEAR_TEXT_TRUE);
			conn.setRequestProperty(MessageUtil.HEADER_CONNECTION, MessageUtil.HEADER_CONNECTION_CLOSE);
			byte[] body = payload.getBytes(StandardCharsets.UTF_8);
			if (encrypt) body = crypt(Cipher.ENCRYPT_MODE, app.aesKey.data, body);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			int code = conn.getResponseCode();
			// Takes the text after the first colon of the constant, trimmed, so a constant of the
			// form "Server: RUI" yields "RUI"; with no colon, indexOf gives -1 and the whole
			// constant is used.
			String server = MessageUtil.HEADER_SERVER_RUI.substring(MessageUtil.HEADER_SERVER_RUI.indexOf(':') + 1).trim();
			if (code != HttpURLConnection.HTTP_OK || !StringUtil.same(conn.getHeaderField("Server"), server)) {
				logger.error("No valid reply: HTTP {}, server '{}'.", code, conn.getHeaderField("Server"));
				return null;
			}
			byte[] reply;
			try (InputStream in = conn.getInputStream()) {
				reply = in.readAllBytes();
			}
			// The reply's own clear-text header decides whether to decrypt, not whether the
			// request was encrypted.
			if (StringUtil.same(conn.getHeaderField(MessageUtil.HEADER_CONTENT_CLEAR_TEXT), MessageUtil.HEADER_CONTENT_CLEAR_TEXT_FALSE)) {
				reply = crypt(Cipher.DECRYPT_MODE, app.aesKey.data, reply);
			}
			// Accepts both CRLF and LF line ends; String.split drops trailing empty lines, and the
			// ArrayList copy lets callers add or remove lines, which Arrays.asList alone would not
			// allow.
			List<String> rc = new ArrayList<>(Arrays.asList(new String(reply, StandardCharsets.UTF_8).split("\r?\n")));
			if (rc.contains(MessageUtil.INVALID_SIGNATURE)) {
				logger.error("The server could not verify the request.");
				return null;
			}
			return rc;
		} finally {
			// Runs on every path, including the early null returns and thrown exceptions.
			conn.disconnect();
		}
	}

	// ===================================================================================
	/**
	 * Encrypts to IV + ciphertext, or decrypts that form back.
	 */
	private static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		if (mode == Cipher.ENCRYPT_MODE) {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			cipher.init(mode, keySpec, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			// copyOf makes an array holding the IV plus room for the ciphertext, and arraycopy
			// fills that room; a 20-byte body pads to 32 bytes of ciphertext, giving 48 bytes in
			// all.
			byte[] rc = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, rc, IV_LENGTH, encrypted.length);
			return rc;
		}
		// Decryption expects the same layout, with the first 16 bytes as the IV and the rest as
		// ciphertext, so a shorter reply cannot hold an IV.
		if (data.length < IV_LENGTH) throw new GeneralSecurityException("Reply shorter than its IV.");
		cipher.init(mode, keySpec, new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	// ===================================================================================
	/**
	 * The sections that a new registration and a sync carry: product, system with the fingerprints,
	 * licence and custom data, then the instructions.
	 */
	protected String formatDataSections(boolean sendReachOut, boolean optOut) {
		StringBuilder rc = new StringBuilder(2048);
		rc.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_product))
			.append(SectionUtil.formatTaggedValue(SectionUtil.APP_PRODUCT_INFO_TAG_version, managers.productVersion))
			.append(SectionUtil.formatTaggedValue(SectionUtil.APP_PRODUCT_INFO_TAG_buildNum, managers.productBuildNumber))
			.append(SectionUtil.formatTaggedValue(SectionUtil.APP_PRODUCT_INFO_TAG_edition, managers.productEdition))
			.append(SectionUtil.formatTaggedValue(SectionUtil.APP_PRODUCT_INFO_TAG_language, managers.productLanguage));
		rc.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_system))
			.append(managers.getSystemInfo().getFormattedPayload());
		// Tag i is paired with licenseData[i], so this order has to follow the order of the
		// licenseData slots; the five tags read indexes 0 to 4, so LICENSE_ARRAY_SIZE must be at
		// least five.
		String[] licenseTags = { SectionUtil.LICENSING_INFO_TAG_keyType, SectionUtil.LICENSING_INFO_TAG_keyExpired,
				SectionUtil.LICENSING_INFO_TAG_keyActivated, SectionUtil.LICENSING_INFO_TAG_keyBlacklisted,
				SectionUtil.LICENSING_INFO_TAG_keyWhitelisted };
		rc.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_license));
		for (int i = 0; i < licenseTags.length; i++) {
			rc.append(SectionUtil.formatTaggedValue(licenseTags[i], managers.licenseData[i]));
		}
		rc.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_custom));
		FlaggedString[] custom = managers.customProperties;
		// The slot index itself is the tag, passed as a short, and all 100 slots go through
		// formatTaggedValue.
		for (short i = 0; i < custom.length; i++) {
			rc.append(SectionUtil.formatTaggedValue(i, custom[i]));
		}
		rc.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_instructions))
			.append(SectionUtil.formatTaggedValue(SectionUtil.INSTRUCTIONS_TAG_sendReachout, StringUtil.toString(sendReachOut)))
			.append(SectionUtil.formatTaggedValue(SectionUtil.INSTRUCTIONS_TAG_optingOut, StringUtil.toString(optOut)));
		return rc.toString();
	}
}
