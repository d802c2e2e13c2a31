package mitavo.analytics.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The default logger. Each line is handed, wrapped in a ValueHolder, to the registered listeners;
 * with no listener it goes nowhere.
 */
public class ListenerMonitor implements ILogAnalyticsMonitor {

    private final List<ILogAnalyticsMonitorListener> listeners = new CopyOnWriteArrayList<ILogAnalyticsMonitorListener>();

    public void addListener(ILogAnalyticsMonitorListener listener) {
        listeners.add(listener);
    }

    @Override
    public void logError(String message) {
        for (ILogAnalyticsMonitorListener listener : listeners) {
            listener.error(new ValueHolder(message));
        }
    }

    @Override
    public void logMessage(String message) {
        for (ILogAnalyticsMonitorListener listener : listeners) {
            listener.message(new ValueHolder(message));
        }
    }
}
