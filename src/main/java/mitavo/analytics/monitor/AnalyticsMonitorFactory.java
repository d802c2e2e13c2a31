package mitavo.analytics.monitor;

import android.content.Context;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Create an implementation of the {@link IAnalyticsMonitor} interface. This class creates a full Analytics Monitor
 * instance which sends information to the analytics web service.
 * <p/>
 * This factory is stateless and only offers static methods.
 * <p/>
 * To initialize a monitor instance with the least required setup, please see the {@link #createMonitor(Context,
 * String, Version)} method.
 * <p/>
 * To initialize a monitor instance with a specific settings object, please see the {@link #createMonitor(Context,
 * IAnalyticsMonitorSettings)} method.
 */
public class AnalyticsMonitorFactory {
    /**
     * Only static members exist, so the constructor is private to block instantiation.
     */
    private AnalyticsMonitorFactory() {
    }

    /**
     * Creates a new Analytics Monitor object.
     * <p/>
     * Ensure to always call {@link IAnalyticsMonitor#close()} on any instances created.
     *
     * @param settings The settings for the monitor.
     * @return An initialized monitor instance.
     */
    @Deprecated
    public static IAnalyticsMonitor create(Context context, IAnalyticsMonitorSettings settings) {
        return createMonitor(context, settings);
    }

    /**
     * Creates a new Analytics Monitor object with default settings.
     * <p/>
     * Ensure to always call {@link IAnalyticsMonitor#close()} on any instances created.
     *
     * @param context   The context source for information about platform and version of operating system.
     * @param productId The product ID.
     * @param version   The version of your application. A null value is replaced by version 0.0.0.0.
     * @return An initialized monitor instance created with default settings.
     */
    @Deprecated
    public static IAnalyticsMonitor create(Context context, String productId, Version version)
            throws IllegalArgumentException, URISyntaxException {
        return createMonitor(context, createSettings(productId, version));
    }

    /**
     * Creates an {@link IStorage} object which stores data in files.
     *
     * @param storagePath The path where the offline files are stored. This must be a valid and accessible for both
     *                    read and write by the application.
     * @return A {@link IStorage} initialized to store data in the given path.
     * @throws IOException Could not create storage at specified path.
     */
    public static IStorage createFileStorage(String storagePath) throws IOException {
        // Any failure from the FileStorage constructor, including runtime exceptions, surfaces as
        // IOException with the path in the message.
        try {
            return new FileStorage(storagePath);
        } catch (Exception e) {
            throw new IOException("Could not create file storage at " + storagePath, e);
        }
    }

    /**
     * Creates an {@link IStorage} object which stores data in files.
     *
     * @param storagePath    The path where the offline files are stored. This must be a valid and accessible for both
     *                       read and write by the application.
     * @param applicationKey The name to use for storing the file.
     * @return A {@link IStorage} initialized to store data in the given path.
     * @throws IOException Could not create storage at specified path.
     */
    public static IStorage createFileStorage(String storagePath, String applicationKey) throws IOException {

        try {
            return new FileStorage(storagePath, applicationKey);
        } catch (Exception e) {
            // The doubled backslash in the format string produces a single backslash between the
            // path and the key in the message.
            throw new IOException(String.format("Could not create file storage at %s\\%s", storagePath, applicationKey),
                    e);
        }
    }

