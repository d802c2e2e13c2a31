/*
 * Drives DrawerActivity under Robolectric against a DesktopService that serves a temporary folder,
 * checking the computer listing, search, tab switching, the about dialog, settings and the
 * drawer's outgoing intents. setUp builds a small tree (Photos/beach.jpg, notes.txt, song.mp3),
 * starts the service, launches the drawer, takes the MainActivity fragment from content_frame, and
 * waits until the listing shows only "C:\". Tests read the listing through shown() and row(),
 * which go through that fragment's adapter, and click rows through open(). assertShows polls
 * through waitFor instead of checking once. tearDown closes the service so the next setUp can
 * start its own.
 */
package com.welneren.pro;

import static com.welneren.pro.StartUpActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.welneren.pro.classes.Utils;

import desktop.DesktopService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** DrawerActivity opened on a computer, the desktop service stand-in serving a temp folder as C:\. */
@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {
	/**
	 * A fresh folder for each test, deleted after it, so file changes never carry over.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DesktopService service;
	private DrawerActivity drawer;
	private MainActivity computer;

	@Before
	public void setUp() throws Exception {
		File served = tmp.newFolder("served");
		new File(served, "Photos").mkdir();
		for (String name : new String[] { "Photos/beach.jpg", "notes.txt", "song.mp3" })
			new File(served, name).createNewFile();
		// The served folder is what the drawer later lists as the contents of "C:\".
		service = DesktopService.start(served, null);
		// The drawer reads the string under extra key "0" when it opens; its address part is the
		// loopback host.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class).putExtra("0", "pc - 127.0.0.1");
		drawer = Robolectric.buildActivity(DrawerActivity.class, open).setup().get();
		// Every helper reads lstViewMain and txtTitle from this fragment, so the field must be
		// read again whenever the content_frame fragment is replaced.
		computer = (MainActivity) drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Every test starts from the computer root, with the drive as its only row.
		waitFor(() -> shown().equals(Arrays.asList("C:\\")));
	}

	@After
	public void tearDown() {
		service.close();
	}

	@Test
	public void browsesTheComputer() throws Exception {
		// The returned row is built from the root listing before the click, so its icon can still
		// be checked after the listing changes.
		View drive = open("C:\\");
		assertShows("C:\\", "Photos\\", "notes.txt", "song.mp3");
		assertIcon(R.drawable.ic_harddisk, drive);
		// In the "C:\" listing, rows 0 to 2 are Photos\, notes.txt and song.mp3, each given an
		// icon by its kind.
		assertIcon(R.drawable.ic_folder, row(0));
		assertIcon(R.drawable.ic_textfiles, row(1));
		assertIcon(R.drawable.ic_musicfile, row(2));
		open("Photos\\");
		assertShows("Photos\\", "beach.jpg");
		// Listings drop "..", so that row is made here; the parent then lists with its own "..".
		View back = LayoutInflater.from(drawer).inflate(R.layout.row_folders, null);
		((TextView) back.findViewById(R.id.txtDirNames)).setText("..");
		// Position 0 is where ".." sits in a listing that has it.
		computer.lstViewMain.performItemClick(back, 0, 0);
		// Once reached through "..", the "C:\" listing gains ".." at row 0, which moves every
		// other row down by one.
		assertShows("C:\\", "..", "Photos\\", "notes.txt", "song.mp3");
		assertIcon(R.drawable.ic_icon_back, row(0));
		open("..");
		assertShows("Computer", "C:\\");
		open("C:\\");
		assertShows("C:\\", "Photos\\", "notes.txt", "song.mp3");
		open("Photos\\");
		assertShows("Photos\\", "beach.jpg");
		// Three back presses walk the same path upward: Photos to "C:\", then to Computer, then at
		// the top an exit prompt.
		drawer.onBackPressed();
		assertShows("C:\\", "Photos\\", "notes.txt", "song.mp3");
		drawer.onBackPressed();
		assertShows("Computer", "C:\\");
		drawer.onBackPressed();
		// The dialog may not exist right after the press, so its appearance is polled.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(drawer.getString(R.string.str_exit_confirmation), dialogText());
		// Confirming kills the process; Robolectric's ShadowProcess records the kill instead of
		// ending the JVM.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_confirm).performClick();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void searchesTheCurrentFolderAndExits() throws Exception {
		open("C:\\");
		assertShows("C:\\", "Photos\\", "notes.txt", "song.mp3");
		SearchView search = searchView(drawer.getWindow().getDecorView());
		search.setIconified(false);
		// "O" keeps all three rows, so matching ignores case and looks anywhere in the name. "oTo"
		// then keeps only "Photos\", whose "hoto" holds "oto".
		search.setQuery("O", false);
		assertEquals(Arrays.asList("Photos\\", "notes.txt", "song.mp3"), shown());
		search.setQuery("oTo", false);
		assertEquals(Arrays.asList("Photos\\"), shown());
		// The exit menu item kills the process without a confirmation dialog.
		drawer.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_exit, 0);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void switchesBetweenComputerAndSdCard() throws Exception {
		drawer.findViewById(R.id.Drawer_btnAndroid).performClick();
		// The click posts the fragment switch to the main looper, so it runs only when the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AndroidBrowserActivity);
		assertEquals("SD Card", drawer.getActionBar().getTitle());
		// Favorites is disabled on the SD Card tab and enabled again on the Computer tab.
		assertFalse(drawer.findViewById(R.id.drawer_btnFavorites).isEnabled());
		// Back goes to the SD Card tab, which at its top asks to exit.
		drawer.onBackPressed();
		assertEquals(drawer.getString(R.string.str_exit_confirmation), dialogText());
		drawer.findViewById(R.id.Drawer_btnComputer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The old fragment was replaced, so helpers would otherwise read a detached list.
		computer = (MainActivity) drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals("Computer", drawer.getActionBar().getTitle());
		assertTrue(drawer.findViewById(R.id.drawer_btnFavorites).isEnabled());
		waitFor(() -> shown().equals(Arrays.asList("C:\\")));
	}

	@Test
	public void aboutOpensTheLicence() throws Exception {
		drawer.findViewById(R.id.Drawer_btnAbout).performClick();
		// The dialog text only has to begin with the description; more text may follow it.
		assertTrue(dialogText().startsWith(drawer.getString(R.string.about_app_description)));
		// Cancelling the about dialog starts the licence screen, read next from the drawer's
		// started intents.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_cancel).performClick();
		LicenseAcitivity licence = Robolectric.buildActivity(LicenseAcitivity.class, shadowOf(drawer).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/OpenSourceLicense.html", shadowOf((WebView) licence.findViewById(R.id.webView1)).getLastLoadedUrl());
		// read() returns -1 for an empty asset, so this also fails when the file is empty.
		assertTrue(licence.getAssets().open("OpenSourceLicense.html").read() > 0);
	}

	@Test
	public void settingsShowThePreferencesTheCodeReads() {
		drawer.findViewById(R.id.drawer_btnSettings).performClick();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(drawer).getNextStartedActivity()).setup().get();
		// Each key is used as the assertion message, so a failure names the missing preference.
		for (String key : new String[] { "floating_button", "tabsForComputer", "transferServiceOption", "tempdeleteoptions",
				"lan_runstartup", "appPassword", "defaultIPAddress", "defaultRemoteDirectory", Utils.THEME_KEY, Utils.LANGUAGE_KEY })
			assertNotNull(key, settings.findPreference(key));
	}

	@Test
	public void feedbackProAndMoreProductsSendTheirIntents() {
		int[] buttons = { R.id.drawer_btnfeedback, R.id.drawer_btnPay, R.id.drawer_btnmoreproducts };
		// Indexed in step with buttons: each button must send ACTION_VIEW with the URI at the same
		// index.
		String[] uris = { "mailto:tickets@support.example", "market://details?id=com.welneren.pro.pro", "http://www.products.example" };
		for (int i = 0; i < buttons.length; i++) {
			drawer.findViewById(buttons[i]).performClick();
			Intent sent = shadowOf(drawer).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, sent.getAction());
			assertEquals(uris[i], sent.getDataString());
		}
	}

	/**
	 * Fails with a NullPointerException if no dialog has been shown.
	 */
	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_content)).getText().toString();
	}

	/** The search item's action view in the action bar. */
	static SearchView searchView(View view) {
		// Depth-first search in child order; returns the first SearchView found, or null when
		// there is none.
		if (view instanceof SearchView)
			return (SearchView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SearchView found = searchView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private View open(String name) throws Exception {
		// The name must be in the listing; indexOf gives -1 otherwise and building the row fails.
		View row = row(shown().indexOf(name));
		// The click goes to the row's current position, with 0 as the id.
		computer.lstViewMain.performItemClick(row, shown().indexOf(name), 0);
		return row;
	}

	private void assertShows(String title, String... names) throws Exception {
		// Names must match in order and the title must match too; both are polled together until
		// they hold.
		waitFor(() -> shown().equals(Arrays.asList(names)) && computer.txtTitle.getText().toString().equals(title));
	}

	private List<String> shown() {
		// Before the first listing the adapter can be null, which gives an empty list so waitFor
		// keeps polling.
		ListAdapter adapter = computer.lstViewMain.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add((String) adapter.getItem(i));
		return names;
	}

	private View row(int position) {
		// A null convertView makes the adapter build a new row each call, outside the list's own
		// children.
		return computer.lstViewMain.getAdapter().getView(position, null, computer.lstViewMain);
	}

	/** Picasso loads the icon on its own thread. */
	private void assertIcon(int icon, View row) throws Exception {
		// The drawable is compared pixel by pixel with sameAs against the decoded resource, so the
		// check follows the image's pixels, not the resource id.
		ImageView image = (ImageView) row.findViewById(R.id.row_Icon);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(drawer.getResources(), icon)));
	}
}
