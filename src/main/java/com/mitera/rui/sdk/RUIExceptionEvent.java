package com.mitera.rui.sdk;

/**
 * An exception the application caught and wants tracked: its class, message and stack trace.
 */
public class RUIExceptionEvent {
	public final String className;
	public final String message;
	public final String stackTrace;

	/**
	 * Frames are joined by '|' into one string, and a null message becomes "", so no field is ever
	 * null.
	 */
	public RUIExceptionEvent(Throwable throwable) {
		className = throwable.getClass().getName();
		message = throwable.getMessage() == null ? "" : throwable.getMessage();
		StringBuilder trace = new StringBuilder(256);
		for (StackTraceElement element : throwable.getStackTrace()) {
			if (trace.length() > 0) trace.append('|');
			trace.append(element);
		}
		stackTrace = trace.toString();
	}
}
