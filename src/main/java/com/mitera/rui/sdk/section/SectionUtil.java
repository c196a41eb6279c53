/*
 * Defines the text layout of request sections and builds lines in it. A header line is "****" plus
 * the section name, and a field line is tag, colon, value and newline. A field that carries
 * several items joins them with "&&". The constants name the sections and tags. The FlaggedString
 * overloads return "" for unset values, so callers can append optional fields without a check.
 */
package com.mitera.rui.sdk.section;

import com.mitera.rui.sdk.util.FlaggedString;
import com.mitera.rui.sdk.util.StringUtil;

import java.util.List;

public final class SectionUtil
{
    // used to identify start of a section
    public final static String HEADER_PREFIX = "****";

    // section headers
    public final static String HEADER_requestinfo	        = "REQUESTINFO";
    /**
     * Section names go after HEADER_PREFIX through formatSectionHeader.
     */
    public final static String HEADER_requestdata           = "REQUESTDATA";
    public final static String HEADER_product	            = "PRODINFO";
    public final static String HEADER_system                = "SYSINFO";
    public final static String HEADER_fingerprint           = "FINGERPRINTS";
    public final static String HEADER_license               = "LICENSING";
    public final static String HEADER_custom		        = "CUSTOM";
    public final static String HEADER_instructions          = "INSTRUCTIONS";
    public final static String HEADER_config                = "CONFIG";
    public final static String HEADER_reachout              = "REACHOUT";

    // field to denote end of tag/value pair
    public final static String TAG_DELIMITER                = ":";
    /**
     * Must stay the same character as TAG_DELIMITER: formatTag tests this char but appends the
     * string.
     */
    public final static char   TAG_DELIMITER_CHAR           = ':';

    // list formatting - used for cases where more than one data item is used for a single field
    public final static String LIST_DELIMITER               = "&&";
    /**
     * Passed to StringUtil.quote for each list item before items are joined with LIST_DELIMITER.
     */
    public final static String LIST_QUOTABLE                = "&";

    // used when optional product info is provided (followed by 2 digits)
    public final static String APP_CUSTOM_INFO_TAG_PREFIX   = "C";

    // tags found in request header
    public final static String REQUEST_INFO_TAG_requestType          = "TYPE";

    /**
     * The request-info tags are plain names; formatTag adds the colon when a line is built.
     */
    public final static String REQUEST_INFO_TAG_productID            = "PRODUCTID";

	public final static String REQUEST_INFO_TAG_clientID             = "CLIENTID";

    public final static String REQUEST_INFO_TAG_configVersion        = "CONFIGVERSION";

    public final static String REQUEST_INFO_TAG_timestamp            = "TIMESTAMP";

    public final static String REQUEST_INFO_TAG_sdkVersion           = "SDKVERSION";

    public final static String REQUEST_INFO_TAG_appName              = "APPNAME";


    // tags found in product info section
    public final static String APP_PRODUCT_INFO_TAG_version          = "PRODVERSION";
    public final static String APP_PRODUCT_INFO_TAG_buildNum         = "PRODBUILDNUM";
    public final static String APP_PRODUCT_INFO_TAG_edition          = "PRODEDITION";
    public final static String APP_PRODUCT_INFO_TAG_language         = "PRODLANGUAGE";

    // tags found in fingerprint info section
    public final static String FINGERPRINT_INFO_TAG_fingerprintV5    = "V5FINGERPRINT";
    public final static String FINGERPRINT_INFO_TAG_machineIDCAI     = "MACHINEID";

    // tags found in licensing info section
    public final static String LICENSING_INFO_TAG_lastSetLicense     = "LASTSETLICENSE";
    public final static String LICENSING_INFO_TAG_keyType            = "KEYTYPE";
    public final static String LICENSING_INFO_TAG_keyExpired         = "KEYEXPIRED";
    public final static String LICENSING_INFO_TAG_keyActivated       = "KEYACTIVATED";
    public final static String LICENSING_INFO_TAG_keyBlacklisted     = "KEYBLACKLISTED";
    public final static String LICENSING_INFO_TAG_keyWhitelisted     = "KEYWHITELISTED";

