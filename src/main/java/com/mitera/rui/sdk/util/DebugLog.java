package com.mitera.rui.sdk.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Hands out the log4j 2 logger of a class with the level the class asks for.
 */
public final class DebugLog {

	private DebugLog() {
		super();
	}

	// ===================================================================================
	public static Logger getLogger(Class<?> cls, Level level) {
		// Changes the running log4j configuration for this name, so the level holds for every
		// logger of the class, and a later call for the same class replaces it.
		Configurator.setLevel(cls.getName(), level);
		return LogManager.getLogger(cls);
	}
}
