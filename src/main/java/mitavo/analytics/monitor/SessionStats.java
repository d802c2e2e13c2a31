package mitavo.analytics.monitor;

/**
 * lastBlock starts at -1, so a record count of 0 or more is above it and a send may go ahead.
 */
class SessionStats {
    boolean running;
    TimeSpan timeout;
    int lastBlock;
    InstallationSettings options;
    boolean enabled;
    boolean dirty;
    LocationCoordinates location;
    Version version;
    TimeSpan lastSent;
    int failures;

    SessionStats() {
        this.timeout = TimeSpan.fromSeconds(60);
        this.dirty = false;
        this.enabled = true;
        this.version = new Version(0, 0, 0);
        this.options = new InstallationSettings();
        this.lastBlock = -1;
        this.lastSent = TimeSpan.ZERO;
        this.failures = 0;
    }

    /**
     * Clears only the run counters and the options hash; enabled, timeout, version and dirty keep
     * their values.
     */
    void reset() {
        this.running = false;
        this.lastBlock = -1;
        this.lastSent = TimeSpan.ZERO;
        this.failures = 0;
        this.options.clearHash();
    }

    /**
     * options is copied; timeout, version and lastSent are shared references.
     */
    SessionStats copy() {
        SessionStats result = new SessionStats();
        result.enabled = this.enabled;
        result.running = this.running;
        result.timeout = this.timeout;
        result.lastBlock = this.lastBlock;
        result.dirty = this.dirty;
        result.version = this.version;
        result.options = this.options.copy();
        result.lastSent = this.lastSent;
        result.failures = this.failures;
        return result;
    }
}
