/*
 * Supplies the Linux readings on top of ReaderBase by reading /dev/disk/by-uuid links, the
 * machine-id files and /etc/os-release, and by parsing the output of the lsb_release, cat and
 * vmstat commands. The disk ID tries a partition of sda first and falls back to the device behind
 * /dev/root. The OS name and release each fall through several sources and end at the base class's
 * system properties. The machine ID and RAM size are kept in instance fields once a non-empty
 * value is read, so later calls start no process. The BIOS ID and serial number return
 * ReaderUtil.NOT_COLLECTED_VALUE.
 */
package com.mitera.rui.sdk.reader;

import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * System information reader for Linux platforms.
 */
public class ReaderLinux extends ReaderBase implements Reader {
	private static final Logger logger = DebugLog.getLogger(ReaderLinux.class, Level.ALL);
	/**
	 * Cache for readOSIDCAI; it is set only when a non-empty machine-id line is read, so a failed
	 * read is tried again on the next call.
	 */
	private String osID = "";
	/**
	 * Cache for readRAM, filled only on a parsed value, so an empty result is retried.
	 */
	private String realRam = "";

	@Override
	public String readBIOSID() { // not collected on Linux
		return ReaderUtil.NOT_COLLECTED_VALUE;
	}

	/**
	 * Returns the name of the by-uuid link, not its target, for the first link whose target's last
	 * path part starts with "sda"; for example a link pointing at ../../sda1 gives that link's own
	 * name. listFiles gives no fixed order, so with several sda partitions the one chosen is not
	 * fixed.
	 */
	private String readSdaHardDiskID() {
		// iterate over /dev/disk/by-uuid files to find the drive that has a partition on it named sda
		String hardDiskID = "";
		try {
			File uuids = new File("/dev/disk/by-uuid"); // might not be in use on some older distros
			if (uuids.exists()) {
				File[] listOfFiles = uuids.listFiles();
				if (null != listOfFiles) {
					for (File target : listOfFiles) {
						Path p = Paths.get(target.getAbsolutePath());
						if (Files.isSymbolicLink(p)) {
							Path linkTarget = Files.readSymbolicLink(p.toAbsolutePath());
							// With no slash, lastIndexOf gives -1 and substring(0) keeps the whole
							// target name.
							int slashLocation = linkTarget.toString().lastIndexOf('/');
							String compDev = linkTarget.toString().substring(slashLocation + 1);
							if (compDev.matches("sda.*")) {
								hardDiskID = target.getName();
								break;
							}
						}

					}
				}
			}
		} catch (SecurityException | IOException e) {
			// Any error leaves the result empty, which makes readHardDiskID try the /dev/root
			// route.
			logger.info("searching for sda* didn't work for HardDiskID. Exception: {}", e);
		}
		return hardDiskID;
	}

	private String readRootHardDiskID() {
		// find the volume UUID mounted as /dev/root
		String hardDiskID = "";
		try {
			File uuids = new File("/dev/disk/by-uuid");
			if (!uuids.exists()) {
				return "";
			}

			Path rootDevice = Paths.get("/dev/root");
			// /dev/root must itself be a symbolic link; if it is missing or is not a link, this
			// throws IOException, which is caught below and yields "".
			Path rootLink = Files.readSymbolicLink(rootDevice);

			File[] listOfFiles = uuids.listFiles();
			if (null != listOfFiles) {
				// The device name comes from the last part of /dev/root's target, such as
				// "mmcblk0p2", and is matched case-insensitively against each by-uuid link target.
				int slashLocation = rootLink.toString().lastIndexOf('/');
				String devName = rootLink.toString().substring(slashLocation + 1);
				for (File target : listOfFiles) {
					Path p = Paths.get(target.getAbsolutePath());
					if (Files.isSymbolicLink(p)) {
						Path linkTarget = Files.readSymbolicLink(p.toAbsolutePath());
						slashLocation = linkTarget.toString().lastIndexOf('/');
						String compDev = linkTarget.toString().substring(slashLocation + 1);
						if (devName.equalsIgnoreCase(compDev)) {
							hardDiskID = target.getName();
							break;
						}
					}

				}
			}
		} catch (SecurityException | IOException e) {
			logger.info("searching via /dev/root didn't work for HardDiskID. Exception: {}", e);
		}
		return hardDiskID;
	}

