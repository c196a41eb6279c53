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

/**
 * Base reader class for functionality that is identical or not present for all supported platforms.
 */
public class ReaderBase {
	private static final Logger logger = DebugLog.getLogger(ReaderBase.class, Level.ALL);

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

	private final Runtime myRT = Runtime.getRuntime();
	private final Locale myLocale = Locale.getDefault();
	
	/**
	 * Matched as lowercase substrings of the interface display name.
	 */
	private static final String[] ignoreNameList = { "bluetooth", "virtual", "pseudo", "teredo", "isatap" };
	/**
	 * Lowercase six-hex-digit prefixes, compared against the first 6 characters of a MAC that has
	 * no separators.
	 */
	private static final String[] vmPrefixes = {
			"005056", // VM - 00-50-56
			"000c29", // VM - 00-0C-29 / 00-05-69
			"000569",
			"001c14", // VM - 00-1C-14
			"b0c420", // VM - deadCA (B0-C4-20)
			"deadca",
			"000f4b", // VM - 00-0F-4B
			"0003ff", // VM - 00-03-FF (Microsoft Hyper-V, Virtual Server, Virtual PC)
			"080027", // VM - 08-00-27 (VirtualBox)
			"00163e", // VM - 00-16-3E (Xen)
			"001c42", // VM - 00-1C-42 (Parallels)
			"00155d"  // VM - 00-15-5D (Hyper-V Dynamic MAC Address)
	};
	private static final List<String> vmMacs = Arrays.asList(vmPrefixes);
	/**
	 * Any shorter hardware address is rejected by both matchesLocal and matchesVmm.
	 */
	private static final int MAC_ADDRESS_LENGTH = 12; // number of characters in a hardware mac address

