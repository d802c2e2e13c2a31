/*
 * Runs the monitor against AnalyticsServer on a free loopback port and checks each POST the server
 * records. Each test saves a policy before start so the monitor loads it. Listener output is
 * collected in a log for assertions. Sends run on the monitor's own threads, so tests wait for
 * them: post(index) waits for the server to count a post, and awaitConnectivity polls the status.
 * tearDown closes the monitor before the server so a send at close still has somewhere to go.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.AnalyticsServer;
import analytics.AnalyticsServer.Post;

import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/**
 * Sending, against the replacement server started here on loopback: each sync job, each kind of
 * answer, and the error paths. The stored policy makes retries come after 200 ms and allows one
 * forceSync in 10^8 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AnalyticsServer server;
    private IStorage storage;
    private IAnalyticsMonitorSettings settings;
    private IAnalyticsMonitor monitor;
    /**
     * Synchronized because listener callbacks come from the monitor's threads while the test
     * thread reads the log.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; server.uri() then reports the address the
        // settings point at.
        server = AnalyticsServer.start(0);
        storage = AnalyticsMonitorFactory.createFileStorage(folder.getRoot().getPath());
        // Saved before the monitor is built so start loads these send settings, and tests may
        // overwrite it before calling start.
        storage.Save(new StorageDataDescriptor(AnalyticsMonitorTest.PRODUCT_ID.toString(), StorageDataType.Policy),
                "<Analytics monitorversion=\"3\"><Policy><Settings version=\"0\" retrySendInterval=\"200\" minSecondsBetweenForceSync=\"100000000\"/></Policy></Analytics>"
                        .getBytes("UTF-8"));
        settings = AnalyticsMonitorTest.settings(storage);
        settings.setServerUri(server.uri());
        ((ListenerMonitor) settings.getLoggingInterface()).addListener(new ILogAnalyticsMonitorListener() {
            @Override
            public void error(ValueHolder message) {
                log.add(message.getValue());
            }

            @Override
            public void message(ValueHolder message) {
                log.add(message.getValue());
            }
        });
    }

    @After
    public void tearDown() {
        // Tests that never call start leave monitor null.
        if (monitor != null) {
            monitor.close();
        }
        server.close();
    }

    private void start() {
        monitor = AnalyticsMonitorFactory.createMonitor(RuntimeEnvironment.getApplication(), settings);
        monitor.start();
    }

    private Post post(int index) throws Exception {
        // Waits up to 5 s until at least index + 1 posts have arrived; the message names the post
        // that never came.
        assertTrue("post " + index, server.await(index + 1, 5000));
        return server.posts.get(index);
    }

    private void awaitConnectivity(ConnectivityStatus expected) throws Exception {
        // Polls up to 100 × 50 ms = 5 s, then asserts, so a missed state fails with the last value
        // seen.
        for (int i = 0; i < 100 && monitor.getStatus().getConnectivity() != expected; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, monitor.getStatus().getConnectivity());
    }

    private ReportDocument policy() throws Exception {
        ReportDocument document = new ReportDocument();
        StateSerializer.deserializePolicy(AnalyticsMonitorTest.load(storage, StorageDataType.Policy), document, Clock.getCalendar(), Clock.getNow());
        return document;
    }

    private static Element session(Post post) {
        // The first Session element of the posted monitor document.
        return (Element) post.monitor.getElementsByTagName("Session").item(0);
    }

    @Test
    public void forceSyncSendsNowAndRefusesASecondCallWithinTheInterval() throws Exception {
        start();
        monitor.trackFeature("Open");
        monitor.forceSync();
        Post forced = post(0);
        // A forced send marks its monitor element with forced="1".
        assertEquals("1", forced.monitor.getAttribute("forced"));
        assertEquals(1, forced.received.feature("Open"));
        monitor.forceSync();
        // The 400 ms wait is twice the 200 ms retry interval, so a refused second call would have
        // shown up as a second post.
        Thread.sleep(400);
        assertEquals(1, server.posts.size());
        assertTrue(log.contains("Cannot force a sync at this time. There needs to be at least 100000000 seconds between Sync calls"));
    }

    @Test
    public void syncsByItselfAfterStartAfterAnExceptionAndAtStop() throws Exception {
        settings.setSynchronizeAutomatically(true);
        start();
        Post first = post(0);
        // The send at start is not forced, so the attribute is empty.
        assertEquals("", first.monitor.getAttribute("forced"));
        monitor.trackFeature("Open");
        monitor.trackException(new IllegalStateException("broken"));
        // The recorded exception makes the monitor send again without being asked, carrying the
        // feature hit with it.
        Post second = post(1);
        assertEquals(Arrays.asList("java.lang.IllegalStateException: broken"), second.received.exceptions());
        assertEquals(1, second.received.feature("Open"));
        // The answer marks what was sent: the exception leaves the stored session.
        List<MonitorState> stored = AnalyticsMonitorTest.sessions(storage);
        // Polls the stored session for up to 5 s until the sent exception has been removed.
        for (int i = 0; i < 100 && !stored.get(stored.size() - 1).entries.isEmpty(); i++) {
            Thread.sleep(50);
            stored = AnalyticsMonitorTest.sessions(storage);
        }
        monitor.trackFeatureValue("Files", 3);
        monitor.stop();
        assertEquals(3, server.posts.size());
        Post last = server.posts.get(2);
        assertEquals("1", session(last).getAttribute("stopped"));
        assertEquals(Arrays.asList("Files=3"), last.received.values());
        assertTrue(last.received.exceptions().isEmpty());
        // The stop send carries only what is new since the last answer: the value record, with no
        // exception and no Open hit.
        assertEquals(0, last.received.feature("Open"));
        assertEquals(ConnectivityStatus.Connected, monitor.getStatus().getConnectivity());
    }

    @Test
    public void theCookieIsKeptAndEchoed() throws Exception {
        start();
        monitor.forceSync();
        // The first post goes out without a cookie; the server's answer gives one.
        assertEquals("", post(0).cookie);
        awaitConnectivity(ConnectivityStatus.Connected);
        monitor.stop();
        Post second = post(1);
        assertTrue(second.recognised);
        assertEquals("client1", second.cookie);
        // The kept cookie comes back three ways: in the body, as the cv query parameter and as an
        // HTTP Cookie header.
        assertEquals("client1", second.query.get("cv"));
        assertEquals("monitor=client1", second.httpCookie);
        assertEquals("client1", monitor.getStatus().getCookieID());
        // The cookie is also saved in the policy, so it would outlast this monitor.
        assertEquals("client1", policy().info.cookie);
    }

    @Test
    public void exceptionsInABlockedSessionAreIgnoredQuietly() throws Exception {
        long now = System.currentTimeMillis();
        // A stored block on sessions, active from one second ago to ten minutes ahead.
        storage.Save(new StorageDataDescriptor(AnalyticsMonitorTest.PRODUCT_ID.toString(), StorageDataType.Policy),
                ("<Analytics monitorversion=\"3\"><Policy><Data version=\"1\"><Sessions blockstart=\"" + (now - 1000) + "\" blockuntil=\""
                        + (now + 600000) + "\" blocktype=\"2\"/></Data></Policy></Analytics>").getBytes("UTF-8"));
        start();
        monitor.trackException(new IllegalStateException("broken"));
        monitor.trackExceptionRawMessage("NativeCrash", "segfault", "frame 1", "while printing");
        assertTrue(log.toString().contains("Monitoring sessions are blocked."));
        for (String line : log) {
            // Being blocked is an expected refusal, so neither call may be logged as an internal
            // exception.
            assertFalse(line, line.contains("internal exception"));
        }
    }

    /** A connection to url whose answer carries these Set-Cookie headers, as the sender hands it over. */
    private static URLConnection connection(String url, final String... setCookies) throws Exception {
        // connect does nothing, and header keys 1 to n are all Set-Cookie with the values in
        // order; the other header calls are not overridden.
        return new URLConnection(new URL(url)) {
            @Override
            public void connect() {
            }

            @Override
            public String getHeaderFieldKey(int n) {
                return n >= 1 && n <= setCookies.length ? "Set-Cookie" : null;
            }

            @Override
            public String getHeaderField(int n) {
                return setCookies[n - 1];
            }
        };
    }

    @Test
    public void cookieAttributesAreReadAsServersWriteThem() throws Exception {
        // b expires in six hours, written as 12:xx in its zone and read under a German default
        // locale; c is for /api only; d expired long ago.
        long expiry = System.currentTimeMillis() + 6 * 3600000L;
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
        // The zone offset is 12 minus the expiry's UTC hour, so the formatted time reads 12:xx: an
        // expiry at 15:xx UTC gives GMT-3.
        format.setTimeZone(TimeZone.getTimeZone("GMT" + String.format("%+d", 12 - (int) (expiry / 3600000L % 24))));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        CookieStore cookies;
        try {
            cookies = new CookieStore(settings.getLoggingInterface());
        } finally {
            // Restoring the default in finally keeps the German locale from leaking into later
            // tests.
            Locale.setDefault(locale);
        }
        cookies.storeCookies(connection("http://www.example.com/", "a=1; Secure; HttpOnly", "b=2; expires=" + format.format(new Date(expiry)),
                "c=3; path=/api", "d=4; expires=Thu, 01-Jan-2015 00:00:00 GMT"));
        URLConnection request = connection("http://api.example.com/x");
        cookies.applyCookies(request);
        // On another host at /x, only a and b are sent: c's path does not match, and d has
        // expired.
        assertEquals("a=1; b=2", request.getRequestProperty("Cookie"));
        request = connection("http://www.example.com/api/v1");
        cookies.applyCookies(request);
        // Under /api on the setting host, c joins a and b.
        assertEquals("a=1; b=2; c=3", request.getRequestProperty("Cookie"));
    }

    @Test
    public void aRedirectIsFollowedAndKept() throws Exception {
        URI moved = URI.create(server.uri() + "moved");
        server.redirect(moved.toString());
        start();
        monitor.forceSync();
        // The first post goes to the original path and is answered with the redirect; the same
        // session is then sent again to the new address.
        assertEquals("/monitor.ashx", post(0).path);
        assertEquals("/moved/monitor.ashx", post(1).path);
        assertEquals(session(post(0)).getAttribute("id"), session(post(1)).getAttribute("id"));
        monitor.stop();
        // Later sends keep using the redirect, and it is saved in the policy.
        assertEquals("/moved/monitor.ashx", post(2).path);
        assertEquals(moved, policy().info.redirectUri);
    }

    @Test
    public void aBlockingStopsSending() throws Exception {
        server.block(10);
        start();
        monitor.forceSync();
        // The answer to this first send carries the block; after it, stop sends nothing, and the
        // block is saved in the policy.
        post(0);
        awaitConnectivity(ConnectivityStatus.Connected);
        monitor.trackFeature("Open");
        monitor.stop();
        assertEquals(1, server.posts.size());
        assertTrue(policy().transmission.isBlockedAt(Clock.getNow()));
    }

    @Test
    public void aRestrictionBlocksItsKindOfData() throws Exception {
        server.restrict("Feature", 10);
        start();
        monitor.forceSync();
        post(0);
        awaitConnectivity(ConnectivityStatus.Connected);
        monitor.trackFeature("Open");
        monitor.trackFeatureValue("Files", 2);
        monitor.stop();
        Post second = post(1);
        // After a restriction, the next post's rs query parameter is 1; features are left out
        // while values still go.
        assertEquals("1", second.query.get("rs"));
        assertEquals(0, second.received.feature("Open"));
        assertEquals(Arrays.asList("Files=2"), second.received.values());
        ReportDocument saved = policy();
        assertEquals(1, saved.data.restrictionId);
        assertTrue(saved.data.featureBlock.isBlockedAt(Clock.getNow()));
    }

    @Test
    public void aSettingsChangeIsAppliedAndSaved() throws Exception {
        // The server's answer sets the force-sync interval to 0, overriding the stored 10^8
        // seconds so the second forceSync is allowed.
        server.change("MinSecondsBetweenForceSync", "0");
        start();
        monitor.forceSync();
        post(0);
        awaitConnectivity(ConnectivityStatus.Connected);
        monitor.forceSync();
        // That post's ms query parameter is 1, and the saved settings show revision 1 with a
        // window of 0.
        assertEquals("1", post(1).query.get("ms"));
        ReportDocument saved = policy();
        assertEquals(1, saved.settings.revision);
        assertEquals(0, saved.settings.windowSeconds.getValue().intValue());
    }

    @Test
    public void aServerThatIsDownFailsAndIsRetriedLater() throws Exception {
        int port = server.uri().getPort();
        // The server is closed but its port kept, so the first automatic send fails and the
        // monitor reports Disconnected.
        server.close();
        settings.setSynchronizeAutomatically(true);
        start();
        awaitConnectivity(ConnectivityStatus.Disconnected);
        // A new server on the same port receives the retry, which the stored policy schedules 200
        // ms after the failure.
        server = AnalyticsServer.start(port);
        post(0);
        awaitConnectivity(ConnectivityStatus.Connected);
    }

    @Test
    public void anErrorAnswerKeepsTheDataForTheRetry() throws Exception {
        server.refuse("Not now");
        settings.setSynchronizeAutomatically(true);
        start();
        monitor.trackException(new IllegalStateException("broken"));
        // The error answer's message attribute is cut out of the raw answer text.
        assertEquals("Not now", post(0).answer.replaceAll(".*message=\"([^\"]*)\".*", "$1"));
        // The refused send kept the exception, so the retry carries it again.
        assertEquals(1, post(1).received.exceptions().size());
        assertTrue(log.contains("Statistics were not sent: Not now"));
    }

    @Test
    public void theDailyBandwidthLimitRefusesASendLocally() throws Exception {
        // A daily limit of 10 KB, the smallest the monitor allows.
        settings.setDailyNetworkUtilizationInKB(10);
        start();
        String name = new String(new char[1000]).replace('\0', 'n');
        for (int i = 0; i < 11; i++) {
            // Names for i from 0 to 9 are exactly 1000 characters; i = 10 gives 1001, one over the
            // name limit. The report is refused locally, so the server gets nothing and the
            // monitor reports Disconnected.
            monitor.trackFeature(i + name.substring(1));
        }
        monitor.stop();
        assertEquals(ConnectivityStatus.Disconnected, monitor.getStatus().getConnectivity());
        assertTrue(log.contains("Statistics were not sent: Bandwidth quota is reached (0 KB)"));
        assertEquals(0, server.posts.size());
    }
}
