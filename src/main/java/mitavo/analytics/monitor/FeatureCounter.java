package mitavo.analytics.monitor;

/**
 * The hit counter of one feature and its timer. synced counts the hits already uploaded.
 */
class FeatureCounter {

    int hits;
    int synced;
    private TimeSpan startedAt;

    boolean isTiming() {
        return startedAt != null;
    }

    void startTimer(TimeSpan now) {
        startedAt = now;
    }

    /**
     * Stops the timer and returns the time since it started, ZERO when it was not running.
     */
    TimeSpan stopTimer(TimeSpan now) {
        TimeSpan elapsed = startedAt == null ? TimeSpan.ZERO : now.subtract(startedAt);
        startedAt = null;
        return elapsed;
    }

    FeatureCounter copy() {
        FeatureCounter result = new FeatureCounter();
        result.hits = hits;
        result.synced = synced;
        result.startedAt = startedAt;
        return result;
    }

    boolean sameAs(FeatureCounter other) {
        return other != null && hits == other.hits && synced == other.synced;
    }
}
