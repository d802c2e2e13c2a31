package mitavo.analytics.monitor;

/**
 * A waypoint of a flow: host is its name and port its id within the flow.
 */
class Endpoint {

    final String host;
    final int port;

    Endpoint(String name, int id) {
        this.host = name;
        this.port = id;
    }
}
