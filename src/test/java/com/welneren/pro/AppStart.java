/*
 * Launches the app against a DesktopService serving target/start/demo and walks through four
 * screens: the start screen once its search ends, the open drawer, the computer listing and the
 * contents of drive C. The launcher's first list row records an intent, which is built into a
 * DrawerActivity by hand. Each later step waits for its list to fill before it goes on. After each
 * step, show runs the main looper, prints the visible texts and saves the whole window as a PNG
 * under target/start.
 */
package com.welneren.pro;

import static com.welneren.pro.StartUpActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import desktop.DesktopService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, run by scripts/start.sh (the name keeps it out of the test suite): the desktop
 * service stand-in serves target/start/demo as C:\, the app is launched as the launcher does, finds
 * the service and opens the computer. Each screen is printed and drawn to target/start/<n>-<name>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {
	/**
	 * Relative to the working directory; the demo folder that the service serves lives inside it
	 * too.
	 */
	private static final File OUT = new File("target/start");

	@Test
	public void start() throws Exception {
		// try-with-resources closes the service whether the walk finishes or throws.
		try (DesktopService service = DesktopService.start(new File(OUT, "demo"), null)) {
			// commit() writes synchronously, so the update URL is in place before the launcher
			// activity can read it.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("serviceUpdateUrl", "http://127.0.0.1:8003/Update.txt").commit();
			// The activity comes from the package's launch intent, so the walk starts where a home
			// screen would start it, whatever the manifest names.
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			@SuppressWarnings("unchecked")
			Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
			Activity start = Robolectric.buildActivity(launcher, launch).setup().get();
			// A disabled cancel button is taken as the end of the search, after which row 0 of the
			// computer list can be clicked.
			waitFor(() -> !start.findViewById(R.id.StartActivity_ButtonCancel).isEnabled());
			show("1-start", start, start.getWindow().getDecorView());

			ListView computers = (ListView) start.findViewById(R.id.StartAcitivity_ListView);
			// Robolectric only records the intent started by the click; it is read back and built
			// into a DrawerActivity with setup().
			computers.performItemClick(null, 0, 0);
			Intent open = shadowOf(start).getNextStartedActivity();
			DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, open).setup().get();
			ListView computer = (ListView) drawer.findViewById(R.id.mainactivity_listview);
			// The listing arrives asynchronously; without this wait the drawer and computer shots
			// could show an empty list.
			waitFor(() -> computer.getAdapter() != null && computer.getAdapter().getCount() > 0);
			DrawerLayout drawerLayout = (DrawerLayout) drawer.findViewById(R.id.drawer_layout);
			View drawerContent = drawer.findViewById(R.id.lstDrawerLayout);
			// false skips the slide animation, so the drawer is fully open, and later fully
			// closed, when drawn.
			drawerLayout.openDrawer(drawerContent, false);
			// drawerContent limits the printed texts to the drawer, while show still draws the
			// whole window.
			show("2-drawer", drawer, drawerContent);
			drawerLayout.closeDrawer(drawerContent, false);
			show("3-computer", drawer, drawer.getWindow().getDecorView());

			computer.performItemClick(computer.getChildAt(0), 0, 0);
			// Both checks are needed: the title must read C:\ and row 0 must no longer be the
			// drive itself, which shows the drive list has been replaced by C:\'s contents.
			waitFor(() -> "C:\\".equals(((TextView) drawer.findViewById(R.id.mainactivity_title)).getText().toString())
					&& !"C:\\".equals(computer.getAdapter().getItem(0)));
			show("4-drive-C", drawer, drawer.getWindow().getDecorView());
		}
	}

	/** Prints the texts shown under root and draws the whole window into a PNG. */
	private static void show(String name, Activity activity, View root) throws Exception {
		// 20 rounds of 25 ms real sleep plus 50 ms of looper time give about half a second for
		// background threads and a full second of posted UI work.
		for (int i = 0; i < 20; i++) {
			// Lets animations, layout and Picasso's icons finish.
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(root);
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; at hdpi's 1.5 scale the configured
		// 360x640 dp screen is 540x960 px.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream does not create parent folders, so the first shot needs this.
		OUT.mkdirs();
		try (FileOutputStream png = new FileOutputStream(new File(OUT, name + ".png"))) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	/**
	 * Depth-first walk; because isShown also checks ancestors, a hidden view skips its whole
	 * subtree, and buttons print too since they are TextViews.
	 */
	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		// For a view that is not a ViewGroup the condition fails at once, so leaves end the
		// recursion.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			print(((ViewGroup) view).getChildAt(i));
	}
}