    // tags found in system info section
    public final static String SYSTEM_INFO_TAG_lastUpdate            = "LASTUPDATE";
    public final static String SYSTEM_INFO_TAG_coreCount             = "CORECOUNT";
    public final static String SYSTEM_INFO_TAG_cpu                   = "CPU";
    public final static String SYSTEM_INFO_TAG_osWordLength          = "OSWORDLENGTH";
    public final static String SYSTEM_INFO_TAG_osLCID                = "OSLCID";
    public final static String SYSTEM_INFO_TAG_osLanguage            = "OSLANGUAGE";
    public final static String SYSTEM_INFO_TAG_osLocale              = "OSLOCALE";
    public final static String SYSTEM_INFO_TAG_userLCID              = "USERLCID";
    public final static String SYSTEM_INFO_TAG_userLanguage          = "USERLANGUAGE";
    public final static String SYSTEM_INFO_TAG_userLocale            = "USERLOCALE";
    public final static String SYSTEM_INFO_TAG_osID                  = "OSID";
    public final static String SYSTEM_INFO_TAG_osMajorVersion        = "OSMAJORVERSION";
    public final static String SYSTEM_INFO_TAG_osMinorVersion        = "OSMINORVERSION";
    public final static String SYSTEM_INFO_TAG_osRelease             = "OSRELEASE";
    public final static String SYSTEM_INFO_TAG_osServicePackMajor    = "OSSERVICEPACKMAJOR";
    public final static String SYSTEM_INFO_TAG_osServicePackMinor    = "OSSERVICEPACKMINOR";
    public final static String SYSTEM_INFO_TAG_osBuildVersion        = "OSBUILDVER";
    public final static String SYSTEM_INFO_TAG_osName                = "OSNAME";
    public final static String SYSTEM_INFO_TAG_osProductType         = "OSPRODTYPE";
    public final static String SYSTEM_INFO_TAG_osSuiteMask           = "OSSUITEMASK";
    public final static String SYSTEM_INFO_TAG_osProductInfo         = "OSPRODINFO";
    public final static String SYSTEM_INFO_TAG_os2003R2              = "OSSERVER2";
    public final static String SYSTEM_INFO_TAG_osProductVersion      = "OSPRODVER";
    public final static String SYSTEM_INFO_TAG_osProductName         = "OSPRODNAME";
    public final static String SYSTEM_INFO_TAG_tzUTCOffset           = "TZOFFSET";
    public final static String SYSTEM_INFO_TAG_ram                   = "RAM";
    public final static String SYSTEM_INFO_TAG_hardwareModel         = "DEVICEMODEL";
    public final static String SYSTEM_INFO_TAG_lidPresent            = "LIDPRESENT";
    public final static String SYSTEM_INFO_TAG_batteryPresent        = "HASBATTERY";
    public final static String SYSTEM_INFO_TAG_dotNetVersions        = "DOTNETVERSIONS";
    public final static String SYSTEM_INFO_TAG_displayResolutions    = "SCREENRESOLUTIONS";


    public final static String SYSTEM_INFO_TAG_gpus                  = "GPUS";

    // tags found in check message section
    public final static String CHECK_MESSAGE_TAG_msgType             = "MSGTYPE";

    // tag for specifying the license key to be queried upon
    public final static String QUERY_LICENSE_TAG_licenseKey          = "LICENSEKEY";

    // tags in the instructions section.
    public final static String INSTRUCTIONS_TAG_sendReachout         = "SENDREACHOUT";
    public final static String INSTRUCTIONS_TAG_optingOut            = "OPTOUT";

    /**
     * Private so the class is used only through its static members.
     */
    private SectionUtil()
    {
        super();
    }

    /**
     * Example: "SYSINFO" gives "****SYSINFO\n". The capacity of 32 only sizes the buffer.
     */
    public static String formatSectionHeader(String header)
    {
        StringBuilder rc = new StringBuilder(32);
        rc.append(HEADER_PREFIX).append(header).append("\n");
        return(rc.toString());
    }

    /**
     * The value is appended unchanged, with no quoting; "RAM" and "16384" give "RAM:16384\n".
     */
    public static String formatTaggedValue(String tag, String value)
    {
        StringBuilder rc = new StringBuilder(128);
        rc.append(formatTag(tag)).append(value).append("\n");
        return(rc.toString());
    }

    /**
     * Same line layout as the String overload, with the number converted by StringUtil.toString.
     */
    public static String formatTaggedValue(String tag, int value)
    {
        StringBuilder rc = new StringBuilder(128);
        rc.append(formatTag(tag)).append(StringUtil.toString(value)).append("\n");
        return(rc.toString());
    }

    /**
     * Returns "" for a value that was never set, so the field leaves no line at all.
     */
    public static String formatTaggedValue(String tag, FlaggedString value)
    {
        if (value.hasBeenSet())
        {
            return(formatTaggedValue(tag, value.get()));
        }
        return("");
    }

    /**
     * Builds the tag from the prefix, tagIndex / 10 and tagIndex % 10. An index of 7 gives "C07"
     * and 42 gives "C42". Only 0 to 99 yields exactly two digits: 123 gives "C123".
     */
    public static String formatTaggedValue(short tagIndex, FlaggedString value)
    {
        if (value.hasBeenSet())
        {
            StringBuilder tag = new StringBuilder(32);
            tag.append(APP_CUSTOM_INFO_TAG_PREFIX).append(StringUtil.toString(tagIndex / 10)).append(StringUtil.toString(tagIndex % 10));
            return(formatTaggedValue(tag.toString(), value.get()));
        }
        return("");
    }

    /**
     * Adds the colon only when it is missing, so "RAM" and "RAM:" both give "RAM:". The tag must
     * not be empty, because charAt(-1) throws StringIndexOutOfBoundsException.
     */
    public static String formatTag(String tag)
    {
        if (tag.charAt(tag.length() - 1) == TAG_DELIMITER_CHAR)
        {
            return(tag);
        }
        return(tag + TAG_DELIMITER);
    }

    /**
     * The layout of the pair comes entirely from StringUtil.formatTuple.
     */
    public static String formatValue(String v1, String v2)
    {
        return(StringUtil.formatTuple(v1, v2));
    }

    /**
     * Three-item form of the same delegation.
     */
    public static String formatValue(String v1, String v2, String v3)
    {
        return(StringUtil.formatTuple(v1, v2, v3));
    }

    /**
     * An empty list gives "". Otherwise each item goes through StringUtil.quote with
     * LIST_QUOTABLE, and "&&" goes between items, never before the first. For ["a","b"] the result
     * is quote("a") + "&&" + quote("b").
     */
    public static String formatValue(List<String> value)
    {
        StringBuilder rc = new StringBuilder(128);
        for (int i=0; i < value.size(); i++)
        {
            if (i > 0)
            {
                rc.append(LIST_DELIMITER);
            }
            rc.append(StringUtil.quote(value.get(i), LIST_QUOTABLE));
        }
        return(rc.toString());
    }
}
