/*
 * Operations the public monitor delegates to: closing and syncing, installation info, exception
 * and feature tracking, and a hook that reports exceptions raised inside the monitor together with
 * the name of the method.
 */
package mitavo.analytics.monitor;

import java.util.Map;

/**
 * What DefaultAnalyticsMonitor records into, once the arguments are checked.
 */
interface IMonitorControl {

    void handleInternalException(String methodName, Exception ex);

    void close();

    void forceSync();

    void setInstallationInfo(String installationId, Map<String, String> properties);

    void trackException(Throwable throwable, String context);

    void trackExceptionRawMessage(String type, String message, String stackTrace, String context);

    void trackFeatures(String[] names);

    void cancelFeature(String name);

    boolean startFeature(String name);

    boolean stopFeature(String name, int[] elapsedMsRef);

    void trackFeatureValue(String name, long value);
}
