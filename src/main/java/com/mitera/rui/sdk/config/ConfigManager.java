package com.mitera.rui.sdk.config;

/**
 * Joins the application configuration, the config file, the timing settings and the version.
 */
public class ConfigManager {

	private final ConfigAppTO app;
	private final ConfigFile file;
	private final ConfigSettings settings;
	private final ConfigVersionTO version = new ConfigVersionTO();

	/**
	 * Holds the three objects as given and shares them with everyone who holds this manager.
	 */
	public ConfigManager(ConfigAppTO app, ConfigFile file, ConfigSettings settings) {
		this.app = app;
		this.file = file;
		this.settings = settings;
	}

	public ConfigAppTO getApp() {
		return app;
	}

	public ConfigFile getFile() {
		return file;
	}

	public ConfigSettings getSettings() {
		return settings;
	}

	public ConfigVersionTO getVersion() {
		return version;
	}
}
