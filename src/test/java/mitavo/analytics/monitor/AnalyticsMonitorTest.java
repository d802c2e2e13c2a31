/*
 * Drives the monitor through AnalyticsMonitorFactory under Robolectric and checks what it writes.
 * Each test gets an empty temporary folder for file storage, starts a monitor and tracks data. It
 * then stops or closes the monitor and reads the policy, statistics and session files back through
 * StateSerializer. The helpers read the storage and settings fields when called, so setUp must run
 * first. A test that swaps storage must reassign both fields. Automatic sync is off by default, so
 * nothing is sent until a test stops the monitor or turns sync on.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job through the factory as a caller uses it, read back through the monitor's own storage
 * and status. The server address is a closed loopback port, so the send at stop fails locally.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsMonitorTest {

    /**
     * PRODUCT is the 32-hex-digit form of PRODUCT_ID: the settings test expects parsing PRODUCT to
     * give PRODUCT_ID, and every storage descriptor here is keyed by PRODUCT_ID's dashed string.
     */
    static final String PRODUCT = "0123456789ABCDEF0123456789ABCDEF";
    static final UUID PRODUCT_ID = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");

    /**
     * A fresh folder per test is what lets fileNames assert exact file counts, since no earlier
     * test's files remain.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IStorage storage;
    private IAnalyticsMonitorSettings settings;

    /**
     * AnalyticsSyncTest also builds its settings here and then overrides the server URI. Automatic
     * sync is switched off so sends happen only when a test asks for one or stops the monitor.
     */
    static IAnalyticsMonitorSettings settings(IStorage storage) throws Exception {
        IAnalyticsMonitorSettings settings = AnalyticsMonitorFactory.createSettings(PRODUCT, new Version(1, 2, 3));
        settings.setStorageInterface(storage);
        settings.setServerUri(URI.create("http://127.0.0.1:1/"));
        settings.setSynchronizeAutomatically(false);
        return settings;
    }

    @Before
    public void setUp() throws Exception {
        // Storage is created first because settings(storage) stores it in the settings that every
        // monitor in the test is built from.
        storage = AnalyticsMonitorFactory.createFileStorage(folder.getRoot().getPath());
        settings = settings(storage);
    }

    /**
     * Builds the monitor without starting it, from whatever the settings field holds at call time,
     * so tests can adjust settings before calling this.
     */
    private IAnalyticsMonitor create() {
        return AnalyticsMonitorFactory.createMonitor(RuntimeEnvironment.getApplication(), settings);
    }

    private IAnalyticsMonitor started() {
        IAnalyticsMonitor monitor = create();
        monitor.start();
        return monitor;
    }

    static byte[] load(IStorage storage, StorageDataType type) throws Exception {
        // Loads raw bytes for one data type of this product; callers pass them straight to
        // StateSerializer.
        return storage.Load(new StorageDataDescriptor(PRODUCT_ID.toString(), type));
    }

    /** The sessions of the session file, oldest first. */
    static List<MonitorState> sessions(IStorage storage) throws Exception {
        // The calendar and current time are passed through to the deserializer; only the states
        // list of the result is used.
        return StateSerializer.deserializeState(load(storage, StorageDataType.SessionData), Clock.getCalendar(), Clock.getNow()).states;
    }

    private MonitorState lastSession() throws Exception {
        List<MonitorState> states = sessions(storage);
        // The newest session, because the list is oldest first; a session file with no sessions
        // makes this throw rather than return null.
        return states.get(states.size() - 1);
    }

    /** The policy and statistics files read into a fresh document. */
    private ReportDocument policy() throws Exception {
        ReportDocument document = new ReportDocument();
        // Both files are read into the same document: tests take stats.sessionCount from it, which
        // comes from the statistics file, and the restriction data from the policy file.
        StateSerializer.deserializePolicy(load(storage, StorageDataType.Policy), document, Clock.getCalendar(), Clock.getNow());
        StateSerializer.deserializeMetaData(load(storage, StorageDataType.Statistics), document);
        return document;
    }

    private String[] fileNames() {
        String[] names = folder.getRoot().list();
        // Sorting makes indexes stable: "policy" sorts before "sessiondata_", which sorts before
        // "statistics", so the three names land at 0, 1 and 2.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void settingsParseTheProductIdAndBuildTheServerAddress() throws Exception {
        IAnalyticsMonitorSettings s = AnalyticsMonitorFactory.createSettings(PRODUCT, null);
        assertEquals(PRODUCT_ID, s.getProductId());
        assertEquals("0.0.0.0", s.getVersion().toString());
        assertTrue(s.getLoggingInterface() instanceof ListenerMonitor);
        assertEquals(URI.create("http://0123456789abcdef0123456789abcdef.monitor-vendor.example/"), s.getServerUri());
        // Turning SSL on switches the derived address to https.
        s.setUseSsl(true);
        assertEquals("https", s.getServerUri().getScheme());
        // The test expects this address to leave the product-derived host in place, unlike the
        // loopback address used elsewhere.
        s.setServerUri(URI.create("http://tools.vendor.example/"));
        assertEquals("0123456789abcdef0123456789abcdef.monitor-vendor.example", s.getServerUri().getHost());
        try {
            // A product string that does not parse as an id is refused at creation with
            // IllegalArgumentException.
            AnalyticsMonitorFactory.createSettings("not-an-id", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void createWiresAMonitorThatIsNotStartedAndClampsItsLimits() throws Exception {
        // Both limits are raised to their minimums: 0 KB of storage becomes 1, and 3 KB a day
        // becomes 10.
        settings.setMaxStorageSizeInKB(0);
        settings.setDailyNetworkUtilizationInKB(3);
        IAnalyticsMonitor monitor = create();
        AnalyticsMonitorStatus status = monitor.getStatus();
        assertFalse(status.getIsStarted());
        assertEquals(1, status.getCapabilities().getMaxStorageSizeInKB());
        assertEquals(10, status.getCapabilities().getMaxAllowedBandwidthUsagePerDayInKB());
        // Tracking before start records nothing, and not even a file is created.
        monitor.trackFeature("ignored");
        assertEquals(0, fileNames().length);
        monitor.close();
    }

    @Test
    public void startKeepsThreeFilesAndCountsTheSession() throws Exception {
        IAnalyticsMonitor monitor = started();
        String id = PRODUCT_ID.toString();
        String[] names = fileNames();
        assertEquals(3, names.length);
        assertEquals("storage_" + id + "_policy.bin", names[0]);
        assertTrue(names[1].startsWith("storage_" + id + "_sessiondata_"));
        assertEquals("storage_" + id + "_statistics.bin", names[2]);
        // The statistics file counts this first start as session one, and the session itself
        // carries the same count and the configured version.
        assertEquals(1, policy().stats.sessionCount);
        MonitorState session = lastSession();
        assertEquals(1, session.sessionCount);
        assertEquals("1.2.3", session.version.toString());
        monitor.close();
    }

    @Test
    public void stateSurvivesStopAndANewStart() throws Exception {
        IAnalyticsMonitor monitor = started();
        monitor.trackFeature("Open");
        // Stop ends the session; the feature tracked while stopped is dropped, and the second
        // start appends a new session instead of reopening the first.
        monitor.stop();
        assertFalse(monitor.getStatus().getIsStarted());
        monitor.trackFeature("Ignored");
        monitor.start();
        monitor.trackFeature("Open");
        monitor.stop();
        List<MonitorState> states = sessions(storage);
        assertEquals(2, states.size());
        assertTrue(states.get(0).ended && states.get(1).ended);
        assertEquals(1, states.get(0).features.get("Open").hits);
        assertEquals(1, states.get(1).features.get("Open").hits);
        assertFalse(states.get(0).features.containsKey("Ignored"));
        // Each session counts the starts up to and including its own, so the second one carries 2,
        // matching the statistics file.
        assertEquals(2, states.get(1).sessionCount);
        assertEquals(2, policy().stats.sessionCount);
        monitor.close();
    }

    @Test
    public void featuresAreCountedAndOverlongNamesRefused() throws Exception {
        IAnalyticsMonitor monitor = started();
        monitor.trackFeature("A");
        // The third name is 1001 characters, one over the 1000-character limit reported by the
        // capabilities, so it is refused while A and B in the same call are counted: A ends at 2
        // hits, B at 1.
        monitor.trackFeatures(new String[] { "A", "B", new String(new char[1001]).replace('\0', 'x') });
        monitor.stop();
        Map<String, FeatureCounter> features = lastSession().features;
        assertEquals(2, features.size());
        assertEquals(2, features.get("A").hits);
        assertEquals(1, features.get("B").hits);
        monitor.close();
    }

    @Test
    public void timedFeaturesRecordTheirElapsedTime() throws Exception {
        IAnalyticsMonitor monitor = started();
        TimingScope scope = monitor.trackFeatureStart("Load");
        // Print is cancelled right away and Save is started by name, so each way of ending a
        // timing is covered.
        monitor.trackFeatureStart("Print").Cancel();
        monitor.trackFeatureStart("Save");
        Thread.sleep(30);
        scope.Complete();
        // A second Complete on the same scope adds nothing, which is why only two records are
        // stored.
        scope.Complete();
        int elapsed = monitor.trackFeatureStop("Save");
        assertTrue(elapsed >= 30);
        // Stopping the cancelled Print yields 0 and stores no record.
        assertEquals(0, monitor.trackFeatureStop("Print"));
        monitor.stop();
        List<FeatureRecord> records = lastSession().records;
        // Records keep completion order: Load completed before Save stopped. Timed records carry
        // version 1.
        assertEquals(2, records.size());
        assertEquals("Load", records.get(0).getFeatureName());
        assertEquals(1, records.get(0).getVersion());
        assertTrue(records.get(0).getValue() >= 30);
        assertEquals(elapsed, records.get(1).getValue());
        monitor.close();
    }

    @Test
    public void featureValuesAreRecorded() throws Exception {
        IAnalyticsMonitor monitor = started();
        monitor.trackFeatureValue("Files", 42);
        monitor.stop();
        FeatureRecord record = lastSession().records.get(0);
        assertEquals("Files", record.getFeatureName());
        // Value records carry version 0, against 1 for timed ones, which is how the two kinds are
        // told apart.
        assertEquals(0, record.getVersion());
        assertEquals(42, record.getValue());
        monitor.close();
    }

    /** Android's own DOM, which the library meets on a device, does not intern tag names. */
    @Test
    public void aStoredFlowIsReadBackWithTheAndroidParser() throws Exception {
        IAnalyticsMonitor monitor = started();
        monitor.trackFeature("Open");
        monitor.stop();
        String flow = "<Flow name=\"Buy\"><Wp id=\"1\" name=\"Cart\"/><Wp id=\"2\" name=\"Pay\"/>"
                + "<T from=\"1\" to=\"2\" count=\"1\" time=\"5\" sync=\"0\"/><G name=\"Paid\" order=\"2:250\"/></Flow>";
        // Adds a hand-written flow to the stored session text just before its closing tag, so the
        // read-back covers flow parsing without tracking one.
        byte[] stored = new String(load(storage, StorageDataType.SessionData), "UTF-8").replace("</Session>", flow + "</Session>").getBytes("UTF-8");
        // Selects the Android Harmony DOM builder for this read only; the finally block clears the
        // property so later tests get the default parser again.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
        try {
            Flow read = StateSerializer.deserializeState(stored, Clock.getCalendar(), Clock.getNow()).states.get(0).counters.get("Buy");
            assertEquals(2, read.waypointsByName.size());
            assertEquals(1, read.transitions.size());
            assertEquals(1, read.groups.size());
        } finally {
            System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
        }
        monitor.close();
    }

    @Test
    public void exceptionsAreRecordedWithTheirCauseAndTruncatedContext() throws Exception {
        IAnalyticsMonitor monitor = started();
        // The context formatted by "%s!" is 1501 characters, and the stored source is cut to 1000.
        String longContext = new String(new char[1500]).replace('\0', 'c');
        monitor.trackException(new IllegalStateException("outer", new IOException("inner")), "%s!", longContext);
        monitor.stop();
        ExceptionInfo info = lastSession().entries.get(0);
        assertEquals("java.lang.IllegalStateException", info.typeName);
        assertEquals("outer", info.message);
        assertEquals(1000, info.source.length());
        // The stack trace starts at this test's frame, so frames inside the monitor are not at its
        // top.
        assertTrue(info.stackTrace.startsWith("at mitavo.analytics.monitor.AnalyticsMonitorTest"));
        // The cause becomes the inner exception, and the chain ends after it.
        assertEquals("java.io.IOException", info.innerException.typeName);
        assertEquals("inner", info.innerException.message);
        assertNull(info.innerException.innerException);
        monitor.close();
    }

    @Test
    public void rawExceptionsKeepEachPartInItsPlace() throws Exception {
        IAnalyticsMonitor monitor = started();
        // The raw call takes type, message, stack trace and source in that order, and each is
        // stored unchanged.
        monitor.trackExceptionRawMessage("NativeCrash", "segfault", "frame 1", "while printing");
        monitor.stop();
        ExceptionInfo info = lastSession().entries.get(0);
        assertEquals("NativeCrash", info.typeName);
        assertEquals("segfault", info.message);
        assertEquals("frame 1", info.stackTrace);
        assertEquals("while printing", info.source);
        monitor.close();
    }

    @Test
    public void installationInfoIsTruncatedToItsLimits() throws Exception {
        IAnalyticsMonitor monitor = started();
        Map<String, String> properties = new HashMap<String, String>();
        // Each of the 12 keys is over 60 characters; the digit sits in the first 50, so keys stay
        // distinct after cutting to 50, and 10 of the 12 entries are kept.
        for (int i = 0; i < 12; i++) {
            properties.put("key" + i + new String(new char[60]).replace('\0', 'k'), "v" + i);
        }
        // The 60-character installation id is cut to the 50 the capabilities report.
        monitor.setInstallationInfo(new String(new char[60]).replace('\0', 'i'), properties);
        monitor.stop();
        InstallationSettings installation = lastSession().config;
        assertEquals(50, installation.installationId.length());
        assertEquals(10, installation.getProperties().size());
        for (String key : installation.getProperties().keySet()) {
            assertEquals(50, key.length());
        }
        monitor.close();
    }

    @Test
    public void aStoredBlockRefusesItsCategory() throws Exception {
        long now = System.currentTimeMillis();
        // A stored policy with a feature-usage block from one second ago to ten minutes ahead, in
        // epoch milliseconds, is written before start so the monitor loads it.
        storage.Save(new StorageDataDescriptor(PRODUCT_ID.toString(), StorageDataType.Policy),
                ("<Analytics monitorversion=\"3\"><Policy><Data version=\"7\"><FeatureUsages blockstart=\"" + (now - 1000)
                        + "\" blockuntil=\"" + (now + 600000) + "\" blocktype=\"2\"/></Data></Policy></Analytics>").getBytes("UTF-8"));
        IAnalyticsMonitor monitor = started();
        monitor.trackFeature("Blocked");
        monitor.trackFeatureValue("Allowed", 1);
        monitor.stop();
        // Feature hits are refused under the block while the value record in the same session is
        // still kept.
        assertTrue(lastSession().features.isEmpty());
        assertEquals(1, lastSession().records.size());
        ReportDocument policy = policy();
        // The restriction id is read from the Data version attribute and survives the monitor's
        // own save at stop.
        assertEquals(7, policy.data.restrictionId);
        assertTrue(policy.data.featureBlock.isBlockedAt(Clock.getNow()));
        monitor.close();
    }

    @Test
    public void closeStopsTheMonitorAndReleasesItsSessionFile() throws Exception {
        IAnalyticsMonitor monitor = started();
        monitor.trackFeature("Open");
        // A second storage on the same folder finds no abandoned session while the running monitor
        // holds its session file.
        IStorage other = AnalyticsMonitorFactory.createFileStorage(folder.getRoot().getPath());
        assertNull(other.ReadAbandonedSessionData(PRODUCT_ID));
        monitor.close();
        assertFalse(monitor.getStatus().getIsStarted());
        // After close, the session file can be read as abandoned; it holds the ended session with
        // its hit. Two files remain in the folder.
        byte[] abandoned = other.ReadAbandonedSessionData(PRODUCT_ID);
        assertNotNull(abandoned);
        MonitorState session = StateSerializer.deserializeState(abandoned, Clock.getCalendar(), Clock.getNow()).states.get(0);
        assertTrue(session.ended);
        assertEquals(1, session.features.get("Open").hits);
        assertEquals(2, fileNames().length);
    }

    @Test
    public void aFileLockedByAnotherHolderIsClosedAgain() throws Exception {
        File file = folder.newFile("held.bin");
        // The holder keeps the file locked for the whole loop, so every other open fails.
        IFileWriter holder = LockedFileWriter.open(file);
        File descriptors = new File("/proc/self/fd");
        int open = descriptors.list().length;
        for (int i = 0; i < 20; i++) {
            assertNull(LockedFileReader.open(file));
            assertNull(LockedFileWriter.open(file));
        }
        // Forty failed opens must leave the descriptor count, read from /proc/self/fd on Linux,
        // fewer than ten above where it started, so failed opens may not keep descriptors.
        assertTrue(descriptors.list().length < open + 10);
        holder.Dispose();
    }

    @Test
    public void abandonedSessionsOfAnotherInstanceAreMergedWithTheirInternalErrors() throws Exception {
        // A policy that cannot be parsed makes the first monitor's load fail, which it records as
        // an internal exception.
        storage.Save(new StorageDataDescriptor(PRODUCT_ID.toString(), StorageDataType.Policy), "broken".getBytes("UTF-8"));
        IAnalyticsMonitor first = started();
        first.close();
        // A new storage instance acts as another process; storage is reassigned too so that
        // sessions() reads through it.
        settings = settings(AnalyticsMonitorFactory.createFileStorage(folder.getRoot().getPath()));
        storage = settings.getStorageInterface();
        IAnalyticsMonitor second = started();
        // The second start merges the abandoned session into its own file: two sessions, the older
        // carrying the load error, the newer counting session two.
        assertEquals(3, fileNames().length);
        List<MonitorState> states = sessions(storage);
        assertEquals(2, states.size());
        assertEquals(2, states.get(1).sessionCount);
        ExceptionTracker internal = states.get(0).exceptions;
        assertTrue(internal.hasExceptions());
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        XmlWriter writer = XmlWriters.createWriter(xml);
        internal.writeTo(writer);
        writer.endDocument();
        assertTrue(xml.toString("UTF-8").contains("id=\"LoadStorage\""));
        assertTrue(xml.toString("UTF-8").contains(" at "));
        // The trace must list formatted frames (" at ") rather than the default string of a
        // StackTraceElement array.
        assertFalse(xml.toString("UTF-8").contains("[Ljava.lang.StackTraceElement"));
        second.close();
    }

    @Test
    public void aRecordedChangeSchedulesASendThroughTheTimer() throws Exception {
        // With automatic sync on, start alone leads to a timer-driven send to the closed port. The
        // loop waits up to 50 × 100 ms = 5 s for connectivity to leave Unknown.
        settings.setSynchronizeAutomatically(true);
        IAnalyticsMonitor monitor = started();
        AnalyticsMonitorStatus status = monitor.getStatus();
        for (int i = 0; i < 50 && status.getConnectivity() == ConnectivityStatus.Unknown; i++) {
            Thread.sleep(100);
        }
        assertTrue(status.getIsStarted());
        assertEquals(ConnectivityStatus.Disconnected, status.getConnectivity());
        monitor.close();
    }

    @Test
    public void statusReportsTheRunningMonitor() throws Exception {
        IAnalyticsMonitor monitor = started();
        AnalyticsMonitorStatus status = monitor.getStatus();
        assertTrue(status.getIsStarted());
        assertTrue(status.getRunTime() >= 0);
        // Nothing has been sent yet, so connectivity is Unknown and no cookie is known.
        assertEquals(ConnectivityStatus.Unknown, status.getConnectivity());
        assertEquals("", status.getCookieID());
        AnalyticsMonitorCapabilities capabilities = status.getCapabilities();
        assertEquals(1000, capabilities.getMaxLengthOfFeatureName());
        assertEquals(50, capabilities.getMaxInstallationIDSize());
        assertEquals(10, capabilities.getMaxNumberOfInstallationProperties());
        monitor.close();
        // The status object fetched while running reports the state after close, so it follows the
        // monitor rather than holding a copy.
        assertEquals(ConnectivityStatus.Disconnected, status.getConnectivity());
    }

    @Test
    public void logLinesReachTheDefaultListenersAndTheConsole() throws Exception {
        final List<String> lines = new ArrayList<String>();
        ((ListenerMonitor) settings.getLoggingInterface()).addListener(new ILogAnalyticsMonitorListener() {
            @Override
            public void error(ValueHolder message) {
                lines.add("error " + message.getValue());
            }

            @Override
            public void message(ValueHolder message) {
                lines.add(message.getValue());
            }
        });
        IAnalyticsMonitor monitor = started();
        // A second start is only logged as ignored.
        monitor.start();
        monitor.close();
        assertTrue(lines.contains("IAnalyticsMonitor.start: monitor started"));
        assertTrue(lines.contains("IAnalyticsMonitor.start ignored; already started"));

        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // The trace monitor writes to System.out, so output is captured in a buffer and the real
        // stream restored in the finally block.
        System.setOut(new PrintStream(console, true));
        try {
            settings.setLoggingInterface(AnalyticsMonitorFactory.createTraceMonitor());
            started().close();
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString().contains("IAnalyticsMonitor.start: monitor started"));
    }

    /** The facade holds one monitor per process, so this is its only test. */
    @Test
    public void theFacadeForwardsToItsOneMonitor() throws Exception {
        AnalyticsMonitorFacade.create(RuntimeEnvironment.getApplication(), settings);
        AnalyticsMonitorFacade.start();
        AnalyticsMonitorFacade.trackFeature("Open");
        assertTrue(AnalyticsMonitorFacade.getStatus().getIsStarted());
        AnalyticsMonitorFacade.close();
        assertFalse(AnalyticsMonitorFacade.getStatus().getIsStarted());
        try {
            // The facade refuses a second create with IllegalStateException even after its monitor
            // has been closed.
            AnalyticsMonitorFacade.create(RuntimeEnvironment.getApplication(), PRODUCT, null);
            fail();
        } catch (IllegalStateException expected) {
        }
        // The facade's monitor wrote through the storage built in setUp, so its session is read
        // back there.
        assertEquals(1, lastSession().features.get("Open").hits);
    }
}
