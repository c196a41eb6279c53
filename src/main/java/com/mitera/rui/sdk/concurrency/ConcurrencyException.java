package com.mitera.rui.sdk.concurrency;

import com.mitera.rui.sdk.util.RUIException;

/**
 * A lock, wait or thread operation that failed.
 */
public class ConcurrencyException extends RUIException {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by RUIThread.join when the joining thread is interrupted.
	 */
	public ConcurrencyException(String message, Throwable cause) {
		super(message, cause);
	}
}
