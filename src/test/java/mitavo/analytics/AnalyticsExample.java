package mitavo.analytics;

import java.net.URI;
import java.nio.file.Files;

import mitavo.analytics.monitor.AnalyticsMonitorFactory;
import mitavo.analytics.monitor.ConnectivityStatus;
import mitavo.analytics.monitor.IAnalyticsMonitor;
import mitavo.analytics.monitor.IAnalyticsMonitorSettings;
import mitavo.analytics.monitor.TimingScope;
import mitavo.analytics.monitor.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: the library as a caller uses it, sending to the replacement server that
 * scripts/analytics-example.sh starts on 127.0.0.1:8380. Its name does not end in Test, so only that
 * script runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void run() throws Exception {
        IAnalyticsMonitorSettings settings = AnalyticsMonitorFactory.createSettings("0123456789ABCDEF0123456789ABCDEF", new Version(1, 0, 0));
        settings.setServerUri(URI.create("http://127.0.0.1:8380/"));
        settings.setStorageInterface(AnalyticsMonitorFactory.createFileStorage(Files.createTempDirectory("analytics").toString()));
        IAnalyticsMonitor monitor = AnalyticsMonitorFactory.createMonitor(RuntimeEnvironment.getApplication(), settings);
        monitor.start();

        monitor.trackFeature("Open");
        TimingScope load = monitor.trackFeatureStart("Load");
        Thread.sleep(40);
        load.Complete();
        monitor.trackFeatureValue("Files", 42);
        monitor.trackException(new IllegalStateException("Disk full"), "while saving %s", "notes.txt");
        monitor.forceSync();
        // Syncs go out on the monitor's own threads: wait for the server's first answer.
        while (monitor.getStatus().getConnectivity() == ConnectivityStatus.Unknown) {
            Thread.sleep(50);
        }

        monitor.stop();
        System.out.println("Example: cookie " + monitor.getStatus().getCookieID() + ", " + monitor.getStatus().getConnectivity());
        monitor.close();
    }
}
