package mitavo.analytics.monitor;

/**
 * A block on one kind of data, from start up to end on the monotonic clock, with the block type the
 * server gave. A new state blocks nothing.
 */
class BlockingState {

    TimeSpan start = TimeSpan.ZERO;
    TimeSpan end = TimeSpan.ZERO;
    int reason;

    boolean isBlockedAt(TimeSpan now) {
        return start.isLessOrEqual(now) && end.isGreaterThan(now);
    }

    void block(TimeSpan now, TimeSpan duration, int type) {
        start = now;
        end = now.add(duration);
        reason = type;
    }

    void reset() {
        start = TimeSpan.ZERO;
        end = TimeSpan.ZERO;
        reason = 0;
    }

    String describeReason() {
        return String.format("Block type %d ends in %d seconds", reason, end.subtract(Clock.getNow()).getSeconds());
    }

    BlockingState copy() {
        BlockingState result = new BlockingState();
        result.start = start;
        result.end = end;
        result.reason = reason;
        return result;
    }
}
