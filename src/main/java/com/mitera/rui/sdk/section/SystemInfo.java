package com.mitera.rui.sdk.section;

import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.config.ConfigUtil;
import com.mitera.rui.sdk.reader.DisplayResolutionTO;
import com.mitera.rui.sdk.reader.Reader;
import com.mitera.rui.sdk.reader.ReaderUtil;
import com.mitera.rui.sdk.util.FatalException;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Caches a formatted system-info payload with the time it was read; all public access is
 * synchronized, so the payload and timestamp always change together.
 * The payload ends with the FINGERPRINTS section, read with the system values.
 */
public class SystemInfo
{
	private final ConfigSettings configSettings;
	private final Reader reader;
	private TimeSpecVO timestamp;
	private final StringBuilder payload;

	public SystemInfo(ConfigSettings configSettings) throws FatalException
	{
		this.configSettings = configSettings;
		reader              = ReaderUtil.getReader();
		timestamp           = new TimeSpecVO();
		payload		        = new StringBuilder(1024);
	}

	/**
	 * Read and format a new set of system information.
	 */
	public synchronized String read()
	{
		// clear last formatted payload
		if (payload.length() != 0)
		{
			// The payload builder is reused across reads and must be emptied first, or the new
			// fields would be appended after the old ones.
			payload.delete(0, payload.length());
		}

		// read data
		timestamp = TimeUtil.now();
		// The timestamp is set before reading, because getReaderData copies it into the LASTUPDATE
		// field.
		SystemInfoDataVO data = getReaderData();

		// parse and save formatted payload
		formatReaderData(data);
		return(payload.toString());
	}

	/**
	 * Get timestamp of last read of system information.
	 */
	public synchronized TimeSpecVO getTimestamp()
	{
		// Returns a copy so callers cannot alter the stored timestamp.
		return(new TimeSpecVO(timestamp));
	}

	/**
	 * Returns formatted payload of system information.  If payload's age exceeds the specified re-read interval,
	 * then it will be re-read and reformatted.
	 */
	public synchronized String getFormattedPayload()
	{
		// see if previous read must be refreshed
		TimeSpecVO now = TimeUtil.now();
		// Re-reads once the cached payload is at least getSysInfoRereadSec seconds old. The
		// constructor does not read, and its timestamp is the zero time, so the first call reads.
		if (TimeUtil.sub(now, timestamp).sec >= configSettings.getSysInfoRereadSec())
		{
			return(read());
		}

		// otherwise return previously saved payload
		return(payload.toString());
	}

	/*
	 * Read system values
	 */

	SystemInfoDataVO getReaderData()
	{
		SystemInfoDataVO rc = new SystemInfoDataVO();

		rc.timestamp               = StringUtil.toString(timestamp.sec);
		rc.jvmVersion              = reader.readJVMVersion();
		rc.jVersion 			   = reader.readJVersion();
		rc.jvmName				   = reader.readJVMName();
		rc.jVendor                 = reader.readJVendor();
		rc.jRuntimeVersion		   = reader.readJRuntimeVersion();
		rc.jAwtGraphicsEnvironment = reader.readJAWTGraphicsEnv();
		rc.numCores                = reader.readNumCores();
		rc.osWordLength            = reader.readOSWordLength();
		rc.userLanguage            = reader.readUserLanguage();
		rc.userLocale              = reader.readUserLocale();
		rc.osRelease               = reader.readOSRelease();
		rc.osName                  = reader.readOSName();
		rc.tzUTCOffset             = reader.readTZUTCOffset();
		rc.ram                     = reader.readRAM();
		rc.jvmRam				   = reader.readJVMRAM();
		rc.displayResolutions      = reader.readDisplayResolutions();
		rc.machineID               = reader.readOSIDCAI();
		List<String> ids = new ArrayList<>(Arrays.asList(reader.readOSIDTB(), reader.readBIOSID(), reader.readHardDiskID(), reader.readSerialNumber()));
		ids.addAll(reader.readMACAddresses());
		rc.fingerprintV5           = ConfigUtil.sha256Hex(SectionUtil.formatValue(ids));

		return(rc);
	}

	/*
	 * Format system values
	 */

	String formatReaderData(SystemInfoDataVO data)
	{
		format(SectionUtil.SYSTEM_INFO_TAG_lastUpdate, data.timestamp);
		format("JVMVERSION", data.jvmVersion);
		format("JAVAVERSION", data.jVersion);
		format("JVMNAME", data.jvmName);
		format("JAVAVENDOR", data.jVendor);
		format("JAVARUNTIME", data.jRuntimeVersion);
		format("JAVAGRAPHICS", data.jAwtGraphicsEnvironment);
		format(SectionUtil.SYSTEM_INFO_TAG_coreCount, data.numCores);
		format(SectionUtil.SYSTEM_INFO_TAG_osWordLength, data.osWordLength);
		format(SectionUtil.SYSTEM_INFO_TAG_userLanguage, data.userLanguage);
		format(SectionUtil.SYSTEM_INFO_TAG_userLocale, data.userLocale);
		format(SectionUtil.SYSTEM_INFO_TAG_osName, data.osName);
		format(SectionUtil.SYSTEM_INFO_TAG_osRelease, data.osRelease);
		format(SectionUtil.SYSTEM_INFO_TAG_tzUTCOffset, data.tzUTCOffset);
		format(SectionUtil.SYSTEM_INFO_TAG_ram, data.ram);
		format("JVMRAM", data.jvmRam);
		formatDisplays(SectionUtil.SYSTEM_INFO_TAG_displayResolutions, data.displayResolutions);
		payload.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_fingerprint));
		format(SectionUtil.FINGERPRINT_INFO_TAG_machineIDCAI, data.machineID);
		format(SectionUtil.FINGERPRINT_INFO_TAG_fingerprintV5, data.fingerprintV5);
		
		return(payload.toString());
	}

	/**
	 * Appends the tagged value to the payload if the value is valid.  [Does not quote]
	 */
	private void format(String tag, String value)
	{
		if (ReaderUtil.validValue(value))
		{
			payload.append(SectionUtil.formatTaggedValue(tag, value));
		}
	}

	/**
	 * An empty list adds no line at all. Each display becomes a width/height tuple, with PPI as a
	 * third element only when it is known, joined by "&&".
	 */
	private void formatDisplays(String tag, List<DisplayResolutionTO> displayResolutions)
	{
		if (displayResolutions.isEmpty())
			return;

		StringBuilder resolutions = new StringBuilder(128);
		for (int i=0; i < displayResolutions.size(); i++)
		{
			if (i != 0)
				resolutions.append(SectionUtil.LIST_DELIMITER);
			if (displayResolutions.get(i).getPPI().isEmpty())
				resolutions.append(SectionUtil.formatValue(displayResolutions.get(i).width, displayResolutions.get(i).height));
			else
				resolutions.append(SectionUtil.formatValue(displayResolutions.get(i).width, displayResolutions.get(i).height, displayResolutions.get(i).getPPI()));
		}

		payload.append(SectionUtil.formatTaggedValue(tag, resolutions.toString()));
	}

}
