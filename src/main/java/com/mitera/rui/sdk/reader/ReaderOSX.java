/*
 * Supplies the macOS readings on top of ReaderBase by running ioreg, diskutil and sysctl and
 * parsing their text output. One ioreg lookup serves the BIOS ID, the serial number and the OS ID.
 * The OS ID and RAM size are kept in instance fields after the first non-empty result. A failure
 * in ioreg or diskutil gives ReaderUtil.ERROR_VALUE, while a RAM failure gives "".
 */
package com.mitera.rui.sdk.reader;

import com.mitera.rui.sdk.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * System information reader for Mac OS X - Apple Computer platform only
 */
public class ReaderOSX extends ReaderBase implements Reader {
	private static final Logger logger = DebugLog.getLogger(ReaderOSX.class, Level.ALL);
	private String osID = ""; // IOPlatformUUID
	private String realRam = "";

	/**
	 * Runs "ioreg -l" once per call and returns the text after '=' on the first trimmed line that
	 * fully matches the regex, with quotes removed. For example, "\"IOPlatformUUID\" = \"X1\""
	 * gives X1. Returns "" if nothing matches.
	 */
	private String getIoregValue(String matchString) {
		String value = "";
		Runtime myRT = Runtime.getRuntime();

		try {
			Process p = myRT.exec("ioreg -l");
			InputStream is = p.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			while (true) {
				String line = br.readLine();

				// An empty line ends the scan as well as the end of output, so entries after the
				// first blank line are never seen.
				if (line == null || line.isEmpty()) {
					break;
				} else {
					String trimmed = line.trim();
					// Found a matching entry, so grab its value and exit.
					if (trimmed.matches(matchString)) {
						int equalsLocation = trimmed.indexOf('=');
						if (equalsLocation > 0) {
							String tempVal = trimmed.substring(equalsLocation + 1).trim();
							value = tempVal.replaceAll("\"", "");
							break;
						}
					}
				}
			}
			br.close();
			is.close();
		} catch (IOException e) {
			logger.error("Failed to find {} in ioreg -1", matchString);
			logger.error("Exception thrown {}", e);
			// readOSIDCAI caches this non-empty error value, so later calls return it without
			// running ioreg again.
			value = ReaderUtil.ERROR_VALUE;
		}
		return value;
	}

	@Override
	public String readBIOSID() {
		return getIoregValue(".*IOPlatformSerialNumber.*");
	}

	@Override
	public String readHardDiskID() {
		String hardDiskID = "";
		Runtime myRT = Runtime.getRuntime();

		try {
			// This will show us the Volume UUID for the drive that mounted as "/"
			Process p = myRT.exec("diskutil info /");
			InputStream is = p.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				} else {
					String trimmed = line.trim();
					// Found the Volume UUID entry, so grab it and exit.
					if (trimmed.matches("^Volume UUID.*")) {
						int colonLocation = trimmed.indexOf(':');
						if (colonLocation > 0) {
							hardDiskID = trimmed.substring(colonLocation + 1).trim().toLowerCase();
							break;
						}
					}
				}
			}
			br.close();
			is.close();

		} catch (IOException e) {
			logger.error("Failed to get HardDisk ID {}", e);
			hardDiskID = ReaderUtil.ERROR_VALUE;
		}
		return hardDiskID;
	}

	@Override
	public String readRAM() {

		if (!realRam.isEmpty()) {
			return realRam;
		}

		// sysctl prints the size in bytes, for example 17179869184, which becomes 17179869184 /
		// 1024 / 1024 = 16384 MB. Only the first output line is read, and no output leaves the
		// result empty and not cached.
		String[] cmd = { "sysctl", "-n", "hw.memsize" };

		Runtime myRT = Runtime.getRuntime();

		try {
			Process p = myRT.exec(cmd);
			InputStream is = p.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			if (line != null) {
				long physRamBytes;
				String trimmed = line.trim();
				// Non-numeric output throws NumberFormatException, which the handler below catches.
				physRamBytes = Long.parseLong(trimmed);
				long physRamMegs = physRamBytes / 1024 / 1024;
				realRam = Long.toString(physRamMegs);
			}

			br.close();
			is.close();
		} catch (IOException | NumberFormatException e) {
			logger.error("Failed to read Physical RAM {}", e);
			realRam = "";
		}
		return realRam;
	}

	@Override
	public String readOSIDCAI() {
		// Any non-empty value is reused, including an earlier error value.
		if (!osID.isEmpty()) {
			return osID;
		}
		osID = getIoregValue(".*IOPlatformUUID.*");
		return osID;
	}

	@Override
	public String readOSIDTB() {
		return this.readOSIDCAI();
	}

	@Override
	public String readSerialNumber() { // same value as the BIOS ID
		// Not cached: each call runs ioreg again.
		return this.readBIOSID();
	}
}
