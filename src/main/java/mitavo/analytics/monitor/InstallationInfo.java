package mitavo.analytics.monitor;

import java.net.URI;
import java.util.Calendar;
import java.util.UUID;

/**
 * installationId starts as a fresh random UUID and is replaced when a stored one is read.
 */
class InstallationInfo {
    String cookie = "";
    URI redirectUri;
    long lastSeen;
    String installationId = UUID.randomUUID().toString();
    Calendar timestamp;
    long bandwidthBytesUsed;
    Calendar bandwidthWindowStart;

    /**
     * redirectUri is rebuilt from its text; the Calendars are shared.
     */
    InstallationInfo copy() {
        InstallationInfo result = new InstallationInfo();
        result.redirectUri = this.redirectUri == null ? null : URI.create(this.redirectUri.toString());
        result.lastSeen = lastSeen;
        result.timestamp = timestamp;
        result.cookie = cookie;
        result.installationId = installationId;
        result.bandwidthBytesUsed = bandwidthBytesUsed;
        result.bandwidthWindowStart = bandwidthWindowStart;
        return result;
    }
}
