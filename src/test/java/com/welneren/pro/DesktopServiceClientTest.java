/*
 * Runs ComputerNavigationClass, DownloadFiles, SendFiles and CheckForServiceUpdates against a
 * DesktopService serving a temporary folder of random-byte files. Listings, transfers, HTTP
 * streaming and login replies are checked byte for byte or value for value. Tasks are started with
 * execute, and finish waits on get and then idles the main looper so their result callbacks have
 * run. Where the service is closed, one-shot sockets on its ports send cut-off replies. handshake
 * speaks to port 8002 directly.
 */
package com.welneren.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.welneren.pro.StartUpActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;

import com.welneren.pro.classes.ComputerNavigationClass;

import desktop.DesktopService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The client classes against the desktop service stand-in, which serves a temp folder as C:\. */
@RunWith(RobolectricTestRunner.class)
public class DesktopServiceClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File served;
	private DesktopService service;

	@Before
	public void setUp() throws Exception {
		served = tmp.newFolder("served");
		// 300000 bytes so the song takes more than a small read to arrive.
		write(new File(served, "song.mp3"), 300000);
		write(new File(served, "Photos/p1.txt"), 3);
		write(new File(served, "Photos/p2.bin"), 100000);
		// Its size equals the folder's count (4 files + 1), which the client's header parsing once mixed up.
		write(new File(served, "Photos/2014/p3.txt"), 5);
		// A zero-byte file, downloaded both with its folder and on its own.
		write(new File(served, "Photos/empty.txt"), 0);
		service = DesktopService.start(served, null);
	}

	@After
	public void tearDown() {
		service.close();
	}

	@Test
	public void listsDrivesAndFoldersAndGoesBack() {
		ComputerNavigationClass comp = new ComputerNavigationClass("http://127.0.0.1:8010/");
		// -1 lists the drives; an index then opens that row of the current listing, so 0 opens
		// C:\.
		assertEquals(Arrays.asList("C:\\"), comp.getDirectoryContent(-1));
		comp.getDirectoryContent(0);
		assertEquals("C:\\", comp.CurrentAddress);
		assertEquals(Arrays.asList("..", "Photos\\", "song.mp3"), comp.lstComputerDirs);
		// Full paths drop the trailing backslash that folder display names carry, and ".." is kept
		// as is.
		assertEquals(Arrays.asList("..", "C:\\Photos", "C:\\song.mp3"), comp.lstComputerFullPath);
		comp.lstBackDirs.add(comp.CurrentAddress);
		// Row 1 of C:\ is Photos\, since row 0 is "..".
		assertEquals(Arrays.asList("..", "2014\\", "empty.txt", "p1.txt", "p2.bin"), comp.getDirectoryContent(1));
		assertEquals("C:\\Photos\\2014", comp.lstComputerFullPath.get(1));
		// The string overload reopens a path; the test fills lstBackDirs itself and pops it to go
		// back.
		comp.getDirectoryContent(comp.lstBackDirs.remove(0));
		assertEquals(Arrays.asList("..", "C:\\Photos", "C:\\song.mp3"), comp.lstComputerFullPath);
		// A missing folder, or one outside the served folder, lists as empty.
		assertEquals(Arrays.asList(".."), comp.getDirectoryContent("C:\\nope"));
		assertEquals(Arrays.asList(".."), comp.getDirectoryContent("C:\\..\\"));
	}

	@Test
	public void downloadsFileAndFolder() throws Exception {
		File dest = tmp.newFolder("dest");
		// The result is the local path of the saved file or folder, and "" when the remote file is
		// missing.
		assertEquals(new File(dest, "song.mp3").getPath(), download("C:\\song.mp3", dest));
		assertSameBytes(new File(served, "song.mp3"), new File(dest, "song.mp3"));
		assertEquals(new File(dest, "Photos").getPath(), download("C:\\Photos", dest));
		for (String name : new String[] { "Photos/p1.txt", "Photos/p2.bin", "Photos/2014/p3.txt", "Photos/empty.txt" })
			assertSameBytes(new File(served, name), new File(dest, name));
		// An empty file once made the client wait for ever.
		assertEquals(new File(dest, "empty.txt").getPath(), download("C:\\Photos\\empty.txt", dest));
		assertEquals("", download("C:\\nope.txt", dest));
		// A task made without a context once threw in onPreExecute.
		DownloadFiles plain = new DownloadFiles();
		plain.execute("127.0.0.1", tmp.newFolder("plain").getPath(), "C:\\song.mp3");
		// The no-argument task reports its path through get alone.
		assertEquals(new File(tmp.getRoot(), "plain/song.mp3").getPath(), plain.get(60, TimeUnit.SECONDS));
	}

	@Test
	public void downloadsEndWithNothingWhenTheSenderClosesEarly() throws Exception {
		service.close();
		File dest = tmp.newFolder("dest");
		// Closed inside a header, inside a file, before a folder's second file and inside a folder's only file.
		String[][] replies = { { "0x.txt" }, { "0x.txt;10;abc" }, { "1", "F;\nx.txt;3;3;\nabc" }, { "1", "F;\nx.txt;10;2;\nabc" } };
		for (String[] reply : replies) {
			// The socket binds before the download starts, so the client connects to it.
			sendOnce(8000, reply[0]);
			if (reply.length > 1)
				sendOnce(8001, reply[1]);
			assertEquals(reply[reply.length - 1], "", download("C:\\x", dest));
		}
	}

	@Test
	public void cancelledTasksStopAndReleaseTheirWakeLocks() throws Exception {
		final File dest = tmp.newFolder("dest");
		final DownloadFiles[] task = new DownloadFiles[1];
		// The progress callback cancels on the first update; the array lets the lambda refer to
		// the task it belongs to.
		task[0] = new DownloadFiles(r -> { }, values -> task[0].cancel(false), RuntimeEnvironment.getApplication());
		task[0].execute("127.0.0.1", dest.getPath(), "C:\\Photos");
		// The newest wake lock, taken right after execute, is the one this task holds.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		waitFor(() -> task[0].getStatus() == AsyncTask.Status.FINISHED, 30);
		assertFalse(lock.isHeld());
		// Cancelled at its first file with data, so the subfolder's file is not fetched.
		assertFalse(new File(dest, "Photos/2014").exists());
		CheckForServiceUpdates check = new CheckForServiceUpdates(RuntimeEnvironment.getApplication());
		check.execute("http://127.0.0.1:8003/Update.txt");
		lock = ShadowPowerManager.getLatestWakeLock();
		// Cancelled right after starting, so its wake lock must be released even without a normal
		// finish.
		check.cancel(false);
		waitFor(() -> check.getStatus() == AsyncTask.Status.FINISHED, 30);
		assertFalse(lock.isHeld());
	}

	@Test
	public void uploadsFileAndFolder() throws Exception {
		File phone = tmp.newFolder("phone");
		write(new File(phone, "Music/x.mp3"), 200000);
		write(new File(phone, "Music/Live/y.txt"), 7);
		List<Integer[]> progress = new ArrayList<Integer[]>();
		List<String> done = new ArrayList<String>();
		upload(new File(phone, "Music/x.mp3"), "C:\\Photos", progress, done);
		assertSameBytes(new File(phone, "Music/x.mp3"), new File(served, "Photos/x.mp3"));
		// The first two values are the file's 200000 bytes and the bytes sent, which go from 0 to
		// 200000 between the first and last update.
		assertEquals(Arrays.asList(200000, 0, 1, 1, 1), Arrays.asList(progress.get(0)));
		assertEquals(Arrays.asList(200000, 200000, 1, 1, 0), Arrays.asList(progress.get(progress.size() - 1)));
		upload(new File(phone, "Music"), "C:\\", progress, done);
		assertSameBytes(new File(phone, "Music/x.mp3"), new File(served, "Music/x.mp3"));
		assertSameBytes(new File(phone, "Music/Live/y.txt"), new File(served, "Music/Live/y.txt"));
		// The drive level is no folder, so the service refuses it; the task still ends.
		assertTrue(upload(new File(phone, "Music"), "-1", progress, done).isUploadComplete);
		// done gets the remote path of each upload, and "" for the refused one.
		assertEquals(Arrays.asList("C:\\Photos\\x.mp3", "C:\\Music", ""), done);
	}

	@Test
	public void streamsFileOverHttp() throws Exception {
		ComputerNavigationClass comp = new ComputerNavigationClass("127.0.0.1");
		// The reply is the stream's port as text; for a missing file it is some other text, not
		// starting with "80".
		String port = comp.RequestStream("st;C:\\song.mp3");
		assertTrue(port, port.startsWith("80"));
		byte[] song = Files.readAllBytes(new File(served, "song.mp3").toPath());
		HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		assertEquals("audio/mpeg", get.getContentType());
		assertEquals(song.length, get.getContentLength());
		assertArrayEquals(song, readAll(get));
		HttpURLConnection range = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		// bytes=1000-1999 is inclusive, 1000 bytes, answered with 206 and matched by copyOfRange's
		// exclusive end 2000.
		range.setRequestProperty("Range", "bytes=1000-1999");
		assertEquals(206, range.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(song, 1000, 2000), readAll(range));
		assertFalse(comp.RequestStream("st;C:\\nope.mp3").startsWith("80"));
	}

	@Test
	public void refusesWrongLogin() throws Exception {
		service.close();
		service = DesktopService.start(served, "secret");
		// Without a password the reply is -1, with a wrong one -2, and while unaccepted the drive
		// list is empty.
		assertEquals("-1", handshake("0123ABCD;4.4.2;"));
		assertEquals("-2", handshake("0123ABCD;4.4.2;wrong;"));
		assertEquals(0, new ComputerNavigationClass("127.0.0.1").getDirectoryContent(-1).size());
		assertEquals("-3", handshake("0123ABCD;4.4.2;secret;"));
		// Once the right password has been given, even a request without one gets -3, and the
		// drive is listed.
		assertEquals("-3", handshake("0123ABCD;4.4.2;"));
		assertEquals(1, new ComputerNavigationClass("127.0.0.1").getDirectoryContent(-1).size());
	}

	private String download(String path, File dest) throws Exception {
		final String[] result = new String[1];
		DownloadFiles task = new DownloadFiles(r -> result[0] = r, values -> { }, RuntimeEnvironment.getApplication());
		task.execute("127.0.0.1", dest.getPath(), path);
		finish(task);
		return result[0];
	}

	private SendFiles upload(File local, String remote, final List<Integer[]> progress, final List<String> done)
			throws Exception {
		progress.clear();
		SendFiles task = new SendFiles(values -> progress.add(values), r -> done.add(r), RuntimeEnvironment.getApplication());
		task.execute("127.0.0.1", local.getPath(), remote);
		finish(task);
		return task;
	}

	private static void finish(AsyncTask<String, ?, String> task) throws Exception {
		// get waits up to 60 s for the background work; idling then runs onPostExecute, which is
		// posted to the main looper, so the callbacks have fired.
		task.get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers one connection on the port with the reply after reading the request, then closes. */
	private static void sendOnce(final int port, final String reply) throws Exception {
		final ServerSocket server = new ServerSocket();
		// Reuse lets the port bind again right after the service or an earlier sendOnce closed it.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				// The listener closes after its one connection, so the next sendOnce can bind the
				// same port.
				server.close();
				// Only on 8000 is the request read before the reply is sent.
				if (port == 8000)
					s.getInputStream().read(new byte[256]);
				s.getOutputStream().write(reply.getBytes());
			} catch (Exception e) {
			}
		}).start();
	}

	private static String handshake(String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 8002)) {
			OutputStreamWriter out = new OutputStreamWriter(s.getOutputStream());
			out.write(request);
			out.flush();
			// The reply is the first line the service writes back.
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	private static void write(File f, int size) throws Exception {
		byte[] b = new byte[size];
		// Seeding with the size makes each file's bytes repeat from run to run.
		new Random(size).nextBytes(b);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
	}

	private static void assertSameBytes(File expected, File actual) throws Exception {
		assertArrayEquals(actual.getPath(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	private static byte[] readAll(HttpURLConnection c) throws Exception {
		try (java.io.InputStream in = c.getInputStream()) {
			// readAllBytes reads until the connection's stream ends.
			return in.readAllBytes();
		}
	}
}
