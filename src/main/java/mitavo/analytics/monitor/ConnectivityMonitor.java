/*
 * Lifecycle of a connectivity watcher, plus its current ConnectivityStatus reading.
 */
package mitavo.analytics.monitor;

interface ConnectivityMonitor {

    void start();

    void stop(int timeOutMs);

    void close();

    ConnectivityStatus getConnectivityStatus();
}