	/**
	 * Returns an empty string when the property is unset, so callers never receive null.
	 * Whitespace is trimmed.
	 */
	private String safeGetProperty(String property) {
		String prop = System.getProperty(property);
		if (null == prop) {
			return "";
		}
		return prop.trim();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readJVMVersion()
	 */
	public String readJVMVersion() {
		return safeGetProperty(JAVA_VM_VERSION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readJVersion()
	 */
	public String readJVersion() {
		return safeGetProperty(JAVA_VERSION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readJVMName()
	 */
	public String readJVMName() {
		return safeGetProperty(JAVA_VM_NAME);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readJVendor()
	 */
	public String readJVendor() {
		return safeGetProperty(JAVA_VENDOR);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readJRuntimeVersion()
	 */
	public String readJRuntimeVersion() {
		return safeGetProperty(JAVA_RUNTIME_VERSION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readJAWTGraphicsEnv()
	 */
	public String readJAWTGraphicsEnv() {
		return safeGetProperty(JAVA_AWT_GRAPHICSENV);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readNumCores()
	 */
	public String readNumCores() {
		return Integer.toString(myRT.availableProcessors());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readOSWordLength()
	 */
	public String readOSWordLength() {
		// This information is available in the sun.arch.data.model property. 32 or 64 would be stored as
		// a String. If a particular system did not set this property, an empty string is returned.
		return safeGetProperty(SUN_ARCH_DATA_MODEL);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readUserLanguage()
	 */
	public String readUserLanguage() {
		// An unset property gives an empty string, not an exception.
		return safeGetProperty(USER_LANGUAGE).toUpperCase();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readUserLocale()
	 */
	public String readUserLocale() {
		return myLocale.toLanguageTag().toUpperCase();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readOSRelease()
	 */
	public String readOSRelease() {
		return safeGetProperty(OS_VERSION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readOSName()
	 */
	public String readOSName() {
		return safeGetProperty(OS_NAME);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readTZUTCOffset()
	 */
	public String readTZUTCOffset() {
		// Formats the raw offset as signed hours followed by minutes, with no daylight saving
		// applied. For example, -5:30 gives -19800000 ms, hours -5 and minutes
		// abs(-1800000/60000)=30, which prints "-0530". A positive +5:30 prints "0530" with no
		// plus sign. Between -1 and 0 hours the hours part is 0 and has no sign, so a '-' is put
		// in front: -0:30 prints "-0030".
		try {
			TimeZone tz = TimeZone.getDefault();
			int millisOffset = tz.getRawOffset();
			int hours = millisOffset / (60 * 60 * 1000);
			// abs keeps the minutes unsigned, because the sign is carried by the hours part, or by
			// the '-' put in front when the hours are 0.
			int minutes = Math.abs(((millisOffset - (hours * 60 * 60 * 1000)) / (60 * 1000)));
			DecimalFormat df = new DecimalFormat("00");
			return (millisOffset < 0 && hours == 0 ? "-" : "") + df.format(hours) + df.format(minutes);
		} catch (IllegalArgumentException | ArithmeticException e) {
			return "";
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readJVMRAM()
	 */
	public String readJVMRAM() {
		// This is the heap currently reserved by the JVM, not physical RAM, reported in whole MB
		// rounded down.
		long memoryInBytes = myRT.totalMemory();
		long memoryInMegabytes = memoryInBytes / (1024 * 1024);
		return Long.toString(memoryInMegabytes);
	}

	/**
	 * True means the address is excluded. That covers addresses that are too short, and any whose
	 * first byte's low two bits are not both zero, which are locally administered or multicast.
	 * Only second hex digits 0, 4, 8 and c pass.
	 */
	private static boolean matchesLocal(String mac) {
		String lmac = mac.toLowerCase();
		if (mac.length() < MAC_ADDRESS_LENGTH) {
			return true;
		}
		String localDigit = lmac.substring(1, 2);
		return !localDigit.matches("0|4|8|c");
	}

	/**
	 * True means the address is excluded: too short, or its vendor prefix is in the list above.
	 */
	private static boolean matchesVmm(String mac) {
		String lmac = mac.toLowerCase();
		if (mac.length() < MAC_ADDRESS_LENGTH) {
			return true;
		}
		String macPrefix6 = lmac.substring(0, 6);
		return vmMacs.contains(macPrefix6);
	}

	/**
	 * Collects physical-looking MACs from interfaces that are up, not loopback and not
	 * name-filtered. A SocketException yields an empty list rather than a partial one.
	 */
	public List<String> readMACAddresses() {

		ArrayList<String> macs = new ArrayList<>(6);
		try {
			// From the List of network Interfaces
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface iface = en.nextElement();
				List<InterfaceAddress> addrs = iface.getInterfaceAddresses();

				for (InterfaceAddress addr : addrs) {
					// Ignore Bluetooth, virtual and tunnel adapters
					boolean ignoreFound = false;
					InetAddress ip = addr.getAddress();

					// The interface is looked up again from each address, so an interface with no
					// addresses is never considered. An interface with several addresses is
					// visited repeatedly, and the contains check below removes the duplicates.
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
							// %02x of a signed byte still gives two hex digits, for example
							// (byte)0xAB prints "ab".
							sb.append(String.format("%02x", b));
						}
						if (!matchesLocal(sb.toString()) && !matchesVmm(sb.toString())) {
							if (!macs.contains(sb.toString().toLowerCase())) {
								macs.add(sb.toString().toLowerCase());
							}
						}
					}
				}
			}
			// Sorting makes the order stable regardless of interface enumeration order.
			Collections.sort(macs);
		} catch (SocketException e) {
			logger.error("SocketException during MAC Address iteration. {}", e);
			macs.clear();
		}

		return macs;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitera.rui.sdk.reader.Reader#readDisplayResolutions()
	 */
	public List<DisplayResolutionTO> readDisplayResolutions() {
		List<DisplayResolutionTO> displays = new ArrayList<>();

		// Without this check, getLocalGraphicsEnvironment screen queries would fail with no
		// display present.
		if (GraphicsEnvironment.isHeadless()) {
			logger.info("Headless display system detected.");
			return displays;
		}

		// The screens are read on their own thread into this call's own list, and the wait is
		// bounded to 3 seconds; a read still running then is left with its list, and no
		// display is reported.
		Thread resolutionReader = new Thread(() -> readScreens(displays), "GetResolutions");
		resolutionReader.setDaemon(true);
		resolutionReader.setUncaughtExceptionHandler((t, e) -> logger.info("Caught exception:  {}", e.getMessage()));
		resolutionReader.start();
		try {
			resolutionReader.join(3000);
		} catch (InterruptedException e) {
			logger.info("Interrupted GetResolutions : {}", e.getMessage());
		}
		return resolutionReader.isAlive() ? new ArrayList<>() : displays;
	}

	private void readScreens(List<DisplayResolutionTO> displays) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] graphicDevices = ge.getScreenDevices();
		for (GraphicsDevice gd : graphicDevices) {
			DisplayResolutionTO dr = new DisplayResolutionTO(Integer.toString(gd.getDisplayMode().getWidth()),
					Integer.toString(gd.getDisplayMode().getHeight()));

			// The display at the origin is treated as the primary one and goes first
			Rectangle rt = gd.getDefaultConfiguration().getBounds();
			if (rt.x == 0 && rt.y == 0) {
				// The toolkit reports a single resolution, so only the origin display gets a PPI.
				// The others keep an empty one.
				dr.setPPI(Toolkit.getDefaultToolkit().getScreenResolution());
				// Inserting at index 0 puts the origin display first. If several report origin
				// 0,0, the last one seen wins first place.
				displays.add(0, dr);
			} else {
				displays.add(dr);
			}
		}
	}

}
