package mitavo.analytics.monitor;

import java.util.Calendar;

class Clock {

    /**
     * Monotonic now. Its origin is arbitrary, so only differences between two readings mean
     * anything; wall-clock times go through getCalendar.
     */
    static TimeSpan getNow() {
        return TimeSpan.fromMillis(System.nanoTime() / 1000000);
    }

    /**
     * Wall-clock now, as a new instance on every call, so callers may change or keep it.
     */
    static Calendar getCalendar() {
        return Calendar.getInstance();
    }
}
