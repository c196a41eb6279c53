package com.mitera.rui.sdk;

/**
 * How requests reach the call-home server: HTTP with an AES-encrypted body, HTTPS, or HTTPS that
 * falls back to HTTP with an encrypted body when the TLS connection fails.
 */
public enum RUIProtocol {
	/**
	 * Every protocol but HTTPS needs a 32-digit hex AES key in createConfig.
	 */
	HTTP_PLUS_ENCRYPTION, HTTPS, HTTPS_WITH_FALLBACK
}
