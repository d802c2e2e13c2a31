/*
 * Immutable pairing of a flow waypoint with a duration recorded for it.
 */
package mitavo.analytics.monitor;

class EndpointTiming {

    final Endpoint endpoint;
    final TimeSpan duration;

    EndpointTiming(Endpoint endpoint, TimeSpan duration) {
        this.endpoint = endpoint;
        this.duration = duration;
    }
}