    /**
     * Creates an Analytics Monitor using the {@link DefaultAnalyticsMonitor} class.
     *
     * @param settings The settings for the monitor.
     */
    public static IAnalyticsMonitor createMonitor(Context context, IAnalyticsMonitorSettings settings) {
        // Settings is dereferenced throughout the method, so it is rejected first with a clear
        // message.
        if (settings == null) {
            throw new IllegalArgumentException(String.format("%s: settings cannot be null",
                    "AnalyticsMonitorFactory.create"));
        }

        // The logger from the settings is used as is and passed to every component built below.
        ILogAnalyticsMonitor logInterface = settings.getLoggingInterface();

        // One ReportDocument is created per monitor and shared by every component below. They all
        // read and write the same limits and statistics through it.
        ReportDocument policy = new ReportDocument();
        policy.stats.synchronizeAutomatically = settings.getSynchronizeAutomatically();

        // A non-positive save interval falls back to one day
        policy.stats.storageSaveInterval = TimeSpan.fromMillis(
                settings.getStorageSaveInterval() <= 0
                        ? TimeSpan.fromSeconds(24 * 60 * 60).getMillis()
                        : settings.getStorageSaveInterval());

        policy.stats.testMode = settings.getTestMode();
        policy.stats.appVersion = settings.getVersion();
        if (settings.getLocationCoordinates() != null) {
            if (!settings.getLocationCoordinates().isValid()) {
                // Invalid coordinates are logged and left out, so the context keeps its own
                // default.
                logInterface.logError(String.format(
                        "The location coordinates (%s) are invalid and are not accepted",
                        settings.getLocationCoordinates().toString()));
            } else {
                // A copy is stored, so later changes to the settings object do not reach the
                // running monitor.
                policy.stats.locationCoordinates = settings.getLocationCoordinates().copy();
            }
        }

        // Limits are clamped here, not in the settings: storage to at least 1 KB and daily traffic
        // to at least 10 KB. For example, a setting of 0 KB storage becomes 1.
        policy.settings.sizeLimit.setValue(Integer.valueOf(Math.max(1, settings.getMaxStorageSizeInKB())));
        policy.settings.bandwidthLimitKb.setValue(
                Integer.valueOf(Math.max(10, settings.getDailyNetworkUtilizationInKB())));

        HttpMessageSender messageSender = new HttpMessageSender(logInterface, policy);

        // Device and operating-system details are collected once, at creation, from the Android
        // context.
        EnvironmentInfo sysInfo = EnvironmentCollector.collect(logInterface, context);

        IMessageBuilder messageBuilder = new MessageBuilder(settings.getProductId(), logInterface, sysInfo);

        // The parser must use the same protocol that the message builder writes, so the builder is
        // created first.
        ResponseParser messageParser = new ResponseParser(messageBuilder.getProtocol(), logInterface, policy);

        MessageHandler messageHandler =
                new MessageHandler(
                        messageParser,
                        messageSender,
                        policy,
                        settings.getServerUri(),
                        logInterface);

        SyncScheduler syncScheduler = new SyncScheduler();

        // Saved state is keyed by the product id. Monitors for different products using the same
        // storage therefore keep separate state.
        StateStorage stateStorage =
                new StateStorage(
                        logInterface,
                        settings.getProductId(),
                        settings.getStorageInterface());

        SessionMonitor sessionMonitor =
                new SessionMonitor(stateStorage, logInterface, policy);

        StatisticsSender statisticsSender =
                new StatisticsSender(
                        messageHandler,
                        messageBuilder,
                        logInterface,
                        policy);

        // The send scheduler ties the session, sync timing and statistics sending together. It is
        // built last because it needs all three.
        SendScheduler sendScheduler =
                new SendScheduler(
                        sessionMonitor,
                        syncScheduler,
                        statisticsSender,
                        logInterface,
                        policy);

        // The caller owns the returned monitor and is expected to close it.
        return new DefaultAnalyticsMonitor(sessionMonitor, sendScheduler, logInterface, policy);
    }

    /**
     * Creates a new Analytics Monitor object with default settings.
     * <p/>
     * Ensure to always call {@link IAnalyticsMonitor#close()} on any instances created.
     *
     * @param context   The context source for information about platform and version of operating system.
     * @param productId The product ID.
     * @param version   The version of your application. A null value is replaced by version 0.0.0.0.
     * @return An initialized monitor instance created with default settings. To override specific settings, please use
     * {@link #createMonitor(Context, IAnalyticsMonitorSettings)}.
     */
    public static IAnalyticsMonitor createMonitor(Context context, String productId, Version version)
            throws IllegalArgumentException, URISyntaxException {

        return createMonitor(context, createSettings(productId, version));

    }

    /**
     * Creates an {@link IAnalyticsMonitorSettings} object with default settings.
     *
     * @param productID The product ID.
     * @param version   The version of your application. A null value is replaced by version 0.0.0.0.
     * @return An initialized {@link IAnalyticsMonitorSettings} object.
     */
    public static IAnalyticsMonitorSettings createSettings(String productID, Version version)
            throws IllegalArgumentException, URISyntaxException {
        return new AnalyticsMonitorSettings(productID, version);
    }

    /**
     * Utility method for creating an {@link ILogAnalyticsMonitor} which writes messages to the console.
     *
     * @return Utility console writer which can be plugged into the monitors.
     */
    public static ILogAnalyticsMonitor createTraceMonitor() {
        return new ConsoleMonitor();
    }
}
