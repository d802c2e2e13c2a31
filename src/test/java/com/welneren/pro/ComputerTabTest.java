package com.welneren.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.TorveNex.AndroidFileChooser;
import com.TorveNex.ComputerFileChooser;
import com.TorveNex.MediaPlayerActivity;
import com.welneren.pro.classes.Objects.MusicPlayList;

import desktop.DesktopService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The computer tab's file jobs, through DrawerActivity and MainActivity, against the desktop service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComputerTabTest {
	/**
	 * Gives each test a fresh served folder, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * served is what the service lists as C:\; app is the folder on external storage where
	 * downloads are checked.
	 */
	private File served, app;
	private DesktopService service;
	/**
	 * Kept so tests can pause, resume and destroy the activity.
	 */
	private ActivityController<DrawerActivity> controller;
	private DrawerActivity drawer;

	@Before
	public void setUp() throws Exception {
		served = tmp.newFolder("served");
		write(new File(served, "a.txt"), "hello");
		write(new File(served, "clip.mp4"), "video");
		write(new File(served, "song.mp3"), "music");
		write(new File(served, "Photos/p1.txt"), "one");
		write(new File(served, "Photos/p2.txt"), "two");
		app = new File(Environment.getExternalStorageDirectory(), "Droid Manager Pro");
		service = DesktopService.start(served, null);
		// The computer goes in extra "0"; setup() runs create through resume, so listing the
		// drives starts at once.
		controller = Robolectric.buildActivity(DrawerActivity.class, new Intent().putExtra("0", "pc - 127.0.0.1")).setup();
		drawer = controller.get();
		// Every test starts inside C:\ with its listing loaded; a.txt is the marker that C:\ has
		// replaced the drive list.
		waitFor(() -> names(list()).contains("C:\\"));
		click(list(), "C:\\");
		waitFor(() -> names(list()).contains("a.txt"));
	}

	@After
	public void tearDown() {
		// Closing the service lets the next test's service bind the same ports again.
		service.close();
	}

	@Test
	public void fileClickDownloadsAndCardOpensIt() throws Exception {
		// A file click only asks; confirming in the dialog starts the download, whose card appears
		// on completion.
		click(list(), "a.txt");
		dialogClick(R.id.dialog_custom_confirm);
		waitForCard(drawer.getString(R.string.str_download_complete));
		assertEquals("hello", read(new File(app, "a.txt")));
		cardButton(drawer.getString(R.string.str_download_complete)).performClick();
		// The card button starts the viewer for a result; its type, text/plain, is derived from
		// the .txt name.
		Intent view = shadowOf(drawer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(new File(app, "a.txt").getPath(), view.getData().getPath());
	}

	@Test
	public void failedDownloadIsShownAsFailed() throws Exception {
		// An earlier download's card, once gone, is not what the failed one shows.
		click(list(), "song.mp3");
		dialogClick(R.id.dialog_custom_confirm);
		waitForCard(drawer.getString(R.string.str_download_complete));
		// Five seconds of looper time let the song's completion card expire; the wait then checks
		// that the container is empty before the failing run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		waitFor(() -> cards().isEmpty());
		// Deleted after it was listed, so the row still exists but the service cannot send it.
		new File(served, "a.txt").delete();
		click(list(), "a.txt");
		dialogClick(R.id.dialog_custom_confirm);
		waitForCard(drawer.getString(R.string.str_download_failed));
		assertFalse(cards().contains(drawer.getString(R.string.str_download_complete)));
		// The download service's notification says so too, and opens nothing.
		PreferenceManager.getDefaultSharedPreferences(drawer).edit().putBoolean("transferServiceOption", false).commit();
		click(list(), "a.txt");
		dialogClick(R.id.dialog_custom_confirm);
		// With the option off, the confirm starts SecurityService rather than a card download, so
		// the failure is read from its notification.
		Notification failed = runService();
		assertEquals(drawer.getString(R.string.str_download_failed), failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertNull(failed.contentIntent);
	}

	@Test
	public void longClickSavesFolderWithEveryFile() throws Exception {
		// The same position is passed as both position and id, matching what click does for item
		// clicks.
		View row = row(list(), "Photos\\");
		int position = names(list()).indexOf("Photos\\");
		list().getOnItemLongClickListener().onItemLongClick(list(), row, position, position);
		// For a folder, the long-click dialog offers saving on its cancel button, which is why
		// that button is pressed.
		assertEquals(drawer.getString(R.string.str_file_save), dialogText(R.id.dialog_custom_cancel));
		dialogClick(R.id.dialog_custom_cancel);
		List<String> seen = waitForCard(drawer.getString(R.string.str_download_complete));
		assertEquals("one", read(new File(app, "Photos/p1.txt")));
		assertEquals("two", read(new File(app, "Photos/p2.txt")));
		// seen gathers card texts from every poll, so the progress line "Files: 1 / 2" counts even
		// though the final card replaced it.
		assertTrue(seen.toString(), seen.toString().contains("\nFiles: 1 / 2"));
	}

	@Test
	public void selectedRowsDownloadTogetherAndSwipeClears() throws Exception {
		String selected = drawer.getString(R.string.str_items_selected);
		// Tapping a row icon selects the row and shows an items-selected card with the count.
		row(list(), "a.txt").findViewById(R.id.row_Icon).performClick();
		// If the swipe did not clear the selection, the next two taps would make the count 3, and
		// the " 2" card lookup below would fail.
		swipe(card(selected + " 1"));
		row(list(), "a.txt").findViewById(R.id.row_Icon).performClick();
		row(list(), "Photos\\").findViewById(R.id.row_Icon).performClick();
		cardButton(selected + " 2").performClick();
		waitFor(() -> new File(app, "Photos/p2.txt").exists() && new File(app, "a.txt").exists());
	}

	@Test
	public void overflowStreamsMediaOnly() throws Exception {
		overflow("a.txt");
		// Popup item 3 is the stream action; a.txt is not media, so it is disabled there.
		assertFalse(menuItem(3).isEnabled());
		overflow("clip.mp4");
		invoke(menuItem(3));
		Intent video = waitForActivity();
		assertEquals("video/mp4", video.getType());
		// The video opens straight from a local HTTP port matching 80 followed by two digits.
		assertTrue(video.getDataString(), video.getDataString().matches("http://127\\.0\\.0\\.1:80\\d\\d/"));
		shadowOf(Looper.getMainLooper()).idle();
		// Idling lets the progress dialog close once the stream has started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		overflow("song.mp3");
		invoke(menuItem(3));
		Intent audio = waitForActivity();
		// Audio goes to MediaPlayerActivity instead, with the URL in extra "0" and a one-song
		// playlist in extra "3".
		assertEquals(MediaPlayerActivity.class.getName(), audio.getComponent().getClassName());
		assertTrue(audio.getStringExtra("0").startsWith("http://127.0.0.1:80"));
		assertEquals(1, ((MusicPlayList) audio.getSerializableExtra("3")).getPlayList().size());
	}

	@Test
	public void streamErrorIsShown() throws Exception {
		// The file is removed after being listed, so the stream request fails on the service side.
		new File(served, "clip.mp4").delete();
		overflow("clip.mp4");
		invoke(menuItem(3));
		waitFor(() -> dialogText() != null && dialogText().startsWith("File not found"));
		// Only ProgressDialogs are checked: each shown ProgressDialog must be dismissed, while
		// other dialog types, such as the error, may stay up.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertTrue(d.getClass().getName(), d.getClass() != android.app.ProgressDialog.class || !d.isShowing());
	}

	@Test
	public void withoutTransferServiceSecurityServiceDownloads() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(drawer).edit().putBoolean("transferServiceOption", false).commit();
		click(list(), "a.txt");
		dialogClick(R.id.dialog_custom_confirm);
		// The notification's content intent opens the copy, which went to Temp rather than to the
		// app folder itself.
		Intent open = shadowOf(runService().contentIntent).getSavedIntent();
		assertEquals("hello", read(new File(app, "Temp/a.txt")));
		assertEquals("text/plain", open.getType());
		overflow("Photos\\");
		// Popup item 1 on a folder also goes through the service, saving into app/Photos.
		invoke(menuItem(1));
		Intent folder = shadowOf(runService().contentIntent).getSavedIntent();
		// Extra "5" carries the folder path that LocalFilesBrowserActivity opens; its listing
		// begins with "..".
		assertEquals(new File(app, "Photos").getPath(), folder.getStringExtra("5"));
		LocalFilesBrowserActivity browser = Robolectric.buildActivity(LocalFilesBrowserActivity.class, folder).setup().get();
		ListView files = (ListView) browser.findViewById(R.id.mainactivity_listview);
		assertEquals("[.., p1.txt, p2.txt]", names(files).toString());
		click(files, "p2.txt");
		assertEquals(new File(app, "Photos/p2.txt").getPath(), shadowOf(browser).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void uploadsChosenPhoneFile() throws Exception {
		write(new File(Environment.getExternalStorageDirectory(), "Up/x.txt"), "up");
		// Opening Up, going back with "..", then reopening it checks that the chooser can climb a
		// level and re-enter before the pick. The file lands in C:\, the tab's current folder.
		upload("Up", "..", "Up", "x.txt");
		waitForCard(drawer.getString(R.string.str_upload_complete));
		assertEquals("up", read(new File(served, "x.txt")));
	}

	@Test
	public void chooserOpensFolderSortedBeforeDotDot() throws Exception {
		write(new File(Environment.getExternalStorageDirectory(), "Up/(Old) Backup/o.txt"), "old");
		// "(" sorts before "." by character code, so this folder is listed ahead of ".."; the
		// upload only succeeds if clicking it opens the folder.
		upload("Up", "(Old) Backup", "o.txt");
		waitForCard(drawer.getString(R.string.str_upload_complete));
		assertEquals("old", read(new File(served, "o.txt")));
	}

	@Test
	public void everyRefusedUploadShowsItsOwnCard() throws Exception {
		write(new File(Environment.getExternalStorageDirectory(), "x.txt"), "up");
		// Back from C:\ to the drive list, where each upload is still expected to post a
		// completion card.
		drawer.onBackPressed();
		waitFor(() -> names(list()).contains("C:\\"));
		for (int i = 1; i <= 2; i++) {
			upload("x.txt");
			// n is an effectively final copy of i for the lambda; after round i exactly i
			// completion cards must be on screen.
			int n = i;
			waitFor(() -> Collections.frequency(cards(), drawer.getString(R.string.str_upload_complete)) == n);
		}
	}

	@Test
	public void downloadAllTakesTheFilteredRows() throws Exception {
		SearchView search = DrawerActivityTest.searchView(drawer.getWindow().getDecorView());
		search.setIconified(false);
		// The query filters the adapter, so the song's row is found among the filtered rows and
		// the selection card downloads from those.
		search.setQuery("song", false);
		row(list(), "song.mp3").findViewById(R.id.row_Icon).performClick();
		cardButton(drawer.getString(R.string.str_items_selected) + " 1").performClick();
		waitForCard(drawer.getString(R.string.str_download_complete));
		assertEquals("music", read(new File(app, "song.mp3")));
	}

	@Test
	public void pickersListOneLetterNamesAndGoBackALevelPerTap() throws Exception {
		write(new File(served, "b"), "b");
		write(new File(served, "Photos/Old/o.txt"), "o");
		// Both pickers take the bare address in extra "0", unlike the drawer's "pc - " form.
		Intent pick = new Intent().putExtra("0", "127.0.0.1");
		ListView files = (ListView) Robolectric.buildActivity(ComputerFileChooser.class, pick).setup().get().findViewById(R.id.computer_file_chooser_list);
		open(files, "C:\\", "b");
		// A one-letter file name must show in full in the chooser's row.
		assertEquals("b", ((TextView) row(files, "b").findViewById(R.id.txtDirNames)).getText().toString());
		ComputerFilesBrowser browser = Robolectric.buildActivity(ComputerFilesBrowser.class, pick).setup().get();
		ListView dirs = (ListView) browser.findViewById(R.id.computer_destination_listview);
		// The browser ends in C:\Photos\Old; the two ".." taps below climb to Photos and then to
		// C:\, where "b" lives.
		open(dirs, "C:\\", "Photos\\", "Old\\", "o.txt");
		click(dirs, "..");
		click(dirs, "..");
		waitFor(() -> names(dirs).contains("b"));
		assertEquals("C:\\", browser.comp.CurrentAddress);
	}

	/** Opens each folder in turn once it is listed, then waits for the last name. */
	private static void open(ListView list, String... names) throws Exception {
		for (String name : names) {
			waitFor(() -> names(list).contains(name));
			// Only names ending in a backslash are folders; the last name is just waited for.
			if (name.endsWith("\\"))
				click(list, name);
		}
	}

	@Test
	public void floatingButtonFollowsPreference() {
		// The preference is read on resume, so pause then resume applies "2", which places the
		// button at the bottom right.
		PreferenceManager.getDefaultSharedPreferences(drawer).edit().putString("floating_button", "2").commit();
		controller.pause().resume();
		View fab = drawer.findViewById(R.id.drawer_activity_floating_action);
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) fab.getLayoutParams()).gravity);
	}

	@Test
	public void favouritesAreAddedOpenedAndDeleted() throws Exception {
		ListView favourites = (ListView) drawer.findViewById(R.id.drawer_listview);
		// A blank title is not saved, so the list below holds only Pics and More, both pointing at
		// Photos.
		addFavourite("  ");
		addFavourite("Pics");
		addFavourite("More");
		assertEquals("[Pics, More]", names(favourites).toString());
		click(favourites, "Pics");
		// The favourite opens Photos directly, and its listing has no ".." row.
		waitFor(() -> names(list()).toString().equals("[p1.txt, p2.txt]"));
		row(list(), "p1.txt").findViewById(R.id.row_Icon).performClick();
		assertTrue(cards().contains(drawer.getString(R.string.str_items_selected) + " 1"));
		row(favourites, "Pics").findViewById(R.id.favorites_row_Icon_right).performClick();
		assertEquals(drawer.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		// Once Pics is deleted, More sits at position 0; the positive button of the confirm dialog
		// then deletes it.
		favourites.getOnItemLongClickListener().onItemLongClick(favourites, row(favourites, "More"), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, names(favourites).size());
	}

	@Test
	public void leavingDeletesTempAndStopsService() throws Exception {
		// A nested file checks that Temp is removed with everything under it.
		write(new File(app, "Temp/old/x.txt"), "x");
		// Destroying the activity deletes Temp, shows the toast and stops SecurityService.
		controller.destroy();
		assertFalse(new File(app, "Temp").exists());
		assertEquals(drawer.getString(R.string.str_deleted_temp_dir), ShadowToast.getTextOfLatestToast());
		assertEquals(SecurityService.class.getName(), shadowOf(drawer.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	private void addFavourite(String title) {
		overflow("Photos\\");
		// Popup item 2 on the Photos row opens the dialog that takes the favourite's title.
		invoke(menuItem(2));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_custom_content)).setText(title);
		dialog.findViewById(R.id.dialog_custom_confirm).performClick();
	}

	/** Runs the service the way the framework would for the intent the tab started; returns the completion notification's intent. */
	private Notification runService() throws Exception {
		Intent start = shadowOf(drawer.getApplication()).getNextStartedService();
		// Flags 0 and start id 1, as the framework would pass for the first start.
		Robolectric.buildService(SecurityService.class, start).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) drawer.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 550 first shows the warning title; the wait ends only when a different
		// title replaces it.
		waitFor(() -> manager.getActiveNotifications().length > 0 && !shadowOf(manager).getNotification(550).extras
				.getCharSequence(Notification.EXTRA_TITLE).toString().equals(drawer.getString(R.string.str_warning)));
		Notification done = shadowOf(manager).getNotification(550);
		// Clearing it keeps a later runService from seeing this run's notification.
		manager.cancelAll();
		return done;
	}

	/** Picks a phone file in the chooser the + button opens, clicking these rows, and hands back its result. */
	private void upload(String... rows) {
		drawer.findViewById(R.id.drawer_activity_floating_action).performClick();
		// The + button starts the chooser for a result; the chooser is then built from that
		// intent.
		Intent choose = shadowOf(drawer).getNextStartedActivityForResult().intent;
		AndroidFileChooser chooser = Robolectric.buildActivity(AndroidFileChooser.class, choose).setup().get();
		ListView files = (ListView) chooser.findViewById(R.id.android_file_chooser_list);
		for (String name : rows)
			click(files, name);
		// Robolectric does not pass results between separately built activities, so the chooser's
		// result is delivered to the drawer by hand.
		shadowOf(drawer).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	private Intent waitForActivity() throws Exception {
		List<Intent> started = new ArrayList<Intent>();
		// The intent can be recorded some time after the menu click; add always returns true, so
		// storing the first non-null intent also ends the wait.
		waitFor(() -> {
			Intent i = shadowOf(drawer).getNextStartedActivity();
			return i != null && started.add(i);
		});
		return started.get(0);
	}

	private ListView list() {
		return (ListView) drawer.findViewById(R.id.mainactivity_listview);
	}

	private void overflow(String name) {
		// The right icon opens the row's popup menu, which menuItem reads back as the latest
		// popup.
		row(list(), name).findViewById(R.id.row_Icon_right).performClick();
	}

	private static MenuItem menuItem(int index) {
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(index);
	}

	private static void invoke(MenuItem item) {
		// invoke is not part of the MenuItem interface, so it is called by reflection on the
		// item's implementation to run the click as a tap would.
		ReflectionHelpers.callInstanceMethod(item, "invoke");
	}

	static void dialogClick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	static String dialogText() {
		return dialogText(R.id.dialog_custom_content);
	}

	static String dialogText(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		View text = d == null ? null : d.findViewById(id);
		// null when no dialog has been shown or the id is not a TextView, so waitFor can poll
		// before the dialog exists.
		return text instanceof TextView ? ((TextView) text).getText().toString() : null;
	}

	private List<String> cards() {
		return cards(drawer);
	}

	static List<String> cards(Activity activity) {
		List<String> texts = new ArrayList<String>();
		ViewGroup cards = (ViewGroup) activity.findViewById(R.id.card_container);
		for (int i = 0; i < cards.getChildCount(); i++)
			texts.add(((TextView) cards.getChildAt(i).findViewById(com.github.johnpersano.supertoasts.R.id.message_textview)).getText().toString());
		return texts;
	}

	private List<String> waitForCard(String text) throws Exception {
		return waitForCard(drawer, text);
	}

	/** Waits for a card with this text and returns the texts of every card seen meanwhile. */
	static List<String> waitForCard(Activity activity, String text) throws Exception {
		List<String> seen = new ArrayList<String>();
		// addAll is false while no card is shown, which skips the check; seen keeps every poll's
		// texts, including ones later replaced.
		waitFor(() -> seen.addAll(cards(activity)) && seen.contains(text));
		return seen;
	}

	private View card(String text) {
		// For an unknown text indexOf is -1, and getChildAt(-1) returns null.
		return ((ViewGroup) drawer.findViewById(R.id.card_container)).getChildAt(cards().indexOf(text));
	}

	private View cardButton(String text) {
		return card(text).findViewById(com.github.johnpersano.supertoasts.R.id.button);
	}

	private static void swipe(View card) {
		long t = System.currentTimeMillis();
		// A fast drag from x 10 to 800 over 20 ms; a second of looper time lets the dismiss
		// animation finish.
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400, 10, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 800, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		Adapter a = list.getAdapter();
		// Empty while the list has no adapter, so waits can poll before the listing loads.
		for (int i = 0; a != null && i < a.getCount(); i++)
			names.add(String.valueOf(a.getItem(i)));
		return names;
	}

	static View row(ListView list, String name) {
		// getView with no convertView builds a fresh row, so rows that are off screen or not yet
		// laid out can still be clicked.
		return list.getAdapter().getView(names(list).indexOf(name), null, list);
	}

	static void click(ListView list, String name) {
		int i = names(list).indexOf(name);
		// The index is passed as both position and id.
		list.performItemClick(row(list, name), i, i);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		StartUpActivityTest.waitFor(done, 20);
	}

	static void write(File f, String text) throws Exception {
		// Files.write does not create parent folders, so they are made first.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
