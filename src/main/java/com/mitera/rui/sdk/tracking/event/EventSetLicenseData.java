/*
 * Records license key data as a tracking event and renders it as a log line. The inherited
 * formatLogEntry output is followed by five dollar-prefixed IDs: the key type, then the expired,
 * activated, blocked and allowed statuses. Subclasses reuse formatLicenseFields and pass their own
 * line type code through the protected constructor.
 */
package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.RUIKeyStatus;
import com.mitera.rui.sdk.RUIKeyType;
import com.mitera.rui.sdk.config.ConfigFile;

public class EventSetLicenseData extends EventInfo {

    public final RUIKeyType keyType;
    public final RUIKeyStatus expired;
    public final RUIKeyStatus activated;
    public final RUIKeyStatus blocked;
    public final RUIKeyStatus allowed;

    public EventSetLicenseData(
        RUIKeyType keyType, RUIKeyStatus expired, RUIKeyStatus activated,
        RUIKeyStatus blocked, RUIKeyStatus allowed, String containingSessionID
    ) {
        // Events built through this public constructor always carry line type code "0100".
        this(keyType, expired, activated, blocked, allowed, containingSessionID, "0100");
    }

    protected EventSetLicenseData(
        RUIKeyType keyType, RUIKeyStatus expired, RUIKeyStatus activated,
        RUIKeyStatus blocked, RUIKeyStatus allowed, String containingSessionID,
        String lineTypeCode
    ) {
        super(containingSessionID, lineTypeCode);
        this.keyType = keyType; this.expired = expired; this.activated = activated;
        this.blocked = blocked; this.allowed = allowed;
    }

    @Override
    public String formatLogEntry(ConfigFile configFile) {
        StringBuilder rc = new StringBuilder(128);
        rc.append(super.formatLogEntry(configFile)).append(formatLicenseFields());
        return rc.toString();
    }

    protected String formatLicenseFields() {
        StringBuilder rc = new StringBuilder(128);
        // Each getId call runs unguarded, so a null field throws NullPointerException here at
        // formatting time, not at construction.
        rc.append('$').append(keyType.getId()).append('$').append(expired.getId())
            .append('$').append(activated.getId()).append('$').append(blocked.getId())
            .append('$').append(allowed.getId());
        return rc.toString();
    }

}
