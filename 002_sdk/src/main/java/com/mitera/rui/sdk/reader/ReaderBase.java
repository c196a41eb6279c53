package com.mitera.rui.sdk.reader;

import com.mitera.rui.sdk.util.DebugLog;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class ReaderBase {

	private static final Logger logger = DebugLog.getLogger(ReaderBase.class, Level.ALL);

	// VM arg constants
	private static final String JAVA_VERSION = "java.version";
	private static final String JAVA_VM_VERSION = "java.vm.version";
	private static final String JAVA_VM_NAME = "java.vm.name";
	private static final String JAVA_VENDOR = "java.vendor";
	private static final String JAVA_RUNTIME_VERSION = "java.runtime.version";
	private static final String JAVA_AWT_GRAPHICSENV = "java.awt.graphicsenv";
	private static final String SUN_ARCH_DATA_MODEL = "sun.arch.data.model";
	private static final String USER_LANGUAGE = "user.language";
	private static final String OS_VERSION = "os.version";
	private static final String OS_NAME = "os.name";

	// Access points
	private final Runtime myRT = Runtime.getRuntime();
	private final Locale myLocale = Locale.getDefault();

	// used for MAC addresses
	private static final String[] ignoreNameList = { "bluetooth", "virtual", "pseudo", "teredo", "isatap" };
	private static final String[] vmPrefixes = { "005056", "000c29", "000569", "001c14", "b0c420", "deadca", "000f4b",
			"0003ff", "080027", "00163e", "001c42", "00155d" };
	/**
	 * Compared against the first six lowercase hex digits of an address.
	 */
	private static final List<String> vmMacs = Arrays.asList(vmPrefixes);
	private static final int MAX_MAC_SIZE = 12;

	// Display Resolution list
	private static List<DisplayResolutionTO> displays = new ArrayList<DisplayResolutionTO>();

	/*
	 * Java property retrieval convenience method
	 */
	private String safeGetProperty(String property) {

		String prop = System.getProperty(property);

		if (null == prop) {
			return "";
		} else {
			return System.getProperty(property).trim();
		}
	}

	/**************************************************************
	 * 
	 * ATTEMPT TO FETCH SUCCESSFULLY
	 * 
	 */
	public String readJVMVersion() {
		return safeGetProperty(JAVA_VM_VERSION);
	}

	public String readJVersion() {
		return safeGetProperty(JAVA_VERSION);
	}

	public String readJVMName() {
		return safeGetProperty(JAVA_VM_NAME);
	}

	public String readJVendor() {
		return safeGetProperty(JAVA_VENDOR);
	}

	public String readJRuntimeVersion() {
		return safeGetProperty(JAVA_RUNTIME_VERSION);
	}

	public String readJAWTGraphicsEnv() {
		return safeGetProperty(JAVA_AWT_GRAPHICSENV);
	}

	public String readNumCores() {
		return Integer.toString(myRT.availableProcessors());
	}

	@SuppressWarnings("ucd")
	public String readOSWordLength() {
		return safeGetProperty(SUN_ARCH_DATA_MODEL);
	}

	public String readUserLanguage() {
		return safeGetProperty(USER_LANGUAGE).toUpperCase();
	}

	public String readUserLocale() {
		return myLocale.toLanguageTag().toUpperCase();
	}

	public String readOSRelease() {
		return safeGetProperty(OS_VERSION);
	}

	public String readOSName() {
		return safeGetProperty(OS_NAME);
	}

	/*
	 * Timezone:
	 * 
	 * Determines the raw GMT offset in milliseconds and formats the hours and
	 * minutes of the offset as '<Hrs 00-23><Mins 00-59>', with a leading '-'
	 * for offsets west of GMT. Returns an empty string on failure.
	 */
	public String readTZUTCOffset() {

		try {
			TimeZone tz = TimeZone.getDefault();

			// Get GMT offset in milliseconds
			int millisOffset = tz.getRawOffset();

			// Integer division truncates toward zero, so -5.5 hours gives -5 here and the minutes
			// below are taken as an absolute value: "-0530". For offsets between -1 and 0 hours
			// the minus sign is lost, so -0:30 gives "0030".
			Integer tmo1 = millisOffset / (1000 * 60 * 60 /* 1 hour in milliseconds */);
			// 5.5 hours is 19800000 ms; subtracting 5 hours leaves 1800000 ms, which is 30
			// minutes, so the result is "0530".
			int tmo2 = Math.abs(
					(millisOffset - (tmo1 * 60 /* 1 minute in seconds */ * 60/* 1 hour in seconds */ * 1000)) / (60000));

			DecimalFormat df = new DecimalFormat("00");

			return df.format(tmo1) + df.format(tmo2);
		} catch (IllegalArgumentException | ArithmeticException e) { // IGNORE and return no TZ
			return "";
		}
	}

	/*
	 * Total VM Available RAM
	 * 
	 * Get the value of total amount of memory available to the VM.
	 */
	public String readJVMRAM() {
		long memoryInBytes = myRT.totalMemory();
		// Rounds down to whole megabytes, so 1.9 MB reports "1".
		long memoryInMegabytes = memoryInBytes / (1024 * 1024);
		return Long.toString(memoryInMegabytes);
	}

	/********************************************************************
	 * 
	 * ATTEMPT TO FETCH SUCCESSFULLY END
	 * 
	 */

	private static boolean matchesLocal(String mac) {

		String lmac = mac.toLowerCase();

		// Addresses shorter than 12 hex digits are treated as local and excluded.
		if (mac.length() < 12) {
			return true;
		}

		// The second hex digit holds the locally administered and multicast bits; only 0, 4, 8 and
		// c have both bits clear.
		String localDigit = lmac.substring(1, 2);
		return !localDigit.matches("0|4|8|c");
	}

	private static boolean matchesVmm(String mac) {

		String lmac = mac.toLowerCase();

		if (mac.length() < 12) {
			return true;
		}

		String macPrefix6 = lmac.substring(0, 6);
		return vmMacs.contains(macPrefix6);
	}

	/*
	 * MAC Addresses:
	 * 
	 * Return a sorted, lowercase list of physical MAC addresses. Addresses whose
	 * second hex digit is not 0, 4, 8 or c (which would indicate a locally
	 * administered or multicast address) are excluded.
	 * 
	 * VM MAC addresses appear to use certain prefixes, so addresses starting with
	 * one of the prefixes in vmPrefixes are excluded as well. Interfaces whose
	 * names contain an entry of ignoreNameList (such as Bluetooth) are skipped,
	 * and duplicate addresses are listed once.
	 */
	public List<String> readMACAddresses() {
		ArrayList<String> macs = new ArrayList<>(6);

		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface iface = en.nextElement();
				List<InterfaceAddress> addrs = iface.getInterfaceAddresses();

				for (InterfaceAddress addr : addrs) {
					boolean ignoreFound = false;
					InetAddress ip = addr.getAddress();
					// Looks the interface up again by IP, so interfaces without addresses are
					// never examined.
					NetworkInterface network = NetworkInterface.getByInetAddress(ip);
					if (null == network) {
						continue;
					}
					if (null != network.getDisplayName()) {
						String netName = network.getDisplayName().toLowerCase();
						for (int i = 0; i < ignoreNameList.length; i++) {
							if (netName.contains(ignoreNameList[i])) {
								ignoreFound = true;
								break;
							}
						}
					}

					if (!ignoreFound && network.isUp() && !network.isLoopback()) {
						byte[] mac = network.getHardwareAddress();
						if (mac == null) {
							continue;
						}

						StringBuilder sb = new StringBuilder();
						for (byte b : mac) {
							// Each byte gives two hex digits, so a 6-byte address yields the
							// 12-character form the filters expect.
							sb.append(String.format("%02x", b));
						}
						if (matchesLocal(sb.toString()) || matchesVmm(sb.toString())) {
							continue;
						} else if (macs.contains(sb.toString().toLowerCase())) {
							continue; // to prevent naive duplicates such as dual-homed laptops, which would occur
										// with the second parsed MAC
						} else {
							macs.add(sb.toString().toLowerCase());
						}
					}
				}
			}

			// sort - now only listing physical mac addresses
			Collections.sort(macs);

		} catch (SocketException e) {
			logger.error("SocketException during MAC Address iteration. {}", e);
			// On failure no partial list is returned.
			macs.clear();
		}

		return macs;
	}

	/*
	 * Physical screen resolutions
	 * 
	 * The reader will return the resolution of any attached output screens, with
	 * the primary screen first. An empty list is returned on a headless system.
	 *
	 * Along with resolution dimensions, the Pixel-Per-Inch will be sought for the
	 * primary display.
	 *
	 */

	/*
	 * read display resolutions using a timeout thread
	 */
	public List<DisplayResolutionTO> readDisplayResolutions() {
		if (GraphicsEnvironment.isHeadless()) {
			logger.info("Headless display system detected.");
			return new ArrayList<>();
		} else {
			// start concurrent get resolution thread...
			GetResolutions displayResolutions = new GetResolutions();
			displayResolutions.start();
			// we DO want to wait for this, but at most 3 seconds
			try {
				// Waits at most 3 seconds; after a timeout the shared list may still be filling or
				// may come from an earlier call.
				displayResolutions.join(3000);
			} catch (InterruptedException e) {
				logger.info("Interrupted GetResolutions : {}", e.getMessage());
			}
		}
		return displays;
	}

	private class GetResolutions extends Thread {

		@Override
		public void run() {
			Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					logger.info("Caught exception:  {}", e.getMessage());
				}
			});

			// Replaces the static list shared by all instances, so concurrent readers can see each
			// other's results.
			displays = new ArrayList<>();
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			if (ge != null) {
				GraphicsDevice[] graphicDevices = ge.getScreenDevices();
				for (GraphicsDevice gd : graphicDevices) {
					DisplayResolutionTO dr = new DisplayResolutionTO(Integer.toString(gd.getDisplayMode().getWidth()),
							Integer.toString(gd.getDisplayMode().getHeight()));

					// now find out if this is the primary monitor, and if
					// so note the PPI resolution.
					// otherwise add as a secondary screen.
					Rectangle rt = gd.getDefaultConfiguration().getBounds();
					// The screen whose bounds start at the origin counts as primary, is moved to
					// the front, and is the only one given a PPI value.
					if (rt.x == 0 && rt.y == 0) {
						// get the pixel-per-inch of this primary screen
						dr.setPPI(Toolkit.getDefaultToolkit().getScreenResolution());
						displays.add(0, dr);
					} else {
						displays.add(dr);
					}
				}
			}
		}
	}

}
