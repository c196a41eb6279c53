package com.mitera.rui.sdk.util;

/**
 * Base of the SDK's checked exceptions.
 */
public class RUIException extends Exception {

	private static final long serialVersionUID = 1L;

	public RUIException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying exception for getCause.
	 */
	public RUIException(String message, Throwable cause) {
		super(message, cause);
	}
}
