package mitavo.analytics.monitor;

import android.content.Context;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;

/**
 * Analytics Monitor Facade provide a static/facade entrypoint into the library. Ideal for use from places where it
 * is not possible to use constructors or call non-static methods.
 * <p/>
 * To quickstart simply use this class as follows
 * <pre>
 * 	public class YourClient{
 * 	 
 * 		private yourMainMethod(){
 *			AnalyticsMonitorFacade.create(getApplicationContext(), "0123456789ABCDEF0123456789ABCDEF", new Version(1, 0, 0, 0));
 * 
 * 			/// your methods
 * 
 * 			AnalyticsMonitorFacade.close();
 * 		}
 * 	}
 * </pre>
 * <p/>
 * Make sure that create is called only once during the lifetime of you application. You should call
 * <see cref="close"/> to free used resources and flush any data.
 * <p/>
 * The interface is similar to <see cref="IAnalyticsMonitor"/> but using static creation for static use.
 */
@Deprecated
public class AnalyticsMonitorFacade {

    /**
     * At most one monitor is registered per process. It is assigned only inside create, under the
     * lock.
     */
    private static volatile IAnalyticsMonitor monitor = null;

    /**
     * Serialises create so that two threads cannot both pass the registration check and both build
     * a monitor.
     */
    private static final Object lock = new Object();
    /**
     * Kept only so that a second create call can report which product already owns the facade.
     */
    private static UUID productId;

    /**
     * Initializes a new instance of the {@link AnalyticsMonitorFacade} class, so that only static members, creation
     * methods can be called.
     */
    private AnalyticsMonitorFacade() {
    }

    /**
     * Must be called while holding the lock. Otherwise two callers could both see a null monitor.
     */
    private static void ensureNotRegistered() {
        if (monitor != null) {
            // The message reports the product id recorded by the earlier create call.
            throw new IllegalStateException(String.format(
                    "The AnalyticsMonitorFacade has already registered a facade instance. The existing facade instance has product id %1$s. This can happen if multiple parts of your application utilizes the facade and uses the Create call. Consider using the AnalyticsMonitorFactory.Create calls instead if this is the case.",
                    productId));
        }
    }

