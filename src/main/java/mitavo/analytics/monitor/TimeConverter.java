package mitavo.analytics.monitor;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Converts epoch milliseconds to ticks (100 ns units counted from 0001-01-01) of the local
 * wall-clock time, and back.
 */
class TimeConverter {

    private static final long MILLIS_TO_EPOCH = 62135596800000L;

    static long toTicks(long epochMillis) {
        return (epochMillis + TimeZone.getDefault().getOffset(epochMillis) + MILLIS_TO_EPOCH) * 10000;
    }

    static long fromTicks(long ticks) {
        TimeZone zone = TimeZone.getDefault();
        long local = ticks / 10000 - MILLIS_TO_EPOCH;
        return local - zone.getOffset(local - zone.getOffset(local));
    }

    /**
     * False when either calendar is null.
     */
    static boolean sameDate(Calendar a, Calendar b) {
        return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
