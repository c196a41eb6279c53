package com.mitera.rui.sdk.util;

/**
 * A condition the SDK cannot work under, such as an unknown operating system.
 */
public class FatalException extends RUIException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; unlike RUIException it takes no cause.
	 */
	public FatalException(String message) {
		super(message);
	}
}
