package mitavo.analytics.monitor;

/**
 * A step of a flow from one waypoint to the next; a null waypoint is the flow's start or end.
 * count is the number of times taken, sync the part already uploaded, time the total milliseconds.
 */
class Transition {

    final Endpoint from;
    final Endpoint to;
    int count;
    int sync;
    long time;

    Transition(Endpoint from, Endpoint to, int count, int sync, long time) {
        this.from = from;
        this.to = to;
        this.count = count;
        this.sync = sync;
        this.time = time;
    }

    boolean isNoop() {
        return count == 0 || (from == null && to == null);
    }
}
