package mitavo.analytics.monitor;

/**
 * The hit counter of one feature and its timer. attempts counts the hits, errors the hits already
 * uploaded.
 */
class RetryState {

    int attempts;
    int errors;
    private TimeSpan startedAt;

    boolean isPending() {
        return startedAt != null;
    }

    void scheduleRetry(TimeSpan now) {
        startedAt = now;
    }

    /**
     * Stops the timer and returns the time since it started, ZERO when it was not running.
     */
    TimeSpan consumeDelay(TimeSpan now) {
        TimeSpan elapsed = startedAt == null ? TimeSpan.ZERO : now.subtract(startedAt);
        startedAt = null;
        return elapsed;
    }

    RetryState copy() {
        RetryState result = new RetryState();
        result.attempts = attempts;
        result.errors = errors;
        result.startedAt = startedAt;
        return result;
    }

    boolean sameAs(RetryState other) {
        return other != null && attempts == other.attempts && errors == other.errors;
    }
}