	/**
	 * Returns "" only when both lookups find nothing.
	 */
	@Override
	public String readHardDiskID() {
		// iterate over /dev/disk/by-uuid files to find the drive that has a partition on it named sda
		String hardDiskID = readSdaHardDiskID();
		if (hardDiskID.isEmpty()) {
			// find the volume UUID mounted as /dev/root
			hardDiskID = readRootHardDiskID();
		}
		return hardDiskID;
	}

	@Override
	public String readOSIDCAI() {
		if (!osID.isEmpty()) {
			return osID;
		}

		Runtime myRT = Runtime.getRuntime();
		try {
			// First get Linux UUID
			File midFile = new File("/var/lib/dbus/machine-id"); // preferred file for semi-constant number
			if (midFile.exists()) {
				// The process is not waited on; readLine blocks until cat writes a line or closes
				// its output.
				Process p = myRT.exec("cat /var/lib/dbus/machine-id");
				InputStream is = p.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = br.readLine();
				if (line != null && !line.isEmpty()) {
					osID = line.trim();
				}
				br.close();
				is.close();
			} else {
				midFile = new File("/etc/machine-id"); // alternate file for UUID
				if (midFile.exists()) {
					Process p = myRT.exec("cat /etc/machine-id");
					InputStream is = p.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line = br.readLine();
					if (line != null && !line.isEmpty()) {
						osID = line.trim();
					}
					br.close();
					is.close();
				}
			}
		} catch (IOException e) {
			logger.info("Failed to capture Linux UUID");
			logger.info("Exception: {}", e);
		}
		return osID;
	}

	@Override
	public String readOSIDTB() {
		// On Linux the TB ID is the same cached machine ID as the CAI ID.
		return this.readOSIDCAI();
	}

	@Override
	public String readOSRelease() {
		// Falls back from the lsb Release line to the first whitespace-separated word of
		// readOSName that looks like a version, then to VERSION_ID in /etc/os-release, then to
		// os.version. For example, "Ubuntu 20.04.6 LTS" gives "20.04.6", but "Ubuntu 22.04 LTS"
		// gives nothing here, because isVersionPattern needs a second dot.
		String osRelease = readLSBOutput("Release:");
		if (osRelease.isEmpty()) {
			String osName = this.readOSName();
			String[] osParts = osName.split("\\s+");
			for (String osPart : osParts) {
				if (isVersionPattern(osPart)) {
					osRelease = osPart;
					break;
				}
			}

			if (osRelease.isEmpty()) {
				osRelease = readEtcOsRelease("VERSION_ID=");
			}
		}

		return osRelease.isEmpty() ? super.readOSRelease() : osRelease;
	}

	@Override
	public String readOSName() {
		// Falls back from the lsb Description line to PRETTY_NAME in /etc/os-release, then to the
		// whole text of a vendor release file in /etc, then to os.name.
		String osName = readLSBOutput("Description:");

		if (osName.isEmpty()) {
			osName = readEtcOsRelease("PRETTY_NAME=");

			if (osName.isEmpty()) {

				String filename = getReleaseFileName("/etc");

				if (filename != null && !filename.isEmpty()) {
					osName = FileUtil.readFile("/etc/" + filename);	
				}
			}
		}

		return osName.isEmpty() ? super.readOSName() : osName;
	}

	@Override
	public String readSerialNumber() { // not collected on Linux
		return ReaderUtil.NOT_COLLECTED_VALUE;
	}

