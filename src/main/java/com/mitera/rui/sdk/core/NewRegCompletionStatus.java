/*
 * How a new registration ended; RUISDKImpl aborts on anything but SUCCESS.
 */
package com.mitera.rui.sdk.core;

public enum NewRegCompletionStatus {
	SUCCESS, RETRIES_EXHAUSTED
}
