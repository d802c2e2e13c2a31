package mitavo.analytics.monitor;

/**
 * lastBlock starts at -1, so a record count of 0 or more is above it and a send may go ahead.
 */
class SessionStats {
    boolean running;
    TimeSpan storageSaveInterval;
    int lastBlock;
    InstallationSettings installation;
    boolean enabled;
    boolean dirty;
    LocationCoordinates locationCoordinates;
    Version appVersion;
    TimeSpan lastSync;
    int sessionCount;
    boolean synchronizeAutomatically = true;
    boolean testMode;
    boolean omitOsInfo;

    SessionStats() {
        this.storageSaveInterval = TimeSpan.fromSeconds(60);
        this.dirty = false;
        this.enabled = true;
        this.appVersion = new Version(0, 0, 0);
        this.installation = new InstallationSettings();
        this.lastBlock = -1;
        this.lastSync = TimeSpan.ZERO;
        this.sessionCount = 0;
    }

    /**
     * Clears only the run counters and the installation hash; enabled, storageSaveInterval,
     * appVersion and dirty keep their values.
     */
    void beginSession() {
        this.running = false;
        this.lastBlock = -1;
        // Long before any Clock reading, so the session's first forceSync is never refused.
        this.lastSync = TimeSpan.fromSeconds(Integer.MIN_VALUE);
        this.sessionCount = 0;
        this.installation.clearHash();
    }

    /**
     * installation is copied; storageSaveInterval, appVersion, lastSync and locationCoordinates are
     * shared references.
     */
    SessionStats copy() {
        SessionStats result = new SessionStats();
        result.enabled = this.enabled;
        result.running = this.running;
        result.storageSaveInterval = this.storageSaveInterval;
        result.lastBlock = this.lastBlock;
        result.dirty = this.dirty;
        result.appVersion = this.appVersion;
        result.installation = this.installation.copy();
        result.lastSync = this.lastSync;
        result.sessionCount = this.sessionCount;
        result.synchronizeAutomatically = this.synchronizeAutomatically;
        result.testMode = this.testMode;
        result.omitOsInfo = this.omitOsInfo;
        result.locationCoordinates = this.locationCoordinates;
        return result;
    }
}
