/*
 * Builds the text payload sent to a server and parses the server's line-based responses. The
 * constants name the tags, headers, request types and sync values. formatRequestStandardPayload
 * joins ConfigManager values into a request-info section. The process methods find either a single
 * tagged line or a section that opens with a "****NAME" line, then hand what they find to
 * ConfigFile or ReachOutManager. They rely on two helpers: findTaggedLine gets the value that
 * follows a tag prefix, and parseTaggedLine splits a line at its first colon. Every member is
 * static, and the class holds no state other than its logger.
 */
package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.core.ReachOutManager;
import com.mitera.rui.sdk.section.SectionUtil;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.RecordUtil;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeUtil;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class MessageUtil {

    // Messaging values.
    public static final String TAG_clientID = "CLIENTID:";
    /**
     * Each tag keeps its trailing colon because parseTaggedLine returns tags with the colon
     * included, so processReachOutSection can compare parsed tags with these constants directly.
     */
    public static final String TAG_instruction = "INSTRUCTION:";
    public static final String TAG_url = "URL:";
    public static final String TAG_licenseType = "LICENSETYPE:";
    public static final String TAG_expired = "EXPIRED:";
    public static final String TAG_activated = "ACTIVATED:";
    public static final String TAG_blacklisted = "BLACKLISTED:";
    public static final String TAG_blocked = "BLOCKED:";
    public static final String TAG_whitelisted = "WHITELISTED:";
    public static final String TAG_allowed = "ALLOWED:";
    public static final String TAG_licenseSetID = "LICENSESETID:";
    public static final String TAG_dimensions = "DIMENSIONS:";
    public static final String TAG_screenPosition = "SCREENPOSITION:";
    public static final String TAG_messageContent = "MESSAGECONTENT:";
    public static final String TAG_count = "COUNT:";
    public static final String TAG_type = "TYPE:";
    public static final String TAG_message = "MESSAGE:";
    public static final String TAG_status = "STATUS:";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    public static final String HEADER_CONTENT_TYPE_TEXT_PLAIN = "text/plain";
    public static final String HEADER_CONTENT_CLEAR_TEXT = "Content-Cleartext";
    public static final String HEADER_CONTENT_CLEAR_TEXT_TRUE = "true";
    public static final String HEADER_CONTENT_CLEAR_TEXT_FALSE = "false";
    public static final String HEADER_CONNECTION = "Connection";
    public static final String HEADER_CONNECTION_CLOSE = "close";
    public static final String HEADER_SERVER_RUI = "Server: RUI";
    public static final String ADDITIONAL_URL_PATH = "/req1";
    public static final String INVALID_SIGNATURE = "VERIFICATIONERROR";
    public static final String PING_SUCCESS = "OK";
    public static final String TEST_CONNECTION_SUCCESS = "OK";
    public static final String TEST_CONNECTION_INVALID_ID = "INVALIDPROD";
    public static final String TEST_CONNECTION_URL_MISMATCH = "URLMISMATCH";

    // Request values.
    public static final String REQUEST_TYPE_SET_KEY = "keyset";
    public static final String REQUEST_TYPE_CHECK_KEY = "keycheck";
    public static final String REQUEST_TYPE_CHECK_MESSAGE = "msgcheck";
    public static final String REQUEST_TYPE_NEW_REG = "newreg";
    public static final String REQUEST_TYPE_PING = "ping";
    public static final String REQUEST_TYPE_SYNC_REQUEST = "sync";
    public static final String REQUEST_TYPE_SYNC_UPLOAD = "upload";
    public static final String REQUEST_TYPE_TEST_CONNECTION = "testconn";

    // Other values.
    public static final String SYNC_INSTRUCTION_NOLOG = "NOLOG";
    public static final String SYNC_INSTRUCTION_PURGELOG = "PURGELOG";
    public static final String SYNC_INSTRUCTION_UPLOAD = "UPLOAD";
    public static final String SYNC_UPLOAD_FILE_DELIMITER = "++0--===--0++";
    /**
     * This must equal the length of SYNC_UPLOAD_FILE_DELIMITER, which is 13 characters, so
     * changing one means changing the other.
     */
    public static final int SYNC_UPLOAD_FILE_DELIMITER_LEN = 13;
    public static final String SYNC_UPLOAD_SUCCESS = "OK";
    public static final int LICENSE_ARRAY_SIZE = 5;

    // Control values:
    private static final Logger logger = DebugLog.getLogger(MessageUtil.class, Level.INFO);

    // Internal constants.
    private static final String BLANK = "";

    /**
     * The section lists its tagged values in a fixed order: request type, product ID, then client
     * ID and config version when includePostConfigItems is true, then timestamp, SDK version and
     * app name.
     */
    public static String formatRequestStandardPayload(ConfigManager cm, String requestType, boolean includePostConfigItems) {
        
        // Get the needed values.
        String appName = cm.getApp().appName;
        String productID = cm.getApp().productID;
        String clientID = cm.getFile().getClientID();
        String configVersion = cm.getFile().getConfigVersion();
        String sdkVersion = cm.getVersion().sdkVersionRequest;
        // The timestamp is taken in seconds at the moment of the call, so two payloads built in
        // the same second carry the same value.
        String timestamp = StringUtil.toString(TimeUtil.now().sec);
        
        // 1024 is only the starting capacity; the builder grows if the values are longer.
        StringBuilder payload = new StringBuilder(1024);
        payload.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_requestinfo))
                .append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_requestType, requestType))
                .append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_productID, productID));
        // When the flag is false, clientID and configVersion are still read above but are left out
        // of the payload.
        if (includePostConfigItems) {
            payload.append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_clientID, clientID))
                    .append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_configVersion, configVersion));
        }
        payload.append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_timestamp, timestamp))
                .append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_sdkVersion, sdkVersion))
                .append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_appName, appName));
        
        return payload.toString();
    }
    
    // Processes the CLIENTID: line.
    public static boolean processClientIDLine(List<String> responseLines, ConfigFile configFile) {

        // Parse the tag and value.
        MutableObject<String> clientID = new MutableObject<>(BLANK);
        // A line that carries the tag with nothing after it, such as "CLIENTID:", fails the
        // emptiness check, so the method returns false and leaves configFile untouched.
        if (findTaggedLine(responseLines, TAG_clientID, clientID) && !clientID.toString().isEmpty()) {

            // Set the value.
            configFile.setClientID(clientID.toString());
            return true;
        } else {
            return false;
        }
    }

    // Processes the CONFIG section.
    public static boolean processConfigSection(List<String> responseLines, ConfigFile configFile) {

        // Get the index for the section.
        int index = RecordUtil.containsPrefix(responseLines, "****CONFIG");
        // A response without the section header counts as failure, but a header with no lines
        // after it still returns true below.
        if (index == -1) {
            return false;
        }

        // Process the remaining lines.
        index++;
        MutableObject<String> tag = new MutableObject<>(BLANK);
        MutableObject<String> value = new MutableObject<>(BLANK);
        // The loop starts on the line after the header and stops at the next "****" line or at the
        // end of the list, so a section without an end marker still runs to the last line.
        for (; index < responseLines.size(); index++) {

            // Check for the end of section marker.
            if (StringUtil.startsWith(responseLines.get(index), "****")) {
                break;
            }

            // Handle this line.
            tag.setValue(BLANK);
            value.setValue(BLANK);
            // Lines with no colon, or with a colon as the first character, are skipped without
            // failing the section. Every other pair goes to configFile.update, whatever its tag.
            if (parseTaggedLine(responseLines.get(index), tag, value)) {
                configFile.update(tag.toString(), value.toString());
            }
        }

        // Return the result.  If we've made it here we can be considered successful.
        return true;
    }

    // Processes the REACHOUT section.
    public static boolean processReachOutSection(List<String> responseLines, ReachOutManager reachOutManager) {
        // The section must carry all four fields: width, height, position and message. Any unknown
        // tag or malformed line returns false before reachOut is called. A tag that repeats
        // overwrites its earlier value.
        try {
            
            logger.info("Processing ReachOutSection.");

            // Get the index for the section.
            int index = RecordUtil.containsPrefix(responseLines, "****REACHOUT");
            if (index == -1) {
                return false;
            }

            // Process this section.
            index++;
            String width = BLANK;
            String height = BLANK;
            // -1 marks an unset position, so a server that sends -1 as the position gets the same
            // result as one that leaves the position out: the section is rejected.
            int position = -1;
            String message = BLANK;
            MutableObject<String> tag = new MutableObject<>(BLANK);
            MutableObject<String> value = new MutableObject<>(BLANK);
            for (; index < responseLines.size(); index++) {

                // Check for the end of section marker.
                if (StringUtil.startsWith(responseLines.get(index), "****")) {
                    break;
                }
                
                logger.info("Processing line {} = '{}'.", index, responseLines.get(index));

                // Handle this line.
                tag.setValue(BLANK);
                value.setValue(BLANK);
                if (parseTaggedLine(responseLines.get(index), tag, value)) {

                    // Check the known tags.
                    String tagData = tag.toString();
                    String valueData = value.toString();
                    if (StringUtil.same(tagData, TAG_dimensions)) {

                        logger.info("Processing dimensions '{}'.", valueData);

                        // Get the dimensions.
                        int pos = valueData.indexOf('x');
                        // The split happens at the first 'x'. For example, "800x600" gives pos 3,
                        // width "800" and height "600". "x600" (pos 0), "800x" (pos at the last
                        // index) and "800600" (pos -1) are all rejected. Neither part is checked
                        // to be numeric here.
                        if ((pos == 0) || (pos == valueData.length() - 1) || (pos == -1)) {
                            return false;
                        }
                        width = valueData.substring(0, pos);
                        height = valueData.substring(pos + 1);
                    } else if (StringUtil.same(tagData, TAG_screenPosition)) {

                        logger.info("Processing screen position '{}'.", valueData);

                        // Get the screen position.
                        MutableInt positionData = new MutableInt(-1);
                        // A value that StringUtil.fromString cannot convert aborts the whole
                        // section rather than leaving the position unset.
                        if (!StringUtil.fromString(valueData, positionData)) {
                            return false;
                        } else {
                            position = positionData.intValue();
                        }
                    } else if (StringUtil.same(tagData, TAG_messageContent)) {

                        logger.info("Processing message content '{}'.", valueData);

                        // Get the message.
                        message = valueData;
                    } else {

                        // Invalid tag.
                        return false;
                    }
                } else {

                    // Malformed line.
                    return false;
                }
            }

            // Make sure we have useable values for all fields.
            if (!width.isEmpty() && !height.isEmpty() && (position != -1) && !message.isEmpty()) {

                logger.info("Calling ReachOutManager with: {}, {}, {}, '{}'.", width, height, position, message);

                // Spawn the message window.
                reachOutManager.reachOut(width, height, position, message);
            } else {
                return false;
            }

            // Return the result.  If we've made it here we can be considered successful.
            return true;
        } catch (ConcurrencyException ex) {
            // A ConcurrencyException from reachOut is logged and turned into a false result, so
            // callers see failure rather than an exception.
            logger.error("Swallowed exception in processReachOutSection: ", ex);
            return false;
        }
    }

    /**
     * This returns the text after the tag on the matching line; for example, "CLIENTID:abc" with
     * tag "CLIENTID:" yields "abc". An empty list or an empty tag returns false, and value keeps
     * whatever the caller put in it.
     */
    public static boolean findTaggedLine(List<String> responseLines, String tag, MutableObject<String> value) {

        // Check the arguments.
        if (responseLines.isEmpty() || tag.isEmpty()) {
            return false;
        }

        // Look for a line matching this tag.
        int index = RecordUtil.containsPrefix(responseLines, tag);
        if (index != -1) {

            // Get the value to return.
            value.setValue(responseLines.get(index).substring(tag.length()));
            return true;
        } else {

            // No line matched the tag.
            return false;
        }
    }

    /**
     * The line is split at its first colon, and the tag keeps the colon. For example, "TYPE:a:b"
     * gives tag "TYPE:" and value "a:b", so values may contain colons but tags may not.
     */
    public static boolean parseTaggedLine(String line, MutableObject<String> tag, MutableObject<String> value) {

        // Parse the tag out of the line.
        int pos = line.indexOf(':');
        // A colon at position 0 would give a tag of just ":", so it is rejected along with lines
        // that have no colon. On these failures, neither tag nor value is changed.
        if ((pos == 0) || (pos == -1)) {
            return false;
        }
        tag.setValue(line.substring(0, pos + 1));

        // Parse the value out of the line.
        if (pos == line.length()) {
            value.setValue(BLANK);
        } else {
            // A line that ends with its colon, such as "COUNT:", yields an empty value rather than
            // a failure.
            value.setValue(line.substring(pos + 1));
        }

        // Return the result.  If we've made it here we can be considered successful.
        return true;
    }
}
