/*
 * Drives the phone-storage tab opened from DrawerActivity under Robolectric, with a DesktopService
 * serving a temporary folder as the computer's files. setUp fills that folder and the emulated
 * external storage with known files, starts the service and builds the drawer with a computer
 * named in extra "0". tearDown clears toasts and closes the service. Tests open the tab through
 * openTab. longClickSend and startChooser then build the folder picker or file chooser as its own
 * activity from the captured intent, and deliver feeds its result back to the drawer. Helpers from
 * ComputerTabTest read rows, cards and files, and waitFor polls until background work shows on
 * screen.
 */
package com.welneren.pro;

import static com.welneren.pro.ComputerTabTest.cards;
import static com.welneren.pro.ComputerTabTest.click;
import static com.welneren.pro.ComputerTabTest.dialogClick;
import static com.welneren.pro.ComputerTabTest.dialogText;
import static com.welneren.pro.ComputerTabTest.names;
import static com.welneren.pro.ComputerTabTest.read;
import static com.welneren.pro.ComputerTabTest.row;
import static com.welneren.pro.ComputerTabTest.waitFor;
import static com.welneren.pro.ComputerTabTest.waitForCard;
import static com.welneren.pro.ComputerTabTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.TorveNex.AndroidFileChooser;
import com.TorveNex.ComputerFileChooser;
import com.github.johnpersano.supertoasts.SuperToast;

