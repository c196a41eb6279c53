package com.mitera.rui.sdk.reader;

import java.util.List;

/**
 * Every value is returned as a string. Implementations here use empty, "NOT_COLLECTED" or "ERROR"
 * instead of null when a value cannot be read.
 */
public interface Reader {
	// Java version levels
	// java.vm.version
	String readJVMVersion();
	// Java version
	// java.version
	String readJVersion();
	// Java VM Name
	// java.vm.name
	String readJVMName();
	// Java Vendor
	// java.vendor
	String readJVendor();
	// Java runtime version
	// java.runtime.version
	String readJRuntimeVersion();
	// Java AWT Graphics environment
	// java.awt.graphicsenv
	String readJAWTGraphicsEnv();
	
	/**
	 * Logical processor count as visible to the JVM.
	 */
	String readNumCores();
	// BIOS Identifier
	String readBIOSID();
	String readHardDiskID();
	String readOSWordLength();
	String readUserLanguage();
	String readUserLocale();
	String readSerialNumber();
	String readOSIDCAI();
	String readOSIDTB();
	String readOSRelease();
	String readOSName();
	String readTZUTCOffset();
	String readRAM();
	String readJVMRAM();
	/**
	 * Lowercase hex strings of 12 characters, sorted and without duplicates.
	 */
	List<String> readMACAddresses();
	/**
	 * The display at the origin, if any, is first in the list.
	 */
	List<DisplayResolutionTO> readDisplayResolutions();
}
