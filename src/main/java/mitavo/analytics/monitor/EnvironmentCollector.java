/*
 * Gathers runtime and device facts into a new EnvironmentInfo: OS architecture, processor count
 * and heap ceiling, language and country, screen size and density, and device model, maker and OS
 * version. collect calls one collector per group in a fixed order. Each collector catches any
 * Throwable and logs it, so a failure leaves only that group's fields at their defaults and the
 * later collectors still run. The outer catch in collect is a last guard, and the object is
 * returned either way, so callers may get a partly filled result. System properties are read
 * through getSystemProperty, which turns a missing property or an exception into an empty string.
 */
package mitavo.analytics.monitor;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

class EnvironmentCollector {

    /**
     * Never throws on collection failures. Errors go to logger, which must not be null, since even
     * the outer catch calls it.
     */
    static EnvironmentInfo collect(ILogAnalyticsMonitor logger, Context context) {
        EnvironmentInfo environmentInfo = new EnvironmentInfo();
        try {
            collectOsArch(environmentInfo, logger);
            collectMemory(environmentInfo, logger);
            collectCulture(environmentInfo, logger);
            collectScreen(environmentInfo, logger, context);
            collectReservedA(environmentInfo, logger);
            collectReservedB(environmentInfo, logger);
            collectDevice(environmentInfo, logger);
        } catch (Throwable t) {
            logger.logError("Failed to obtain environment information. Error message is: " + t.getLocalizedMessage());
        }
        return environmentInfo;
    }

    /**
     * Returns "" for both a missing property and one that cannot be read, so callers never see
     * null.
     */
    private static String getSystemProperty(final String property) {
        try {
            String value = System.getProperty(property);
            if (null == value)
                value = "";
            return value;
        } catch (Exception ex) {
            return "";
        }
    }

    private static void collectOsArch(EnvironmentInfo env, ILogAnalyticsMonitor logger) {
        try {
            env.osArch = EnvironmentCollector.getSystemProperty("os.arch");
        } catch (Throwable t) {
            logger.logError("Unable to retreive OS architecture");
        }
    }

    private static void collectScreen(EnvironmentInfo env, ILogAnalyticsMonitor logger, Context context) {
        try {
            Display display;
            DisplayMetrics metrics = new DisplayMetrics();

            // A null context or window service throws here; the catch leaves screenInfoAvailable
            // and the three screen fields at their defaults.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
            display.getMetrics(metrics);

            // Set only after getMetrics returns, so the flag is 1 only when width, height and dpi
            // below were all filled in.
            env.screenInfoAvailable = 1;
            env.screenWidth = metrics.widthPixels;
            env.screenHeight = metrics.heightPixels;
            env.screenDpi = metrics.densityDpi;

        } catch (Throwable t) {
            logger.logError("Unable to retreive screen information");
        }
    }

    private static void collectMemory(EnvironmentInfo env, ILogAnalyticsMonitor logger) {
        try {
            env.numberOfProcessors = Runtime.getRuntime().availableProcessors();

            // maxMemory is the most heap the JVM will try to use, not the device's physical
            // memory; it is Long.MAX_VALUE when there is no limit.
            env.totalMemory = Runtime.getRuntime().maxMemory();
        } catch (Throwable t) {
            logger.logError("Unable to retreive memory and processor information");
        }
    }

    private static void collectCulture(EnvironmentInfo env, ILogAnalyticsMonitor logger) {
        try {
            env.language = EnvironmentCollector.getSystemProperty("user.language");
            env.country = EnvironmentCollector.getSystemProperty("user.country");
        } catch (Throwable t) {
            logger.logError("Unable to retreive culture information");
        }
    }

    private static void collectReservedA(EnvironmentInfo env, ILogAnalyticsMonitor context) {
    }


    private static void collectReservedB(EnvironmentInfo env, ILogAnalyticsMonitor context) {
    }

    private static void collectDevice(EnvironmentInfo env, ILogAnalyticsMonitor logger) {
        try {
            env.model = Build.MODEL;
            env.manufacturer = Build.MANUFACTURER;
            // getSystemProperty returns "" rather than null, so an unknown version is stored as
            // "".
            String version = EnvironmentCollector.getSystemProperty("os.version");
            if (version != null && version.length() > 0) {
                // Keep only the part before the first dash
                int delim = version.indexOf("-");
                // With delim > 0, "3.18.71-g1a2b" becomes "3.18.71". A string with no dash is kept
                // whole, and so is one whose only dash is at index 0, such as "-x".
                if (delim > 0) {
                    version = version.substring(0, version.indexOf("-"));
                }
            }
            env.osVersion = version;
        } catch (Throwable t) {
            logger.logError("Unable to retreive device information");
        }
    }

}
