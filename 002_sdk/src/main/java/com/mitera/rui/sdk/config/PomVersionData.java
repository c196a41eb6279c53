package com.mitera.rui.sdk.config;

public final class PomVersionData {

	private static final String VERSION = "5.6.1";
	private static final String GROUPID = "com.mitera.rui";
	private static final String ARTIFACTID = "rui-sdk";
	private static final String REVISION = "24853";

	public static String getVersion() {
		return VERSION;
	}

	public static String getSvnRevision() {
		return REVISION;
	}

	public static String getFullVersionString() {
		// Joins the release version and revision with a dot, so "5.6.1" and "24853" give
		// "5.6.1.24853".
		return VERSION + "." + REVISION;
	}

	public static String getGroupId() {
		return GROUPID;
	}

	public static String getArtifactId() {
		return ARTIFACTID;
	}
}
