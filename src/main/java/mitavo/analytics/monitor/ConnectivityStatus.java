/*
 * The three connectivity states: Unknown, Connected and Disconnected.
 */
package mitavo.analytics.monitor;

public enum ConnectivityStatus {

    Unknown, Connected, Disconnected
}
