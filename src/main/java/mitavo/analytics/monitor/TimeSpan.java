package mitavo.analytics.monitor;

/**
 * An immutable span of time held in milliseconds. Points on the monotonic Clock are spans from its
 * origin. Ticks are 100 ns units, so one millisecond is 10 000 ticks.
 */
class TimeSpan {

    static final TimeSpan ZERO = new TimeSpan(0);

    private final long millis;

    private TimeSpan(long millis) {
        this.millis = millis;
    }

    static TimeSpan fromMillis(long millis) {
        return new TimeSpan(millis);
    }

    static TimeSpan fromSeconds(long seconds) {
        return new TimeSpan(seconds * 1000);
    }

    static TimeSpan fromTicks(long ticks) {
        return new TimeSpan(ticks / 10000);
    }

    /**
     * A span of the given number of hours: oneHour(24) is one day.
     */
    static TimeSpan oneHour(int hours) {
        return fromSeconds(hours * 3600L);
    }

    long getMillis() {
        return millis;
    }

    long getSeconds() {
        return millis / 1000;
    }

    long getTicks() {
        return millis * 10000;
    }

    TimeSpan add(TimeSpan other) {
        return new TimeSpan(millis + other.millis);
    }

    TimeSpan subtract(TimeSpan other) {
        return new TimeSpan(millis - other.millis);
    }

    boolean isLessOrEqual(TimeSpan other) {
        return millis <= other.millis;
    }

    boolean isGreaterThan(TimeSpan other) {
        return millis > other.millis;
    }

    boolean isGreaterOrEqual(TimeSpan other) {
        return millis >= other.millis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeSpan && ((TimeSpan) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return (int) (millis ^ (millis >>> 32));
    }
}
