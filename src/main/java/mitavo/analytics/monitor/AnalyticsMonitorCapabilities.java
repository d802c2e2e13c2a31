package mitavo.analytics.monitor;

/**
 * Performance limitations of the current monitor.
 * <p/>
 * The capabilities can change depending on the configuration of the monitor
 */
public class AnalyticsMonitorCapabilities {
    /**
     * All limits are read live from this shared context, so the getters report whatever the
     * context holds at call time.
     */
    private final ReportDocument context;

    /**
     * Initializes a new instance of the <see cref="AnalyticsMonitorCapabilities"/> class.
     *
     * @param context The context holding the current limits of the monitor.
     */
    AnalyticsMonitorCapabilities(ReportDocument context) {
        this.context = context;
    }

    /**
     * Gets the max allowed bandwidth usage for a days synchronization with the server (in KB).
     *
     * @returns max allowed bandwidth usage for a days synchronization with the server (in KB).
     */
    public int getMaxAllowedBandwidthUsagePerDayInKB() {
        // The factory stores this limit as at least 10 KB, whatever the settings asked for.
        return context.settings.bandwidthLimitKb.getValue().intValue();
    }

    /**
     * Gets the max size of installation ID accepted by the monitor.
     *
     * @returns the max size of installation ID accepted by the monitor.
     */
    public int getMaxInstallationIDSize() {
        // Read from the context's installationIdLimit setting and narrowed to int with intValue.
        return context.settings.installationIdLimit.getValue().intValue();
    }

    /**
     * Gets the max key size of installation property keys accepted by the monitor.
     *
     * @returns the max key size of installation property keys accepted by the monitor.
     */
    public int getMaxKeySizeOfInstallationPropertyKey() {
        // Read from the context's propertyKeyLimit setting; the value is taken as it stands, with no
        // clamping here.
        return context.settings.propertyKeyLimit.getValue().intValue();
    }

    /**
     * Gets the max length of exception context message accepted by the monitor.
     *
     * @returns the max length of exception context message accepted by the monitor.
     */
    public int getMaxLengthOfExceptionContextMessage() {
        // Read from the context's extraInfoLimit setting and narrowed to int.
        return context.settings.extraInfoLimit.getValue().intValue();
    }

    /**
     * Gets the max length of feature names accepted by the monitor.
     *
     * @returns the max length of feature names accepted by the monitor.
     */
    public int getMaxLengthOfFeatureName() {
        // Read from the context's featureNameLimit setting and narrowed to int.
        return context.settings.featureNameLimit.getValue().intValue();
    }

    /**
     * Gets the max number of installation properties accepted by the monitor.
     *
     * @returns the max number of installation properties accepted by the monitor.
     */
    public int getMaxNumberOfInstallationProperties() {
        // Read from the context's propertyCountLimit setting and narrowed to int.
        return context.settings.propertyCountLimit.getValue().intValue();
    }

    /**
     * Gets the maximum offline storage size (in KB).
     *
     * @returns the maximum offline storage size (in KB).
     */
    public int getMaxStorageSizeInKB() {
        // The factory stores this limit as at least 1 KB, so a zero or negative setting still
        // reads back as 1.
        return context.settings.sizeLimit.getValue().intValue();
    }
}
