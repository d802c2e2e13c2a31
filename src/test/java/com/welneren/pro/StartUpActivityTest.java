/*
 * Covers the start-up activity that finds computers running the desktop service and opens one. The
 * tests cover the app-password gate through LogIn, the subnet scan, the remote-login request, the
 * unset admin password message, a host answering the handshake directly, cancel, and the overflow
 * menu. start serves an empty folder with a given password and launches the activity as the
 * launcher would. scanned, hosts and click read the host list and what a row starts. waitFor,
 * which the other test classes also use, polls a condition while idling the main looper so that
 * background results get delivered.
 */
package com.welneren.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welneren.pro.settings.AutoBackupSettings;

import desktop.DesktopService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The launcher finds the desktop service stand-in (run here in the test's network namespace). */
@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DesktopService service;
	/**
	 * These are the default SharedPreferences the app reads, so values written here take effect at
	 * the next launch.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		if (service != null)
			service.close();
	}

	@Test
	public void appPasswordGuardsTheStart() throws Exception {
		// With an app password stored, the start screen asks for a login before scanning.
		prefs.edit().putString("appPassword", "1234").commit();
		StartUpActivity start = start(null);
		IntentForResult gate = shadowOf(start).getNextStartedActivityForResult();
		// LOGINGREQUEST "0" marks the app-password login, unlike the "1" sent for the remote
		// login.
		assertEquals("0", gate.intent.getStringExtra("LOGINGREQUEST"));
		LogIn login = Robolectric.buildActivity(LogIn.class, gate.intent).setup().get();
		// A wrong password keeps LogIn open and shows a toast; the right one finishes it.
		logIn(login, "12");
		assertEquals(login.getString(R.string.str_error_wrong_password), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		logIn(login, "1234");
		assertTrue(login.isFinishing());
		// Passing LogIn's result back lets the scan go ahead. The only host found is localhost
		// with empty address text.
		shadowOf(start).receiveResult(gate.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		waitFor(() -> scanned(start));
		assertEquals(Arrays.asList("localhost - "), hosts(start));

		// A cancelled login returns int_LOGIN_FAILED, and that result makes StartUpActivity
		// finish.
		LogIn cancelled = Robolectric.buildActivity(LogIn.class, gate.intent).setup().get();
		cancelled.findViewById(R.id.Login_btnCancel).performClick();
		assertEquals(GlobalVars.int_LOGIN_FAILED.intValue(), shadowOf(cancelled).getResultCode());
		shadowOf(start).receiveResult(gate.intent, GlobalVars.int_LOGIN_FAILED, null);
		assertTrue(start.isFinishing());
	}

	@Test
	public void scansTheSubnetAndOpensTheChosenComputer() throws Exception {
		// The scan only ever probes the network namespace's own 10.77.0.0/24 (scripts/in-netns.sh).
		assertEquals("the scan runs only inside scripts/in-netns.sh", "10.77.0.1", StartUpActivity.getIPAddress(true));
		// Nobody answers at the saved host, so the scan finds the service at 10.77.0.1.
		prefs.edit().putString("defaultIPAddress", "10.77.0.9").commit();
		StartUpActivity start = start(null);
		waitFor(() -> scanned(start));
		String host = hosts(start).get(0);
		assertTrue(host, host.endsWith(" - 10.77.0.1"));
		// The host that was found is saved as the new default address.
		assertEquals("10.77.0.1", prefs.getString("defaultIPAddress", ""));

		// Opening a row starts DrawerActivity with the row's text in extra "0" and finishes the
		// start screen.
		Intent open = click(start, 0);
		assertEquals(DrawerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(host, open.getStringExtra("0"));
		assertTrue(start.isFinishing());
		// The chosen host, not the saved one, reaches the computer tab.
		prefs.edit().putString("defaultIPAddress", "10.77.0.9").commit();
		DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, open).setup().get();
		MainActivity computer = (MainActivity) drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Destination_IP comes from the intent's host text, not from the preference that was
		// overwritten just before.
		assertEquals("10.77.0.1", computer.Destination_IP);
		// The computer tab lists C:\ as its only row for the served empty folder.
		waitFor(() -> computer.lstViewMain.getAdapter() != null && computer.lstViewMain.getAdapter().getCount() == 1);
		assertEquals("C:\\", computer.lstViewMain.getAdapter().getItem(0));
	}

	@Test
	public void remoteLoginGoesThroughLogIn() throws Exception {
		// A password on the service makes the scan request a remote login with
		// int_REMOTE_LOGIN_REQUEST.
		StartUpActivity start = start("secret");
		waitFor(() -> scanned(start));
		IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(GlobalVars.int_REMOTE_LOGIN_REQUEST.intValue(), request.requestCode);
		assertEquals("1", request.intent.getStringExtra("LOGINGREQUEST"));
		LogIn login = Robolectric.buildActivity(LogIn.class, request.intent).setup().get();
		logIn(login, "wrong");
		// The dismiss button is disabled while a password is being checked. Once it is enabled
		// again, the answer has arrived and the toast can be read.
		waitFor(() -> login.findViewById(R.id.Login_btnDismiss).isEnabled());
		assertEquals(login.getString(R.string.str_error_wrong_password), ShadowToast.getTextOfLatestToast());
		logIn(login, "secret");
		// LogIn finishes only after the check comes back, so the test polls for it.
		waitFor(login::isFinishing);
		shadowOf(start).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals(Arrays.asList("localhost - "), hosts(start));
		assertEquals("localhost - ", click(start, 0).getStringExtra("0"));
	}

	@Test
	public void adminPasswordNotSetIsSaid() throws Exception {
		// An empty password makes the service report the admin password as unset. The dialog says
		// so, and the list holds only a placeholder row whose click starts nothing.
		StartUpActivity start = start("");
		waitFor(() -> scanned(start));
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_content);
		assertEquals(start.getString(R.string.message_admin_password_not_set), message.getText().toString());
		assertEquals(Arrays.asList("No Computers Found"), hosts(start));
		assertEquals(null, click(start, 0));
	}

	@Test
	public void savedHostAnsweringTrueIsLoggedIn() throws Exception {
		// A host that answers the handshake with "true", which the stand-in never says.
		try (ServerSocket host = new ServerSocket(8002, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = host.accept()) {
					s.getInputStream().read(new byte[64]);
					s.getOutputStream().write("true\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			// Built without start, so no service runs and only this socket answers the handshake.
			StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
			waitFor(() -> scanned(start));
			assertEquals(Arrays.asList("localhost - "), hosts(start));
			assertEquals(DrawerActivity.class.getName(), click(start, 0).getComponent().getClassName());
		}
	}

	@Test
	public void cancelEndsTheApp() throws Exception {
		StartUpActivity start = start(null);
		Button cancel = (Button) start.findViewById(R.id.StartActivity_ButtonCancel);
		// Cancel turns the button into a disabled Done and kills the process, which the shadow
		// records.
		cancel.performClick();
		assertEquals(start.getString(R.string.str_done), cancel.getText().toString());
		assertFalse(cancel.isEnabled());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void overflowOpensAutoBackupSettings() throws Exception {
		StartUpActivity start = start(null);
		// The overflow is the second child of the layout's first row. The first item of its popup
		// opens AutoBackupSettings.
		ViewGroup row = (ViewGroup) ((ViewGroup) start.findViewById(R.id.StartActivity_LinearLayout)).getChildAt(0);
		row.getChildAt(1).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
		Intent settings = shadowOf(start).getNextStartedActivity();
		assertEquals(AutoBackupSettings.class.getName(), settings.getComponent().getClassName());
		AutoBackupSettings screen = Robolectric.buildActivity(AutoBackupSettings.class, settings).setup().get();
		assertEquals(screen.getString(R.string.str_auto_backup_settings), screen.getTitle().toString());
	}

	/** Serves an empty folder and launches the app as the launcher does. */
	private StartUpActivity start(String password) throws Exception {
		// The service is kept in a field so that tearDown closes it even when a test fails.
		service = DesktopService.start(tmp.newFolder(), password);
		// The update check is pointed at the service on this machine.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serviceUpdateUrl", "http://127.0.0.1:8003/Update.txt").commit();
		// Launching with MAIN and LAUNCHER matches how the home screen starts the app.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), StartUpActivity.class);
		return Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
	}

	private static void logIn(LogIn login, String password) {
		((EditText) login.findViewById(R.id.Login_txtPassword)).setText(password);
		login.findViewById(R.id.Login_btnDismiss).performClick();
	}

	/** The HostChecker ends by disabling the cancel button. */
	private static boolean scanned(StartUpActivity start) {
		return !start.findViewById(R.id.StartActivity_ButtonCancel).isEnabled();
	}

	private static List<String> hosts(StartUpActivity start) {
		ListAdapter adapter = ((ListView) start.findViewById(R.id.StartAcitivity_ListView)).getAdapter();
		List<String> hosts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			hosts.add((String) adapter.getItem(i));
		return hosts;
	}

	private static Intent click(StartUpActivity start, int position) {
		((ListView) start.findViewById(R.id.StartAcitivity_ListView)).performItemClick(null, position, 0);
		return shadowOf(start).getNextStartedActivity();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// The default limit is 15 seconds.
		waitFor(done, 15);
	}

	/** AsyncTasks run on real threads; their results arrive through the main looper. */
	public static void waitFor(Callable<Boolean> done, int seconds) throws Exception {
		// The condition is checked first, and the loop fails once the deadline has passed. Between
		// checks it sleeps 25 ms and runs pending main-looper tasks, so 15 seconds allows at most
		// about 600 rounds.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !done.call(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(25);
			// Idling delivers the results that background tasks post to the main looper; without
			// it the polled condition could not change.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
