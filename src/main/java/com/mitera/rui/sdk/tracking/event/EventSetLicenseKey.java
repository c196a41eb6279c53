/*
 * Extends the license data event with a license set ID and line type code "0110". Both
 * constructors fill the inherited fields, and formatLogEntry places the ID between the base entry
 * and the license fields.
 */
package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIKeyStatus;
import com.mitera.rui.sdk.RUIKeyType;
import com.mitera.rui.sdk.config.ConfigFile;

import java.util.List;

public class EventSetLicenseKey extends EventSetLicenseData {

    public final String licenseSetID;

    public EventSetLicenseKey(
        String licenseSetID, RUIKeyType keyType, RUIKeyStatus expired,
        RUIKeyStatus activated, RUIKeyStatus blocked, RUIKeyStatus allowed,
        String containingSessionID
    ) {
        super(keyType, expired, activated, blocked, allowed, containingSessionID, "0110");
        this.licenseSetID = licenseSetID;
    }

    // licenseArray holds the key type followed by the expired, activated, blocked and allowed statuses
    public EventSetLicenseKey(
        String licenseSetID, List<RUIKeyData> licenseArray, String containingSessionID
    ) {
        // The list must hold at least five elements in exactly this order; a shorter list throws
        // IndexOutOfBoundsException and a wrongly typed element throws ClassCastException.
        super(
            (RUIKeyType) licenseArray.get(0), (RUIKeyStatus) licenseArray.get(1),
            (RUIKeyStatus) licenseArray.get(2), (RUIKeyStatus) licenseArray.get(3),
            (RUIKeyStatus) licenseArray.get(4), containingSessionID, "0110"
        );
        this.licenseSetID = licenseSetID;
    }

    @Override
    public String formatLogEntry(ConfigFile configFile) {
        StringBuilder rc = new StringBuilder(128);
        // The parent's formatLogEntry is skipped because it appends the license fields directly,
        // which would leave no place for the ID before them.
        rc.append(formatLogEntryBase(configFile)).append('$').append(licenseSetID)
            .append(formatLicenseFields());
        return rc.toString();
    }

}
