/*
 * Exercises the LAN jobs (scanning, adding and saving hosts, browsing, searching, creating,
 * uploading, downloading and streaming) through StartUpActivity, AddRemoteConnection,
 * LanFilesBrowserActivity and AndroidFileChooser against an smbd process. startSmbd fills a share
 * with Music, Videos/clip.mp4 and notes.txt, runs the start script once for the class, and keeps
 * the last word of its output for the stop call. Tests pass between screens by reading started
 * intents from shadows and handing results back with receiveResult. drain() is called after each
 * step that starts background work, so its results reach the UI before the asserts. startUp starts
 * at most one DesktopService per test, which stopDesktop closes.
 */
package com.welneren.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.welneren.pro.StartUpActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.TorveNex.AddRemoteConnection;
import com.TorveNex.AndroidFileChooser;
import com.welneren.pro.classes.Objects.LanClient;
import com.welneren.pro.classes.Objects.LanFiles;

import Classes.JCIFSLan;

import desktop.DesktopService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * The LAN (SMB) jobs through the real screens against Debian's smbd, started by
 * stubs/smb/start-smbd.sh inside the test run's network namespace (10.77.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class LanJobsTest {
	/**
	 * One folder for the whole class, because the share is built once before any test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The address smbd listens on and the account the script creates; the "wrong" password
	 * elsewhere checks logon failure.
	 */
	static final String HOST = "10.77.0.1", USER = "droid", PASS = "droid-pass";
	/**
	 * 1536 * 1024 = 1,572,864 bytes, compared byte for byte after downloads, uploads and streams.
	 */
	static final byte[] CLIP = new byte[1536 * 1024];
	static File share;
	/**
	 * The last word of the start script's output, handed back to the script when stopping.
	 */
	static String smbd;
	private DesktopService desktop;

	@BeforeClass
	public static void startSmbd() throws Exception {
		share = tmp.newFolder("share");
		new File(share, "Music").mkdir();
		new File(share, "Videos").mkdir();
		// A fixed seed gives the same clip bytes on every run.
		new Random(7).nextBytes(CLIP);
		Files.write(new File(share, "Videos/clip.mp4").toPath(), CLIP);
		Files.write(new File(share, "notes.txt").toPath(), "notes".getBytes());
		String out = run("bash", "stubs/smb/start-smbd.sh", share.getPath(), USER, PASS).trim();
		// With output "a b" this keeps "b"; with no space, lastIndexOf gives -1 and the whole
		// output is kept.
		smbd = out.substring(out.lastIndexOf(' ') + 1);
	}

	@AfterClass
	public static void stopSmbd() throws Exception {
		run("bash", "stubs/smb/start-smbd.sh", "stop", smbd);
	}

	@After
	public void stopDesktop() {
		// Only startUp sets desktop, so tests that never open StartUpActivity have nothing to
		// close.
		if (desktop != null)
			desktop.close();
	}

	static String run(String... cmd) throws Exception {
		// stderr is merged into stdout so a failure message carries all of the script's output.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block the child process.
		String out = new String(p.getInputStream().readAllBytes());
		// A nonzero exit fails with the script's output as the message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void lanMenuScansTogglesAutoScanRescansAndAClickSavesTheFoundHost() throws Exception {
		StartUpActivity start = startUp();
		PopupMenu menu = lanMenu(start);
		// Item 1 scans and is enabled while no scan runs; item 2 toggles auto-scan by setting
		// lan_runstartup.
		assertTrue(menu.getMenu().getItem(1).isEnabled());
		invoke(menu.getMenu().getItem(2));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("lan_runstartup", false));

		// A new StartUpActivity reads lan_runstartup and scans by itself, so the scan item starts
		// disabled.
		StartUpActivity scanning = startUp();
		assertFalse(lanMenu(scanning).getMenu().getItem(1).isEnabled());
		waitFor(() -> hosts(scanning).contains(HOST), 100);
		// Invoking the scan item again starts a rescan, which shows in its title.
		invoke(lanMenu(scanning).getMenu().getItem(1));
		MenuItem rescan = lanMenu(scanning).getMenu().getItem(1);
		assertEquals(scanning.getString(R.string.str_scanning_network), rescan.getTitle().toString());
		((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(scanning, "lanScanTask")).cancel(true);

		((ListView) scanning.findViewById(R.id.startup_listview)).performItemClick(null, hosts(scanning).indexOf(HOST), 0);
		// Clicking the found host opens the browser for a result with the client under extra "20",
		// and saves the host to the database.
		IntentForResult opened = shadowOf(scanning).getNextStartedActivityForResult();
		assertEquals(LanFilesBrowserActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(HOST, ((LanClient) opened.intent.getSerializableExtra("20")).getHostAddress());
		assertEquals(HOST, database().getLanConnections().get(0).getHostAddress());
	}

	@Test
	public void addHostChecksTheIpThenConnectsOrShowsTheServerError() throws Exception {
		StartUpActivity start = startUp();
		invoke(lanMenu(start).getMenu().getItem(0));
		IntentForResult add = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(AddRemoteConnection.class.getName(), add.intent.getComponent().getClassName());

		// "10.77.0" has only three parts, so the form marks the IP field with an error and stays
		// open.
		AddRemoteConnection bad = form(add.intent, "10.77.0", PASS);
		assertEquals(bad.getString(R.string.str_ip_notvalid), ((EditText) bad.findViewById(R.id.lan_ServerIP)).getError().toString());
		assertFalse(bad.isFinishing());

		// The same add request is reused for each attempt; a wrong password brings the server's
		// "Logon failure" text, which is also the assertion message.
		connect(start, add, form(add.intent, HOST, "wrong"));
		assertTrue(dialogText(), dialogText().startsWith("Logon failure"));
		connect(start, add, form(add.intent, HOST, PASS));
		assertEquals(start.getString(R.string.str_lan_connected), dialogText());
		assertTrue(hosts(start).contains(HOST));
	}

	@Test
	public void savedHostIsListedOpenedAndForgotten() throws Exception {
		// Saved before the activity starts, so the host comes from the database rather than from a
		// scan.
		database().addLanConnection(client());
		StartUpActivity start = startUp();
		assertEquals(Arrays.asList(HOST), hosts(start));
		((ListView) start.findViewById(R.id.startup_listview)).performItemClick(null, 0, 0);
		IntentForResult opened = shadowOf(start).getNextStartedActivityForResult();
		LanFilesBrowserActivity browser = Robolectric.buildActivity(LanFilesBrowserActivity.class, opened.intent).setup().get();
		// Forgetting finishes the browser; handing its result back to the start screen removes the
		// host from both the list and the database.
		shadowOf(browser).clickMenuItem(R.id.lan_action_forget_client);
		assertTrue(browser.isFinishing());
		shadowOf(start).receiveResult(opened.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertTrue(hosts(start).isEmpty());
		assertTrue(database().getLanConnections().isEmpty());
	}

	@Test
	public void browsesSharesAndFoldersGoesBackAndSaysAccessDenied() throws Exception {
		LanFilesBrowserActivity b = browse();
		// Shares at the root are listed with a trailing slash; "private/" is a share the account
		// cannot open.
		assertTrue(names(b).containsAll(Arrays.asList("share/", "private/")));
		open(b, "private/");
		assertEquals(b.getString(R.string.str_error_access_denied), dialogText());
		// After the denial the listing stays at the root.
		assertTrue(names(b).contains("private/"));
		open(b, "share/");
		assertTrue(names(b).containsAll(Arrays.asList("Music/", "Videos/", "notes.txt")));
		open(b, "Videos/");
		assertEquals(Arrays.asList("clip.mp4"), names(b));
		// Opening a file row must show no new dialog, checked by counting the shown dialogs.
		int dialogs = ShadowDialog.getShownDialogs().size();
		open(b, "clip.mp4");
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// Each back press loads the parent listing in the background, hence the drain: Videos to
		// share, then share to the root, then finishing at the root.
		b.onBackPressed();
		drain();
		assertTrue(names(b).contains("Videos/"));
		b.onBackPressed();
		drain();
		assertTrue(names(b).contains("share/"));
		b.onBackPressed();
		assertTrue(b.isFinishing());
	}

	@Test
	public void opensWithoutWaitingForASilentHostThenSaysItFailed() throws Exception {
		LanClient silent = client();
		silent.setHostaddress("127.0.0.2");
		LanFilesBrowserActivity b;
		try (ServerSocket host = new ServerSocket(445, 1, InetAddress.getByName("127.0.0.2"))) {
			long start = System.currentTimeMillis();
			b = Robolectric.buildActivity(LanFilesBrowserActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), LanFilesBrowserActivity.class).putExtra("20", silent)).setup().get();
			assertTrue(System.currentTimeMillis() - start < 10000);
		}
		drain();
		assertEquals(b.getString(R.string.str_error_access_denied), dialogText());
	}

	@Test
	public void downloadsAFileTitledWithATrailingSlash() throws Exception {
		LanClient c = client();
		// The download path is built from this current address and the file name.
		c.setCurrentAddress("share/");
		final String[] result = new String[1];
		// The name keeps a trailing slash yet still saves as notes.txt; progress is ignored and
		// the result callback records the local path.
		new JCIFSLan.DownloadFiles(values -> { }, "notes.txt/", r -> result[0] = r).execute(c);
		drain();
		// The file lands in the app's download folder under external storage.
		File local = new File(Environment.getExternalStorageDirectory(), "Droid Manager Pro/notes.txt");
		assertEquals(local.getPath(), result[0]);
		assertArrayEquals("notes".getBytes(), Files.readAllBytes(local.toPath()));
	}

	@Test
	public void searchFiltersTheListingByName() throws Exception {
		LanFilesBrowserActivity b = browse();
		open(b, "share/");
		// The options menu is inflated into a RoboMenu to reach the search item's action view.
		Menu menu = new RoboMenu(b);
		b.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.findItem(R.id.lan_searchmenu).getActionView();
		search.setIconified(false);
		// "VID" matches only "Videos/", so matching ignores case.
		search.setQuery("VID", false);
		assertEquals(Arrays.asList("Videos/"), names(b));
	}

	@Test
	public void rowMenuDownloadsWithCardsAndStreamsTheFile() throws Exception {
		LanFilesBrowserActivity b = videos();
		// Item 0 of the row menu downloads the file.
		invoke(rowMenu(b, "clip.mp4").getMenu().getItem(0));
		File local = new File(Environment.getExternalStorageDirectory(), "Droid Manager Pro/clip.mp4");
		String downloading = b.getString(R.string.str_warning) + " clip.mp4";
		// One 30 s deadline covers both waits below.
		long end = System.currentTimeMillis() + 30000;
		// The file is first awaited at full size; progress posts then wait on the main looper and
		// run one at a time until the warning-titled card appears.
		while (local.length() < CLIP.length && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// The progress updates wait on the UI thread; the first one shows the progress card.
		while (card(b, downloading) == null && System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertNotNull(card(b, downloading));
		// Draining finishes the task and shows the completion card.
		drain();
		assertArrayEquals(CLIP, Files.readAllBytes(local.toPath()));
		// The completion card's button opens the downloaded file with ACTION_VIEW.
		card(b, b.getString(R.string.str_download_complete)).findViewById(com.github.johnpersano.supertoasts.R.id.button).performClick();
		Intent view = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(local.getPath(), view.getData().getPath());

		PopupMenu menu = rowMenu(b, "clip.mp4");
		assertTrue(menu.getMenu().getItem(1).isEnabled());
		// Item 1 streams: the file is served over local HTTP, and a viewer intent is started once
		// the server is up.
		invoke(menu.getMenu().getItem(1));
		waitFor(() -> shadowOf(b).peekNextStartedActivity() != null, 30);
		Intent stream = shadowOf(b).getNextStartedActivity();
		// The stream address maps the share path share/Videos/clip.mp4 onto a local HTTP port.
		assertEquals("http://127.0.0.1:7871/share/Videos/clip.mp4", stream.getDataString());
		assertEquals("video/mp4", stream.getType());
		HttpURLConnection get = (HttpURLConnection) new URL(stream.getDataString()).openConnection();
		assertArrayEquals(CLIP, get.getInputStream().readAllBytes());
		HttpURLConnection range = (HttpURLConnection) new URL(stream.getDataString()).openConnection();
		// "bytes=100-199" is inclusive, so 100 bytes come back; copyOfRange(100, 200) excludes its
		// end, giving the same 100 bytes, with status 206 for a partial reply.
		range.setRequestProperty("Range", "bytes=100-199");
		assertEquals(206, range.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(CLIP, 100, 200), range.getInputStream().readAllBytes());
	}

	@Test
	public void overlappingStreamRequestsEachGetTheWholeFile() throws Exception {
		LanFilesBrowserActivity b = videos();
		invoke(rowMenu(b, "clip.mp4").getMenu().getItem(1));
		waitFor(() -> shadowOf(b).peekNextStartedActivity() != null, 30);
		// The first stream reads 1000 bytes and stays open while a second stream reads the whole
		// file; finishing the first must then give the whole clip too.
		URL url = new URL(shadowOf(b).getNextStartedActivity().getDataString());
		InputStream first = url.openStream();
		byte[] head = first.readNBytes(1000);
		assertArrayEquals(CLIP, url.openStream().readAllBytes());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head);
		body.write(first.readAllBytes());
		assertArrayEquals(CLIP, body.toByteArray());
	}

	@Test
	public void addButtonCreatesFileAndFolderAndUploadsAPhoneFile() throws Exception {
		LanFilesBrowserActivity b = browse();
		// Dialog item 1 makes a folder; at the root, outside any share, the server refuses with a
		// "network name" error.
		create(b, 1, "New");
		assertEquals("The network name cannot be found.", dialogText());
		open(b, "share/");
		open(b, "Music/");
		create(b, 1, "New");
		assertTrue(new File(share, "Music/New").isDirectory());
		// Dialog item 0 makes an empty file in the current folder.
		create(b, 0, "new.txt");
		assertTrue(new File(share, "Music/new.txt").isFile());
		assertTrue(names(b).containsAll(Arrays.asList("New/", "new.txt")));

		// Dialog item 2 uploads, starting AndroidFileChooser for a result.
		choose(b, 2);
		IntentForResult pick = shadowOf(b).getNextStartedActivityForResult();
		File phone = new File(Environment.getExternalStorageDirectory(), "song.mp3");
		phone.getParentFile().mkdirs();
		// The phone file is written before the chooser is built, so its listing includes it.
		Files.write(phone.toPath(), CLIP);
		Activity chooser = Robolectric.buildActivity(AndroidFileChooser.class, pick.intent).setup().get();
		ListView files = (ListView) chooser.findViewById(R.id.android_file_chooser_list);
		files.performItemClick(null, items(files).indexOf("song.mp3"), 0);
		// The chooser's result starts the upload, which drain then waits for.
		shadowOf(b).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		drain();
		assertArrayEquals(CLIP, Files.readAllBytes(new File(share, "Music/song.mp3").toPath()));
		assertNotNull(card(b, b.getString(R.string.str_upload_complete)));
	}

	@Test
	public void menuEditsTheHostAndEndsTheSession() throws Exception {
		database().addLanConnection(client());
		// The browser opens on the client as read back from the database, so the edit applies to
		// that saved entry.
		LanClient saved = database().getLanConnections().get(0);
		LanFilesBrowserActivity b = Robolectric.buildActivity(LanFilesBrowserActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LanFilesBrowserActivity.class).putExtra("20", saved)).setup().get();
		shadowOf(b).clickMenuItem(R.id.lan_action_edit_client);
		IntentForResult edit = shadowOf(b).getNextStartedActivityForResult();
		AddRemoteConnection form = Robolectric.buildActivity(AddRemoteConnection.class, edit.intent).setup().get();
		((EditText) form.findViewById(R.id.lan_display_name)).setText("Office PC");
		((EditText) form.findViewById(R.id.lan_ServerIP)).setText("10.77.0.2");
		// The dismiss button submits the form, as in form().
		form.findViewById(R.id.lan_btnDismiss).performClick();
		shadowOf(b).receiveResult(edit.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		LanClient stored = database().getLanConnections().get(0);
		assertEquals("Office PC", stored.getDisplayName());
		assertEquals("10.77.0.2", stored.getHostAddress());
		// Ending the session finishes the browser.
		shadowOf(b).clickMenuItem(R.id.lan_action_end_session);
		assertTrue(b.isFinishing());
	}

	private StartUpActivity startUp() throws Exception {
		// The desktop service, serving the class folder, starts at most once per test and is
		// closed by stopDesktop.
		if (desktop == null)
			desktop = DesktopService.start(tmp.getRoot(), null);
		StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		// Runs the background work the activity queued during setup, so its host list is filled
		// before it is read.
		drain();
		return start;
	}

	private static LanClient client() {
		LanClient client = new LanClient("", HOST);
		client.setUsername(USER);
		client.setPassword(PASS);
		client.setDisplayName("Office");
		return client;
	}

	private static DatabaseHandler database() {
		DatabaseHandler database = new DatabaseHandler(RuntimeEnvironment.getApplication());
		// Each call makes a new handler and opens the database again.
		database.openDataBase();
		return database;
	}

	private static LanFilesBrowserActivity browse() throws Exception {
		LanFilesBrowserActivity b = Robolectric.buildActivity(LanFilesBrowserActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LanFilesBrowserActivity.class).putExtra("20", client())).setup().get();
		// The browser's first listing, the host's shares, is loaded before returning.
		drain();
		return b;
	}

	private static LanFilesBrowserActivity videos() throws Exception {
		LanFilesBrowserActivity b = browse();
		open(b, "share/");
		open(b, "Videos/");
		return b;
	}

	private static AddRemoteConnection form(Intent intent, String ip, String password) {
		// Builds the add form from the request intent, fills IP, user and password, and submits;
		// connect later hands its result to the start screen.
		AddRemoteConnection form = Robolectric.buildActivity(AddRemoteConnection.class, intent).setup().get();
		((EditText) form.findViewById(R.id.lan_ServerIP)).setText(ip);
		((EditText) form.findViewById(R.id.lan_username)).setText(USER);
		((EditText) form.findViewById(R.id.lan_password)).setText(password);
		form.findViewById(R.id.lan_btnDismiss).performClick();
		return form;
	}

	private static void connect(StartUpActivity start, IntentForResult add, AddRemoteConnection form) throws Exception {
		// Handing back the form's result starts the connection attempt, which drain waits for.
		shadowOf(start).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		drain();
	}

	/**
	 * The second child of child_view opens the LAN popup, and the newest popup is returned.
	 */
	private static PopupMenu lanMenu(StartUpActivity start) {
		((ViewGroup) start.findViewById(R.id.child_view)).getChildAt(1).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static PopupMenu rowMenu(LanFilesBrowserActivity b, String name) {
		ListView list = (ListView) b.findViewById(R.id.lan_fileslist);
		// The row is built fresh at the name's index and its overflow button opens that row's
		// menu.
		View row = list.getAdapter().getView(names(b).indexOf(name), null, list);
		row.findViewById(R.id.lan_file_overflow).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static void invoke(MenuItem item) {
		// Calls the item's own invoke method by reflection, so its click handling runs as a tap
		// would.
		ReflectionHelpers.callInstanceMethod(item, "invoke");
	}

	private static List<String> hosts(StartUpActivity start) {
		List<String> hosts = new ArrayList<String>();
		// Adapter items in the start list are LanClient objects.
		for (Object client : items((ListView) start.findViewById(R.id.startup_listview)))
			hosts.add(((LanClient) client).getHostAddress());
		return hosts;
	}

	private static List<String> names(LanFilesBrowserActivity b) {
		List<String> names = new ArrayList<String>();
		for (Object file : items((ListView) b.findViewById(R.id.lan_fileslist)))
			names.add(((LanFiles) file).getFileName());
		return names;
	}

	private static List<Object> items(ListView list) {
		List<Object> items = new ArrayList<Object>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		return items;
	}

	/**
	 * The name must be listed; indexOf gives -1 otherwise. The drain lets the new listing load.
	 */
	private static void open(LanFilesBrowserActivity b, String name) throws Exception {
		((ListView) b.findViewById(R.id.lan_fileslist)).performItemClick(null, names(b).indexOf(name), 0);
		drain();
	}

	private static void choose(LanFilesBrowserActivity b, int item) {
		// The floating button opens a list dialog; item picks the action by position.
		b.findViewById(R.id.button_floating_action).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_custom_list)).performItemClick(null, item, 0);
	}

	private static void create(LanFilesBrowserActivity b, int item, String name) throws Exception {
		choose(b, item);
		// The newest dialog is the name prompt opened by choose.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_custom_content)).setText(name);
		dialog.findViewById(R.id.dialog_custom_confirm).performClick();
		drain();
	}

	/** The message of the last CustomDialog shown. */
	private static String dialogText() {
		// Searches from the newest shown dialog backwards and skips dialogs without a content text
		// view; null when none has one.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			TextView text = (TextView) shown.get(i).findViewById(R.id.dialog_custom_content);
			if (text != null)
				return text.getText().toString();
		}
		return null;
	}

	/** The SuperCardToast showing this text in the activity's card_container. */
	private static View card(Activity activity, String text) {
		ViewGroup cards = (ViewGroup) activity.findViewById(R.id.card_container);
		// Null when no card shows the exact text.
		for (int i = 0; i < cards.getChildCount(); i++) {
			TextView message = (TextView) cards.getChildAt(i).findViewById(com.github.johnpersano.supertoasts.R.id.message_textview);
			if (message != null && message.getText().toString().equals(text))
				return cards.getChildAt(i);
		}
		return null;
	}

	/** Waits for the app's serial AsyncTasks, then runs what they posted to the UI thread. */
	private static void drain() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so the countdown runs only after
		// every task queued before it; the wait is capped at 60 s before the main looper is idled.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(60, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

}
