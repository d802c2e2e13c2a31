package mitavo.analytics.monitor;

/**
 * Writes messages to System.out and errors to System.err.
 */
class ConsoleMonitor implements ILogAnalyticsMonitor {

    @Override
    public void logError(String message) {
        System.err.println(message);
    }

    @Override
    public void logMessage(String message) {
        System.out.println(message);
    }
}