import desktop.DesktopService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The SD Card tab (AndroidBrowserActivity) reached from DrawerActivity, against the desktop service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdCardTabTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * served holds what the pickers list under C:\. phone is Robolectric's external storage
	 * directory, which the tab shows.
	 */
	private File served, phone;
	private DesktopService service;
	private DrawerActivity drawer;

	@Before
	public void setUp() throws Exception {
		served = tmp.newFolder("served");
		write(new File(served, "b.txt"), "bee");
		write(new File(served, "Docs/r.txt"), "read");
		phone = Environment.getExternalStorageDirectory();
		write(new File(phone, "zeta.txt"), "zeta");
		write(new File(phone, "Alpha/a1.txt"), "a1");
		write(new File(phone, "Music/m1.mp3"), "m1");
		write(new File(phone, "Music/m2.mp3"), "m2");
		// Empty is created with no files, so opening it produces the empty-folder toast.
		new File(phone, "Empty").mkdirs();
		// An 8x8 PNG is written so that the beta.png row has an image to load as a thumbnail.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(phone, "beta.png"));
		// A null password, as in the launcher tests, lets the drawer connect without a remote
		// login step.
		service = DesktopService.start(served, null);
		// The SuperToast queue is static: toasts left by other tests would hold back new ones.
		SuperToast.cancelAllSuperToasts();
		// Extra "0" names the computer the drawer works with; longClickSend checks that the
		// pickers receive its address.
		drawer = Robolectric.buildActivity(DrawerActivity.class, new Intent().putExtra("0", "pc - 127.0.0.1")).setup().get();
	}

	@After
	public void tearDown() {
		// Toasts are cleared again and the service closed, so nothing carries over into the next
		// test.
		SuperToast.cancelAllSuperToasts();
		service.close();
	}

	/**
	 * Clicks the drawer's Android button, then waits until the list view exists and has rows,
	 * since the rows may appear only after background work.
	 */
	private void openTab() throws Exception {
		drawer.findViewById(R.id.Drawer_btnAndroid).performClick();
		waitFor(() -> list() != null && names(list()).size() > 0);
	}

	@Test
	public void browsesPhoneStorage() throws Exception {
		openTab();
		assertEquals("[Alpha, Empty, Music, beta.png, zeta.txt]", names(list()).toString());
		// The thumbnail loads after the row appears, so the test polls for a drawable instead of
		// checking at once.
		ImageView thumbnail = (ImageView) row(list(), "beta.png").findViewById(R.id.row_Icon);
		waitFor(() -> thumbnail.getDrawable() != null);
		click(list(), "Alpha");
		assertEquals("[a1.txt]", names(list()).toString());
		// Back returns from Alpha to the root listing, and the next click relies on that.
		drawer.onBackPressed();
		click(list(), "Empty");
		waitFor(() -> superToasts().contains(drawer.getString(R.string.str_empty_folder)));
		drawer.onBackPressed();
		click(list(), "zeta.txt");
		// getNextStartedActivityForResult removes the recorded start, so later checks see only
		// newer starts.
		Intent view = shadowOf(drawer).getNextStartedActivityForResult().intent;
		assertEquals("text/plain", view.getType());
		assertEquals(new File(phone, "zeta.txt").getPath(), view.getData().getPath());
		// At the root, back no longer navigates; it asks to exit, as the confirmation dialog text
		// shows.
		drawer.onBackPressed();
		assertEquals(drawer.getString(R.string.str_exit_confirmation), dialogText());
	}

	@Test
	public void unmountedStorageListsNothing() throws Exception {
		// External storage now points at a directory that was never created, so both the tab and
		// AndroidFileChooser have nothing to list.
		ShadowEnvironment.setExternalStorageDirectory(new File(tmp.getRoot(), "unmounted").toPath());
		// openTab is not used here because it waits for rows; the empty-folder toast is the only
		// sign that loading has finished.
		drawer.findViewById(R.id.Drawer_btnAndroid).performClick();
		waitFor(() -> superToasts().contains(drawer.getString(R.string.str_empty_folder)));
		assertEquals(0, names(list()).size());
		Activity chooser = Robolectric.buildActivity(AndroidFileChooser.class).setup().get();
		assertEquals(0, names((ListView) chooser.findViewById(R.id.android_file_chooser_list)).size());
	}

	@Test
	public void recreatedViewAndOtherStorageStartAtRoot() throws Exception {
		openTab();
		click(list(), "Alpha");
		Fragment tab = drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Detaching and reattaching the fragment rebuilds its view, and the listing must come back
		// at the storage root, not inside Alpha.
		drawer.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
		drawer.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
		assertEquals("[Alpha, Empty, Music, beta.png, zeta.txt]", names(list()).toString());
		click(list(), "Alpha");
		// Removable storage is not there, so the spinner falls back to phone memory's root.
		find((ViewGroup) drawer.getWindow().getDecorView(), Spinner.class).setSelection(1);
		waitFor(() -> superToasts().contains(drawer.getString(R.string.str_no_sdcard)));
		// After the fallback, the title shows the app name, as it does at the root.
		assertEquals(drawer.getString(R.string.app_name), ((TextView) drawer.findViewById(R.id.android_file_browser_title)).getText().toString());
		drawer.onBackPressed();
		assertEquals(drawer.getString(R.string.str_exit_confirmation), dialogText());
	}

	@Test
	public void storedSdCardChoiceWithoutSdCardFallsBack() throws Exception {
		// Storing phoneMemory as false picks the SD card before the tab first reads its
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(drawer).edit().putBoolean("phoneMemory", false).commit();
		openTab();
		// The spinner shows the stored choice, and an SD card that is not there falls back to phone memory.
		waitFor(() -> superToasts().contains(drawer.getString(R.string.str_no_sdcard)));
		assertEquals(0, find((ViewGroup) drawer.getWindow().getDecorView(), Spinner.class).getSelectedItemPosition());
		assertEquals("[Alpha, Empty, Music, beta.png, zeta.txt]", names(list()).toString());
	}

	@Test
	public void sendsToChosenAndThenRememberedFolder() throws Exception {
		openTab();
		// Long-clicking a folder sends its contents. The test walks the picker into Docs\ and back
		// out to C:\ before choosing.
		ComputerFilesBrowser browser = longClickSend("Music");
		ListView dirs = (ListView) browser.findViewById(R.id.computer_destination_listview);
		// open waits for each full listing, so the walk proves that .. leads back to C:\'s
		// contents.
		open(dirs, "C:\\", "[.., Docs\\, b.txt]");
		open(dirs, "Docs\\", "[.., r.txt]");
		open(dirs, "..", "[.., Docs\\, b.txt]");
		((CheckBox) browser.findViewById(R.id.computer_destination_remember)).setChecked(true);
		browser.findViewById(R.id.ComputerFileBrowser_select).performClick();
		deliver(browser);
		waitForCard(drawer, drawer.getString(R.string.str_upload_complete));
		// Both files from Music arrive in a Music folder under served, so the sent folder is
		// recreated inside the chosen directory.
		assertEquals("m1", read(new File(served, "Music/m1.mp3")));
		assertEquals("m2", read(new File(served, "Music/m2.mp3")));
		// The progress card's file name and "n / total" come from the fragment's sendFiles: the upload that ran.
		SendFiles sent = ReflectionHelpers.getField(drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame), "sendFiles");
		// FilePosition 2 shows that both files went through the same upload.
		assertEquals(2, sent.FilePosition);
		assertEquals("C:\\", PreferenceManager.getDefaultSharedPreferences(drawer).getString("defaultRemoteDirectory", ""));
		// With a remembered folder, no picker is started and longClickSend returns null; the file
		// appearing in served is the only sign that the send ran.
		longClickSend("zeta.txt");
		waitFor(() -> new File(served, "zeta.txt").exists());
	}

	@Test
	public void refusedUploadEndsWithoutFile() throws Exception {
		openTab();
		ComputerFilesBrowser browser = longClickSend("zeta.txt");
		ListView dirs = (ListView) browser.findViewById(R.id.computer_destination_listview);
		waitFor(() -> names(dirs).contains("C:\\"));
		// Select is pressed at the drive list without opening C:\. The card still reads upload
		// complete, but served keeps only b.txt and Docs.
		browser.findViewById(R.id.ComputerFileBrowser_select).performClick();
		deliver(browser);
		waitForCard(drawer, drawer.getString(R.string.str_upload_complete));
		assertEquals(2, served.list().length);
	}

	@Test
	public void everyRefusedTransferShowsItsOwnCard() throws Exception {
		openTab();
		// Each round repeats a refused upload and a refused download. Counting cards by their text
		// checks that every attempt adds its own card instead of updating an earlier one.
		for (int i = 1; i <= 2; i++) {
			ComputerFilesBrowser browser = longClickSend("zeta.txt");
			waitFor(() -> names((ListView) browser.findViewById(R.id.computer_destination_listview)).contains("C:\\"));
			browser.findViewById(R.id.ComputerFileBrowser_select).performClick();
			deliver(browser);
			ComputerFileChooser chooser = startChooser();
			waitFor(() -> names((ListView) chooser.findViewById(R.id.computer_file_chooser_list)).contains("C:\\"));
			chooser.findViewById(R.id.computer_file_chooser_dialog_ok).performClick();
			deliver(chooser);
			// n copies i because the lambda needs an effectively final value.
			int n = i;
			waitFor(() -> Collections.frequency(cards(drawer), drawer.getString(R.string.str_upload_complete)) == n
					&& Collections.frequency(cards(drawer), drawer.getString(R.string.str_download_failed)) == n);
		}
	}

	@Test
	public void usesTheOpenedComputerNotTheDefault() throws Exception {
		// The saved default points at another address. A picker sent to the drawer's own computer
		// shows that this preference is not used here.
		PreferenceManager.getDefaultSharedPreferences(drawer).edit().putString("defaultIPAddress", "192.0.2.1").commit();
		openTab();
		// longClickSend checks that the folder picker is sent to 127.0.0.1.
		longClickSend("zeta.txt");
	}

	@Test
	public void uploadToRememberedFolderIsCaptionedUploading() throws Exception {
		// The remembered folder is stored before the tab opens, so the later upload needs no
		// picker.
		PreferenceManager.getDefaultSharedPreferences(drawer).edit().putString("defaultRemoteDirectory", "C:\\").commit();
		openTab();
		// A download runs first. The caption checked at the end therefore shows it was set for the
		// upload, not left over from the download.
		ComputerFileChooser chooser = startChooser();
		open((ListView) chooser.findViewById(R.id.computer_file_chooser_list), "C:\\", "[.., Docs\\, b.txt]");
		click((ListView) chooser.findViewById(R.id.computer_file_chooser_list), "b.txt");
		deliver(chooser);
		waitForCard(drawer, drawer.getString(R.string.str_download_complete));
		longClickSend("zeta.txt");
		waitForCard(drawer, drawer.getString(R.string.str_upload_complete));
		// The progress card lives too briefly to be seen; its caption stays in the fragment.
		assertEquals(drawer.getString(R.string.str_uploading) + ": zeta.txt", ReflectionHelpers.getField(
				drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame), "progressMessage"));
	}

	@Test
	public void fetchesChosenFileAndFolder() throws Exception {
		openTab();
		// Opening Alpha first makes it the folder that fetched items are saved into.
		click(list(), "Alpha");
		ComputerFileChooser chooser = startChooser();
		ListView files = (ListView) chooser.findViewById(R.id.computer_file_chooser_list);
		open(files, "C:\\", "[.., Docs\\, b.txt]");
		open(files, "Docs\\", "[.., r.txt]");
		open(files, "..", "[.., Docs\\, b.txt]");
		// Clicking a file finishes the chooser with that file as its result.
		click(files, "b.txt");
		deliver(chooser);
		waitForCard(drawer, drawer.getString(R.string.str_download_complete));
		assertEquals("bee", read(new File(phone, "Alpha/b.txt")));
		// The tab's listing updates after the download without the folder being reopened.
		assertEquals("[a1.txt, b.txt]", names(list()).toString());
		chooser = startChooser();
		files = (ListView) chooser.findViewById(R.id.computer_file_chooser_list);
		open(files, "C:\\", "[.., Docs\\, b.txt]");
		open(files, "Docs\\", "[.., r.txt]");
		// Pressing OK while inside Docs\ fetches the whole folder, which arrives as Alpha/Docs
		// with r.txt in it.
		chooser.findViewById(R.id.computer_file_chooser_dialog_ok).performClick();
		deliver(chooser);
		waitFor(() -> names(list()).contains("Docs"));
		assertEquals("read", read(new File(phone, "Alpha/Docs/r.txt")));
		chooser = startChooser();
		// Cancel finishes the chooser without a result being sent back.
		chooser.findViewById(R.id.computer_file_chooser_dialog_custom_cancel).performClick();
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void floatingButtonFollowsPreference() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(drawer).edit().putString("floating_button", "1").commit();
		openTab();
		View fab = list().getRootView().findViewById(R.id.drawer_activity_floating_action);
		// With floating_button set to "1", the button's layout gravity is expected to be top
		// right.
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) fab.getLayoutParams()).gravity);
	}

	/** Long-clicks the row and confirms Send; returns the folder picker it opens, if any. */
	private ComputerFilesBrowser longClickSend(String name) throws Exception {
		// The row's index among the listed names is passed both as the position and as the id.
		int position = names(list()).indexOf(name);
		list().getOnItemLongClickListener().onItemLongClick(list(), row(list(), name), position, position);
		dialogClick(R.id.dialog_custom_confirm);
		// peek leaves the recorded start in place, so deliver can take it later with getNext.
		if (shadowOf(drawer).peekNextStartedActivityForResult() == null)
			return null;
		Intent pick = shadowOf(drawer).peekNextStartedActivityForResult().intent;
		assertEquals("127.0.0.1", pick.getStringExtra("0"));
		// Robolectric only records started activities, so the picker is built by hand from the
		// captured intent.
		return Robolectric.buildActivity(ComputerFilesBrowser.class, pick).setup().get();
	}

	private ComputerFileChooser startChooser() {
		// The floating button starts the file chooser for a result. The start is peeked so that
		// deliver can consume it.
		drawer.findViewById(R.id.drawer_activity_floating_action).performClick();
		Intent choose = shadowOf(drawer).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ComputerFileChooser.class, choose).setup().get();
	}

	/** Hands the picker's result to DrawerActivity as the framework would. */
	private void deliver(Activity picker) {
		// The picker must already have called finish, or it has no result to hand over.
		assertTrue(picker.isFinishing());
		Intent started = shadowOf(drawer).getNextStartedActivityForResult().intent;
		// receiveResult runs the drawer's onActivityResult with the picker's result code and data,
		// matched to the request through the started intent.
		shadowOf(drawer).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/**
	 * Waits for the entry, clicks it, then waits until the whole listing matches, so later steps
	 * see the new folder and not the old one.
	 */
	private static void open(ListView list, String name, String listing) throws Exception {
		waitFor(() -> names(list).contains(name));
		click(list, name);
		waitFor(() -> names(list).toString().equals(listing));
	}

	private ListView list() {
		return (ListView) drawer.findViewById(R.id.androidbrowser_listview);
	}

	/**
	 * SuperToasts are read from the views held by the shadow window manager. Each view group
	 * contributes the text of its first TextView, and views that are not groups are skipped.
	 */
	private List<String> superToasts() {
		List<String> texts = new ArrayList<String>();
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(drawer.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			TextView text = v instanceof ViewGroup ? find((ViewGroup) v, TextView.class) : null;
			if (text != null)
				texts.add(text.getText().toString());
		}
		return texts;
	}

	/**
	 * Depth-first search that checks each child before descending into it and returns the first
	 * view of the given type, or null if there is none.
	 */
	private static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (type.isInstance(v))
				return type.cast(v);
			T found = v instanceof ViewGroup ? find((ViewGroup) v, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
