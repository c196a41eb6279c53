package com.mitera.rui.sdk.core;

/**
 * Told once when the new registration has ended, with how it ended.
 */
public interface NewRegCompletionHandler {
	/**
	 * RUISDKImpl ignores the call unless registration is still running.
	 */
	void newRegCompleted(NewRegCompletionStatus status);
}
