package com.mitera.rui.sdk.config;

/**
 * The version strings the SDK sends; sdkVersionRequest goes into every request's SDKVERSION.
 */
public class ConfigVersionTO {
	/**
	 * Fixed when the class is built: version and revision joined by a dot.
	 */
	public final String sdkVersionRequest = PomVersionData.getFullVersionString();
}
