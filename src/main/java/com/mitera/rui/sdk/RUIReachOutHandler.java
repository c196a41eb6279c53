package com.mitera.rui.sdk;

/**
 * Implemented by the application to show a ReachOut message that a sync brought: a window of
 * width x height at the given screen position, with the message content.
 */
public interface RUIReachOutHandler {
	/**
	 * Must be set before startSDK; it is refused after CONFIGURED.
	 */
	void reachOut(String width, String height, int position, String message);
}
