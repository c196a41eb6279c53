package com.mitera.rui.sdk.config;

/**
 * Utility class providing convenience public static methods for programmatic access to the Maven POM version information.
 * The underlying data elements are defined as private 'final' static String member fields.
 */
public final class PomVersionData {

	private static final String VERSION = "5.6.1";
	private static final String GROUPID = "com.mitera.rui";
	private static final String ARTIFACTID = "rui-sdk";
	private static final String REVISION = "24853";

	// ============================================================================================
	public static String getVersion () {
		return VERSION;
	}

	// ============================================================================================
	public static String getSvnRevision () {
		return REVISION;
	}

	// ============================================================================================
	public static String getFullVersionString () {
		// Combines version and revision, giving "5.6.1.24853".
		StringBuilder rc = new StringBuilder (50);
		rc.append(VERSION).append('.').append(REVISION);
		return rc.toString();
	}
	
	// ============================================================================================
	public static String getGroupId () {
		return GROUPID;
	}

	// ============================================================================================
	public static String getArtifactId () {
		return ARTIFACTID;
	}
	
}