    /**
     * Call to close the monitor. This frees resources held by the monitor.
     */
    public static void close() {
        // The field is copied once, so the null check and the call use the same reference even if
        // another thread changes it. The same pattern is used by every forwarding method below.
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            // The monitor field is left set after closing, so a later create call still throws
            // IllegalStateException.
            m.close();
        }
    }

    /**
     * Create static facade instance from the given settings. Using the settings class you can modify specific
     * configuration directly.
     *
     * @param context  The Android application context provided in your Activity, {@link Activity#getApplicationContext()}
     * @param settings The settings for the monitor.
     * @throws IllegalStateException A facade instance has already been created.
     */
    public static void create(Context context, IAnalyticsMonitorSettings settings) throws IllegalArgumentException, URISyntaxException, IllegalStateException {
        // The check and the assignment must happen in one locked block to keep the facade
        // single-instance.
        synchronized (lock) {
            ensureNotRegistered();

            // If monitor creation throws, monitor stays null and productId is left unchanged, so
            // create can be retried.
            monitor = AnalyticsMonitorFactory.createMonitor(context, settings);
            productId = settings.getProductId();
        }
    }

    /**
     * Create Static facade instance with default settings from your product ID and application version.
     *
     * @param context   The Android application context provided in your Activity,
     *                  {@link Activity#getApplicationContext()}
     * @param productId The product ID.
     * @param version   The version of your application. A null value is replaced by version 0.0.0.0.
     */
    public static void create(Context context, String productId, Version version) throws IllegalArgumentException, URISyntaxException, IllegalStateException {
        // The product id is parsed when the settings are built. A malformed id throws before the
        // lock is taken.
        create(context, AnalyticsMonitorFactory.createSettings(productId, version));
    }

    /**
     * Forces synchronization of statistics and exceptions now.
     */
    public static void forceSync() {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.forceSync();
        }
    }

    /**
     * Gets the status of the monitor.
     *
     * @return The status of the monitor, or null if no monitor has been created.
     */
    public static AnalyticsMonitorStatus getStatus() {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            return m.getStatus();
        }
        // Callers must handle null here, because nothing has been created yet.
        return null;
    }

    /**
     * Sets the installation info.
     *
     * @param installationInfo Data to set as installation info
     */
    public static void setInstallationInfo(final String installationInfo) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.setInstallationInfo(installationInfo);
        }
    }

    /**
     * Sets the installation info with properties.
     *
     * @param installationInfo Data to set as installation info
     * @param properties       Extra data to attach
     */
    public static void setInstallationInfo(final String installationInfo, Map<String, String> properties) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.setInstallationInfo(installationInfo, properties);
        }
    }

    /**
     * Starts and enables the monitor.
     */
    public static void start() {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            // Without a created monitor this call is silently ignored, like every other forwarding
            // method here.
            m.start();
        }
    }

    /**
     * Stops and disables the monitor.
     */
    public static void stop() {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.stop();
        }
    }

    /**
     * Stops and disables the monitor.
     *
     * @param timeOutMs The number of milliseconds to wait after stop before this call forcibly returns.
     */
    public static void stop(int timeOutMs) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.stop(timeOutMs);
        }
    }

    /**
     * Tracks an exception.
     *
     * @param exception The exception to track.
     */
    public static void trackException(Throwable exception) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.trackException(exception);
        }
    }

    /**
     * Tracks an exception with a context message.
     *
     * @param exception   The exception to track.
     * @param contextInfo The context info for the exception.
     */
    public static void trackException(Throwable exception, String contextInfo) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.trackException(exception, contextInfo);
        }
    }

    /**
     * Tracks an exception with a context message.
     * <pre>
     * try {
     * 	CallThatMayFail();
     * }catch(Exception exception){
     * 	AnalyticsMonitorFacade.trackException(exception, "Some context information about the exception %1$s", "can be included easily in the message");
     * }
     * </pre>
     *
     * @param exception   The exception to track.
     * @param contextInfo The context info format string.
     * @param args        The (optional) arguments for the context info format string.
     */
    public static void trackException(Throwable exception, String contextInfo, Object... args) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            // The format arguments are passed through unformatted; the monitor applies them.
            m.trackException(exception, contextInfo, args);
        }
    }

    /**
     * Tracks an exception with a given message and stacktrace.
     *
     * @param type           type of the exception.
     * @param message        message of the exception.
     * @param stackTrace     stack trace of the exception.
     * @param additionalInfo additional info.
     */
    public static void trackExceptionRawMessage(String type, String message, String stackTrace, String additionalInfo) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.trackExceptionRawMessage(type, message, stackTrace, additionalInfo);
        }
    }

    /**
     * Marks a feature as used.
     *
     * @param feature The feature string.
     */
    public static void trackFeature(String feature) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.trackFeature(feature);
        }
    }

    /**
     * Cancels the current timing of a feature.
     *
     * @param feature The feature.
     */
    public static void trackFeatureCancel(String feature) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.trackFeatureCancel(feature);
        }
    }

    /**
     * Starts timing of a feature.
     *
     * @param feature The feature.
     * @return Returns a TimingScope for the feature; without a monitor an unbound TimingScope is returned.
     */
    public static TimingScope trackFeatureStart(String feature) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            return m.trackFeatureStart(feature);
        }
        // A scope with a null monitor is returned so callers can always use the result without a
        // null check.
        return new TimingScope(feature, null);
    }

    /**
     * Stops timing of a feature.
     *
     * @param feature The feature.
     * @return The value returned by the monitor, or 0 if no monitor has been created.
     */
    public static int trackFeatureStop(String feature) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            return m.trackFeatureStop(feature);
        }
        // Zero is returned both when no monitor exists and when the monitor itself returns zero.
        return 0;
    }

    /**
     * Adds a value for a feature.
     *
     * @param feature The feature string.
     * @param value   The wanted value for feature to add.
     */
    public static void trackFeatureValue(String feature, long value) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.trackFeatureValue(feature, value);
        }
    }

    /**
     * Marks usage of several features.
     * <p/>
     * For single tracking prefer to use {@link #trackFeature(String)}.
     *
     * @param unformattedFeatureNames An array of features to mark as executed now.
     */
    public static void trackFeatures(String[] unformattedFeatureNames) {
        IAnalyticsMonitor m = monitor;
        if (m != null) {
            m.trackFeatures(unformattedFeatureNames);
        }
    }
}
