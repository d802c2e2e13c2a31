package mitavo.analytics.monitor;

/**
 * A goal of a flow, named by productKey, with the waypoints that led to it.
 */
class StatisticsPayload {

    final String productKey;
    final EndpointTiming[] entries;

    StatisticsPayload(String name, EndpointTiming[] entries) {
        this.productKey = name;
        this.entries = entries;
    }
}
