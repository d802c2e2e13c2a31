package mitavo.analytics.monitor;

/**
 * Receives the monitor's log lines.
 */
public interface ILogAnalyticsMonitor {

    void logError(String message);

    void logMessage(String message);
}
