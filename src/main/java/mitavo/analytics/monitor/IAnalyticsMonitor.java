package mitavo.analytics.monitor;

import java.util.Map;

/**
 * The analytics monitor: counts and times features, records values and exceptions, and keeps and
 * sends them. Create one with {@link AnalyticsMonitorFactory} and always close it.
 */
public interface IAnalyticsMonitor {

    void close();

    void forceSync();

    AnalyticsMonitorStatus getStatus();

    void setInstallationInfo(String installationId);

    void setInstallationInfo(String installationId, Map<String, String> properties);

    void start();

    void stop();

    /**
     * @param timeOutMs milliseconds to wait for the last send before this call returns
     */
    void stop(int timeOutMs);

    void trackException(Throwable exception);

    void trackException(Throwable exception, String contextMessage);

    void trackException(Throwable exception, String format, Object... args);

    void trackExceptionRawMessage(String type, String message, String stackTrace, String contextMessage);

    void trackFeature(String featureName);

    void trackFeatureCancel(String featureName);

    TimingScope trackFeatureStart(String featureName);

    /**
     * @return the elapsed time in milliseconds
     */
    int trackFeatureStop(String featureName);

    void trackFeatureValue(String featureName, long value);

    void trackFeatures(String[] featureNames);
}
