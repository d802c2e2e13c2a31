/*
 * Exercises several small activities one at a time under Robolectric: the auto-backup settings
 * with their stored schedule, the about and licence screens, the favourites dialog, the
 * Android-to-PC transfer dialog against a DesktopService, the question screen's answers, and the
 * service update check at start-up. Each test builds its activity directly with the extras it
 * needs. It then reads result codes, result intents, toasts or dialogs through the shadows.
 * tearDown closes the service only in tests that started one.
 */
package com.welneren.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.welneren.pro.StartUpActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.TorveNex.AndroidFileChooser;
import com.welneren.pro.settings.AutoBackupSettings;

import desktop.DesktopService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Auto-backup settings, the screens nothing starts yet, and the service update check. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DesktopService service;

	@After
	public void tearDown() {
		if (service != null)
			service.close();
	}

	@Test
	public void autoBackupSwitchSelectAndCancel() throws Exception {
		AutoBackupSettings screen = Robolectric.buildActivity(AutoBackupSettings.class).setup().get();
		// switch1 shows whether a scheduled backup is stored in the database.
		Switch backup = (Switch) screen.findViewById(R.id.switch1);
		assertFalse(backup.isChecked());
		// Turning the switch on stores a schedule whose source is the external storage root.
		backup.performClick();
		assertEquals(screen.getString(R.string.str_auto_backup_enable), ShadowToast.getTextOfLatestToast());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), scheduledFolder());

		screen.findViewById(R.id.autobackup_select).performClick();
		IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(AndroidFileChooser.class.getName(), chooser.intent.getComponent().getClassName());
		// The chooser is answered with int_SELECTED_FILE and a file path in extra "3". The screen
		// keeps the file's parent folder: /sdcard/Music/song.mp3 becomes /sdcard/Music, as the
		// toast and the database both show.
		shadowOf(screen).receiveResult(chooser.intent, GlobalVars.int_SELECTED_FILE,
				new Intent().putExtra("3", "/sdcard/Music/song.mp3"));
		assertEquals(screen.getString(R.string.str_set_as_autoback_folder) + ": /sdcard/Music", ShadowToast.getTextOfLatestToast());
		assertEquals("/sdcard/Music", scheduledFolder());
		screen.findViewById(R.id.autobackup_cancel).performClick();
		assertTrue(screen.isFinishing());

		// A fresh screen reads the stored schedule, so its switch starts checked. Turning it off
		// deletes the schedule, and a third screen starts unchecked.
		AutoBackupSettings again = Robolectric.buildActivity(AutoBackupSettings.class).setup().get();
		Switch stored = (Switch) again.findViewById(R.id.switch1);
		assertTrue(stored.isChecked());
		stored.performClick();
		assertEquals(again.getString(R.string.str_auto_backup_disable), ShadowToast.getTextOfLatestToast());
		assertNull(scheduledFolder());
		assertFalse(((Switch) Robolectric.buildActivity(AutoBackupSettings.class).setup().get().findViewById(R.id.switch1)).isChecked());
	}

	@Test
	public void aboutClosesOrOpensTheLicence() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The button with id ButtonCancel opens the licence instead of closing the screen;
		// ButtonOK is the one that finishes.
		about.findViewById(R.id.AboutActivity_ButtonCancel).performClick();
		Intent licence = shadowOf(about).getNextStartedActivity();
		assertEquals(LicenseAcitivity.class.getName(), licence.getComponent().getClassName());
		WebView page = (WebView) Robolectric.buildActivity(LicenseAcitivity.class, licence).setup().get().findViewById(R.id.webView1);
		// The licence page is a bundled asset loaded into the WebView.
		assertEquals("file:///android_asset/OpenSourceLicense.html", shadowOf(page).getLastLoadedUrl());
		assertFalse(about.isFinishing());
		about.findViewById(R.id.AboutActivity_ButtonOK).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void favoritesDialogReturnsTitleOrCancels() {
		// Extra "12" becomes the dialog title. Saving returns the typed text in extra "13" with
		// int_FAVORITDIALOG_OK.
		Intent intent = new Intent().putExtra("12", "Add favourite");
		FavoritesDialog dialog = Robolectric.buildActivity(FavoritesDialog.class, intent).setup().get();
		assertEquals("Add favourite", dialog.getTitle().toString());
		((EditText) dialog.findViewById(R.id.txtFavoritTitle)).setText("Music");
		dialog.findViewById(R.id.btnFavoritSave).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(GlobalVars.int_FAVORITDIALOG_OK.intValue(), shadowOf(dialog).getResultCode());
		assertEquals("Music", shadowOf(dialog).getResultIntent().getStringExtra("13"));

		FavoritesDialog cancelled = Robolectric.buildActivity(FavoritesDialog.class, intent).setup().get();
		cancelled.findViewById(R.id.btnFavoritCancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(GlobalVars.int_FAVORITDIALOG_CANCEL.intValue(), shadowOf(cancelled).getResultCode());
	}

	@Test
	public void androidToPcDialogSendsFileAndTurnsCancelIntoClose() throws Exception {
		File served = tmp.newFolder("served");
		service = DesktopService.start(served, null);
		File song = tmp.newFile("song.mp3");
		Files.write(song.toPath(), new byte[3000]);
		// Extra "5" names the destination, so C:\Inbox resolves to Inbox under the served folder.
		Intent intent = new Intent().putExtra("0", "127.0.0.1").putExtra("3", song.getPath()).putExtra("5", "C:\\Inbox");
		AndroidToPCDialog dialog = Robolectric.buildActivity(AndroidToPCDialog.class, intent).setup().get();
		Button cancel = (Button) dialog.findViewById(R.id.AndroidToPC_btnCancel);
		// The dialog starts sending when it is created. The cancel button's text changing to close
		// marks the end of the transfer, waited for up to 10 seconds.
		waitFor(() -> cancel.getText().toString().equals(dialog.getString(R.string.str_close)), 10);
		assertEquals(3000, new File(served, "Inbox/song.mp3").length());
		assertEquals("1 / 1", text(dialog, R.id.AndroidToPC_txtFileCount));
		assertEquals("song.mp3", text(dialog, R.id.AndroidToPC_txtFileName));
		// Once the transfer is done, the progress text equals the size text, and both are
		// non-empty.
		assertEquals(text(dialog, R.id.AndroidToPC_txtFileSize), text(dialog, R.id.AndroidToPC_txtProgress));
		assertTrue(text(dialog, R.id.AndroidToPC_txtFileSize).length() > 0);
		cancel.performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void questionClosesWithTheAnswerGiven() {
		// Button order matters: the i-th button yields RESULT_FIRST_USER + i, so the three answers
		// map to consecutive result codes.
		int[] buttons = { R.id.question_alwaysallow, R.id.question_allow_once, R.id.question_block };
		for (int i = 0; i < buttons.length; i++) {
			QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class).setup().get();
			assertEquals(question.getString(R.string.str_warning_question), text(question, R.id.question_txtInfo));
			question.findViewById(buttons[i]).performClick();
			assertTrue(question.isFinishing());
			assertEquals(Activity.RESULT_FIRST_USER + i, shadowOf(question).getResultCode());
		}
	}

	@Test
	public void newerServiceVersionIsAnnounced() throws Exception {
		// The service serves 1.1.0, which produces the update announcement.
		assertTrue(checkUpdateOnStart("1.1.0").startsWith("New update available for windows service"));
	}

	@Test
	public void sameServiceVersionIsQuiet() throws Exception {
		// 1.0.0 counts as the same version, so no announcement dialog and no toast appear.
		assertFalse(checkUpdateOnStart("1.0.0").startsWith("New update"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Starts the app against the service, which serves the given version; the latest dialog's text after the check. */
	private String checkUpdateOnStart(String version) throws Exception {
		service = DesktopService.start(tmp.newFolder(), null);
		// updateVersion is what the service hands out at the update URL set below.
		service.updateVersion = version;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serviceUpdateUrl", "http://127.0.0.1:8003/Update.txt").commit();
		Robolectric.buildActivity(StartUpActivity.class).setup();
		// The check holds a wake lock tagged with CheckForServiceUpdates' class name. Once the
		// latest lock with that tag is released, the check is over and its dialog can be read.
		waitFor(() -> {
			PowerManager.WakeLock check = ShadowPowerManager.getLatestWakeLock();
			return check != null && shadowOf(check).getTag().equals(CheckForServiceUpdates.class.getName()) && !check.isHeld();
		}, 10);
		// String.valueOf turns a null message into the text "null", so the callers' startsWith
		// checks still run.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static String scheduledFolder() {
		// getScheduledBackups fills lstBackups, which is read after close. The result is the first
		// entry's source path, or null when the list is empty.
		DatabaseHandler database = new DatabaseHandler(RuntimeEnvironment.getApplication());
		database.openDataBase();
		database.getScheduledBackups();
		database.close();
		return database.lstBackups.isEmpty() ? null : database.lstBackups.get(0).getSourcePath();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

}
