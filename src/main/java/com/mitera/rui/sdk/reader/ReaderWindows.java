/*
 * Reads Windows hardware identifiers by running wmic commands and taking the first output line
 * after the column header. RAM and the OS ID are kept in fields once read, so later calls skip the
 * command. readOSIDTB returns the same value as readOSIDCAI, and the serial number is not
 * gathered.
 */
package com.mitera.rui.sdk.reader;

import com.mitera.rui.sdk.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class ReaderWindows extends ReaderBase implements Reader
{
    private final static Logger logger = DebugLog.getLogger(ReaderWindows.class, Level.ALL);
    /**
     * An empty string means not yet read; any non-empty result of the first read, ERROR included,
     * is returned from then on.
     */
    private String osID = "";

    /**
     * Megabytes as text; set only after the wmic output parses as a number.
     */
    private String realRam = "";
    private final static String SERIAL_NUMBER = "SerialNumber";
    /**
     * Reads stdout line by line until one is neither blank nor starts with skipString, and returns
     * that line untrimmed. It returns "" if output ends first and ERROR on IOException. For output
     * "SerialNumber  ", "", "ABC123  " the result is "ABC123  ".
     */
    private String getSpecificWmicValue(String execCommand, String skipString)
    {
        Runtime myRT = Runtime.getRuntime();
        String value = "";
        InputStream is = null;
        Process p = null;

        try
        {
            p = myRT.exec(execCommand);
            is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            while (value.isEmpty())
            {
                String s = br.readLine();
                if (s == null)
                {
                    break;
                }
                // The header line begins with the column name that is passed as skipString.
                if (s.startsWith(skipString) || StringUtils.isBlank(s))
                {
                    continue;
                }
                value = s;
            }
            br.close();
            is.close();
            p.getErrorStream().close();
            return value;
        }
        catch (IOException e)
        {
            logger.error("Failed getting value for {}", execCommand);
            logger.error("Exception: {}", e);
            value = ReaderUtil.ERROR_VALUE;
        }
        finally
        {
            // The process is ended whether or not the read succeeded.
            if (p != null)
            {
                p.destroy();
            }
        }
        return value;
    }

    @Override
    public String readBIOSID()
    {
        String value = getSpecificWmicValue("wmic bios get serialnumber", SERIAL_NUMBER);
        // trim strips the column padding that wmic puts around the value.
        return (value.trim());
    }

    @Override
    public String readHardDiskID()
    {
        String hdId = getSpecificWmicValue("wmic diskdrive where index=0 get serialnumber", SERIAL_NUMBER);
        return(hdId.trim());
    }
    @Override
    public String readRAM()
    {
        if (realRam.isEmpty() == false)
            return (realRam);

        String myRam = getSpecificWmicValue("wmic computersystem get totalphysicalmemory", "TotalPhysicalMemory");
        myRam = myRam.trim();
        // When the command produced "" or ERROR, the error value is returned and nothing is cached.
        long physRamBytes;
        try
        {
            physRamBytes = Long.parseLong(myRam);
        }
        catch (NumberFormatException e)
        {
            return ReaderUtil.ERROR_VALUE;
        }
        // Integer division truncates; 17179869184 bytes / 1024 / 1024 = 16384.
        long physRamMegs = ((physRamBytes / 1024) / 1024);   // convert to mb
        realRam= Long.toString(physRamMegs);
        return(realRam);
    }

    @Override
    public String readOSIDCAI()
    {
        if (osID.isEmpty() == false)
            return osID;

        osID = getSpecificWmicValue("wmic csproduct get uuid", "UUID");
        osID = osID.trim();
        return osID;
    }

    @Override
    public String readOSIDTB()
    {
        // same value used for this field
        return readOSIDCAI();
    }

    @Override
    public String readSerialNumber()
    {
        // The fingerprint list still includes this entry, so its position stays fixed.
        return ReaderUtil.NOT_COLLECTED_VALUE;
    }
}
