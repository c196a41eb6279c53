/*
 * Supplies one shared platform Reader, chosen from the host OS on first request and kept in a
 * static field, plus a check that tells real values apart from the placeholders readers return.
 * getReader is synchronized, so threads racing on the first call still end up with a single
 * instance.
 */
package com.mitera.rui.sdk.reader;

import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FatalException;
import com.mitera.rui.sdk.util.StringUtil;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public final class ReaderUtil
{
    /**
     * Placeholder a reader returns for a value it does not gather; validValue rejects it.
     */
    public static final String NOT_COLLECTED_VALUE = "NOT_COLLECTED";
    /**
     * Placeholder a reader returns when gathering a value failed; validValue rejects it.
     */
    public static final String ERROR_VALUE = "ERROR";

    private final static Logger logger = DebugLog.getLogger(ReaderUtil.class, Level.ALL);
    private static Reader reader;


    private ReaderUtil()
    {
        super();
    }

    /**
     * False for null, for "" and for anything StringUtil.same matches to either placeholder; for
     * example "ERROR" gives false and "16384" gives true.
     */
    public static boolean validValue(String value)
    {
        return value != null &&
               value.isEmpty() == false &&
               StringUtil.same(value, NOT_COLLECTED_VALUE) == false &&
               StringUtil.same(value, ERROR_VALUE) == false;
    }

    /**
     * The OS tests run in the order macOS, Linux, Windows. On any other OS the field stays null,
     * so every call repeats the check and throws FatalException again.
     */
    public static synchronized Reader getReader() throws FatalException
    {
        if (reader == null)
        {
            if (SystemUtils.IS_OS_MAC_OSX)
            {
                reader = new ReaderOSX();
            }
            else if (SystemUtils.IS_OS_LINUX)
            {
                reader = new ReaderLinux();
            }
            else if (SystemUtils.IS_OS_WINDOWS)
            {
                reader = new ReaderWindows();
            }
            else
            {
                reader = null;
                logger.error("Unknown OS = '{}'.", SystemUtils.OS_NAME);
                throw new FatalException("Unable to determine OS for Reader, '" + SystemUtils.OS_NAME + "'.");
            }
        }
        return(reader);
    }
}