	private static String readLSBOutput(String key) {
		Runtime myRT = Runtime.getRuntime();
		try {
			// If lsb_release cannot be started, exec throws IOException and the method returns "".
			Process p = myRT.exec("lsb_release -a");
			InputStream is = p.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					if (line.contains(key)) {
						// The text after the key's length is cut from the start of the line, for
						// example "Release:\t22.04" gives "22.04"; the finally block still closes
						// the reader on this early return.
						return line.substring(key.length()).trim();
					}
				}
			} finally {
				br.close();
			}

		} catch (IOException e) {
			logger.info("Failed to read Linux LSB Output");
			logger.info("Exception: {}", e);
		}
		return "";
	}

	@Override
	public String readRAM() {
		// Attempt to parse the output of vmstat -s to find MB[egabyte] of physical RAM
		if (!realRam.isEmpty()) {
			return realRam;
		}
		Runtime myRT = Runtime.getRuntime();
		try {
			// Expects lines like "  7861 M total memory". After trimming, 'M' is at index 5 and
			// substring(0, 4) gives "7861". A line with no 'M' leaves realRam empty.
			Process p = myRT.exec("vmstat -s -S M");
			InputStream is = p.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				if (line.contains("total memory")) {
					String trimmed = line.trim();
					int mpoint = trimmed.indexOf('M');
					if (mpoint != -1) {
						realRam = trimmed.substring(0, mpoint - 1).trim();
					}
					break;
				}
			}
			br.close();
			is.close();
		} catch (IOException e) {
			logger.error("Failed to read Physical RAM {}", e);
			realRam = "";
		}
		return realRam;
	}

	/**
	 * Returns the value on the first line of /etc/os-release that contains the key, with every
	 * double quote removed, so PRETTY_NAME="Debian GNU/Linux 12" gives Debian GNU/Linux 12. A
	 * missing or unreadable file gives "".
	 */
	private static String readEtcOsRelease(String key) {
		String value = "";
		try {
			try (FileReader fr = new FileReader("/etc/os-release");
					BufferedReader br = new BufferedReader(fr);) {
				String line;
				while ((line = br.readLine()) != null) {
					if (line.contains(key)) {
						value = line.substring(key.length()).trim();
						if (value.indexOf('\"') != -1) {
							value = value.replaceAll("\"", "");
						}
						break;
					}
				}
			}
		} catch (IOException ioe) {
			// Do Nothing cannot find file
		}
		return value;
	}

	/**
	 * Returns the first entry in the directory whose name contains "-release" and whose part
	 * before it matches a listed vendor, for example "redhat-release" with vendor "redhat".
	 * Returns null when the directory is missing or nothing matches.
	 */
	private static String getReleaseFileName(String path) {
		String filename = null;

		if (FileUtil.dirExists(path)) {
			for (String dname : FileUtil.filesInDir(path)) {

				int dash = dname.indexOf("-release");
				if (dash != -1) {
					String vendor = dname.substring(0, dash);
					if (StringUtil.same(vendor, "centos") || 
							StringUtil.same(vendor, "fedora") || 
							StringUtil.same(vendor, "gentoo") ||
							StringUtil.same(vendor, "mandrake") ||
							StringUtil.same(vendor, "nld") ||
							StringUtil.same(vendor, "redhat") ||
							StringUtil.same(vendor, "SuSe") ||
							StringUtil.same(vendor, "novell") ||
							StringUtil.same(vendor, "lsb")) {
						filename = dname;
						break;
					}
				}
			}
		}

		return filename;
	}

	/**
	 * "5.15.0-generic" gives true (major "5", minor "15"). "22.04" gives false because no second
	 * dot follows the minor part, and "v1.2.3" gives false because "v1" is not all digits.
	 */
	boolean isVersionPattern(final String s) {
		// Have we got s = <digits>.<digits>.<rest> e.g. a version ? if so true else false
		boolean retval = false;
		int loc = s.indexOf('.');
		if (loc != -1) {
			String major = s.substring(0, loc);
			String rest = s.substring(loc + 1);
			if (isOnlyDigits(major)) {
				loc = rest.indexOf('.');
				if (loc != -1) {
					String minor = rest.substring(0, loc);
					retval = isOnlyDigits(minor);
				}
			}
		}
		return retval;
	}

	/**
	 * Needs at least one digit, so "" gives false.
	 */
	boolean isOnlyDigits(final String s) {
		return s.matches("\\d+");
	}
}
