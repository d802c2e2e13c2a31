package mitavo.analytics.monitor;

import java.net.URI;
import java.util.Calendar;
import java.util.UUID;

/**
 * localId starts as a fresh random UUID and is replaced when a stored one is read.
 */
class InstallationInfo {
    String cookie = "";
    URI altUri;
    long lastSeen;
    String localId = UUID.randomUUID().toString();
    Calendar timestamp;

    /**
     * altUri is rebuilt from its text; the timestamp Calendar is shared.
     */
    InstallationInfo copy() {
        InstallationInfo result = new InstallationInfo();
        result.altUri = this.altUri == null ? null : URI.create(this.altUri.toString());
        result.lastSeen = lastSeen;
        result.timestamp = timestamp;
        result.cookie = cookie;
        result.localId = localId;
        return result;
    }
}
