/*
 * Drives the media player activity and the playlist picker activity under Robolectric, against a
 * DesktopService that serves a temporary folder on 127.0.0.1. setUp writes six 1000-byte files,
 * starts the service and, for each of the four TRACKS, requests a stream port and registers a
 * ShadowMediaPlayer entry whose duration is length(track). That lets the seek bar maximum show
 * which track is loaded. Playlists are XML files written with the Simple Persister into PLAYLISTS,
 * which tearDown empties and removes. Helpers use waitFor because listing and streaming finish
 * asynchronously, and AudioWife is a shared singleton that is released after each test.
 */
package com.TorveNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.welneren.pro.StartUpActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welneren.pro.DrawerActivity;
import com.welneren.pro.GlobalVars;
import com.welneren.pro.R;
import com.welneren.pro.classes.ComputerNavigationClass;
import com.welneren.pro.classes.Objects.MusicFile;
import com.welneren.pro.classes.Objects.MusicPlayList;

import desktop.DesktopService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.changer.audiowife.AudioWife;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.simpleframework.xml.core.Persister;

/**
 * The music player and its playlist picker against the desktop service stand-in, which serves
 * intro.mp3, notes.txt and Music\ (a.mp3, b.mp3, c.ogg, cover.jpg) as C:\.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
	// The player keeps the playlist folder it first sees, so external storage stays put for the run.
	private static final File EXTERNAL = new File(System.getProperty("java.io.tmpdir"), "music-player-test-" + ProcessHandle.current().pid());
	/**
	 * Folder where playlist XML files are written and read; tests check for files named <name>.xml
	 * here.
	 */
	private static final File PLAYLISTS = new File(EXTERNAL, "Droid Sync Manager/Playlists");
	/**
	 * The four streamed tracks in this order; the index fixes each track's length, and a picker
	 * that adds intro.mp3 and then selects all in Music saves exactly this list.
	 */
	private static final List<String> TRACKS = Arrays.asList("intro.mp3", "a.mp3", "b.mp3", "c.ogg");

	/**
	 * A fresh folder for each test holds the served files, so a file one test adds never reaches
	 * another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started in setUp and closed in tearDown; slowStreamRequestLeavesScreenFree also closes it
	 * earlier.
	 */
	private DesktopService service;

	@Before
	public void setUp() throws Exception {
		// Set before each test, always to the same EXTERNAL path.
		ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
		File served = tmp.newFolder("served");
		// cover.jpg and notes.txt are not tracks; the select-all results show that cover.jpg is
		// left out.
		for (String name : new String[] { "intro.mp3", "notes.txt", "Music/a.mp3", "Music/b.mp3", "Music/c.ogg", "Music/cover.jpg" }) {
			// Creates Music for the nested names; for root names the parent is the existing served
			// folder.
			new File(served, name).getParentFile().mkdirs();
			// Each file is 1000 zero bytes; the playback length comes from the media info
			// registered below, not from these bytes.
			Files.write(new File(served, name).toPath(), new byte[1000]);
		}
		service = DesktopService.start(served, null);
		// The host's own player: it plays what the service streams, each track with its own length.
		for (String track : TRACKS) {
			// Asks the service to stream the track's path, e.g. "st;C:\Music\a.mp3", and gets back
			// the port as a string.
			String port = new ComputerNavigationClass("127.0.0.1").RequestStream("st;" + path(track));
			// Gives the stream URL a duration of length(track), e.g. 61000 ms for a.mp3, with no
			// preparation delay, so a player that loads it sets that seek bar maximum.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + port + "/"),
					new ShadowMediaPlayer.MediaInfo(length(track), 0));
		}
	}

	@After
	public void tearDown() {
		// Release stops the shared player, so the next test does not start with a track still
		// playing.
		AudioWife.getInstance().release();
		service.close();
		// Removes playlist files so each test's drawer lists only the playlists it writes;
		// listFiles is null when the folder was never created.
		File[] left = PLAYLISTS.listFiles();
		for (int i = 0; left != null && i < left.length; i++)
			left[i].delete();
		// Deletes PLAYLISTS, then each parent up to and including EXTERNAL; File.delete removes
		// only empty folders, so anything else left there keeps them.
		for (File dir = PLAYLISTS; !dir.equals(EXTERNAL.getParentFile()); dir = dir.getParentFile())
			dir.delete();
	}

	/**
	 * Creating a playlist named Rock writes Rock.xml and opens the picker for it; the playlist
	 * that comes back is saved to the same file and can then be played.
	 */
	@Test
	public void createsFillsAndChoosesPlaylist() throws Exception {
		MediaPlayerActivity player = player("127.0.0.1");
		// The add-playlist menu item shows a dialog that asks for the name.
		shadowOf(player).clickMenuItem(R.id.media_player_add_playlist);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.dialog_custom_content)).setText("Rock");
		dialog.findViewById(R.id.dialog_custom_confirm).performClick();
		assertTrue(new File(PLAYLISTS, "Rock.xml").exists());
		// Confirming the name starts the picker for a result straight away.
		Intent picker = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(AddPlayListItems.class.getName(), picker.getComponent().getClassName());
		assertEquals("127.0.0.1", picker.getStringExtra("0"));
		MusicPlayList rock = (MusicPlayList) picker.getSerializableExtra("18");
		assertEquals(new File(PLAYLISTS, "Rock.xml").getPath(), rock.getXMLPath());
		// Adds a track directly to the playlist object the picker received, then returns it as the
		// picker's result.
		rock.AddToPlaylist(new MusicFile("a.mp3", path("a.mp3"), 0));
		// Result code int_CURRENT_PLAYLIST with the playlist under "18" is what the picker returns
		// on save, as pickerBrowsesAddsAndSaves checks.
		shadowOf(player).receiveResult(picker, GlobalVars.int_CURRENT_PLAYLIST, new Intent().putExtra("18", rock));
		// Reads Rock.xml back from disk to show that the result was persisted, not just kept in
		// memory.
		assertEquals(Arrays.asList("a.mp3"), titles(new Persister().read(MusicPlayList.class, new File(PLAYLISTS, "Rock.xml")).getPlayList()));
		// Started on its own, the track pauses at the first press; the filled playlist can be chosen.
		assertPlays(player, "a.mp3");
		player.findViewById(R.id.media_player_play).performClick();
		assertFalse(AudioWife.getInstance().isPlaying());
		// Choosing the now-filled playlist starts its first track again.
		choose(player, "Rock");
		assertPlays(player, "a.mp3");
	}

	/**
	 * Walks the picker through the served tree, where refusals appear as dialogs or cards and
	 * accepted files are collected into the playlist that save returns.
	 */
	@Test
	public void pickerBrowsesAddsAndSaves() throws Exception {
		// The picker gets an empty playlist whose XML path is just "Rock.xml"; the saved result
		// keeps that path unchanged.
		Intent intent = new Intent().putExtra("0", "127.0.0.1").putExtra("18", new MusicPlayList("Rock.xml"));
		AddPlayListItems picker = Robolectric.buildActivity(AddPlayListItems.class, intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.add_playlist_item_listview);
		// Each level is listed asynchronously, so the test waits for its rows before clicking.
		waitForRows(list, "C:\\");
		// Saving before anything has been added shows the empty-list dialog and leaves the picker
		// open.
		shadowOf(picker).clickMenuItem(R.id.add_playlist_item_save);
		assertDialog(R.string.str_list_empty);
		// At the drive level select all is refused with str_not_allowed.
		shadowOf(picker).clickMenuItem(R.id.add_playlist_item_select_all);
		assertDialog(R.string.str_not_allowed);
		// Row 0 is the drive; clicking it lists C:\ with the folder first.
		list.performItemClick(null, 0, 0);
		waitForRows(list, "Music\\", "intro.mp3", "notes.txt");
		// Row 1 is intro.mp3; clicking a file adds it and shows a card with its name under
		// card_container.
		list.performItemClick(null, 1, 0);
		assertTrue(toasts(picker).contains(picker.getString(R.string.str_added_item) + " intro.mp3"));
		// The add icon on row 0, the Music\ folder, is refused with a card and adds nothing.
		list.getAdapter().getView(0, null, list).findViewById(R.id.add_playlist_item_row_addIcon).performClick();
		assertTrue(toasts(picker).contains(picker.getString(R.string.str_cannot_add_folders)));
		list.performItemClick(null, 0, 0);
		waitForRows(list, "a.mp3", "b.mp3", "c.ogg", "cover.jpg");
		// Select all adds a.mp3, b.mp3 and c.ogg and leaves cover.jpg out, as the saved list
		// shows; the confirming card appears asynchronously.
		shadowOf(picker).clickMenuItem(R.id.add_playlist_item_select_all);
		waitFor(() -> toasts(picker).contains(picker.getString(R.string.str_items_added)), 10);
		// Back moves up one level instead of finishing, as the rows that follow show.
		picker.onBackPressed();
		waitForRows(list, "Music\\", "intro.mp3", "notes.txt");
		// Save finishes the picker with int_CURRENT_PLAYLIST and the playlist under "18", listed
		// in the order the tracks were added.
		shadowOf(picker).clickMenuItem(R.id.add_playlist_item_save);
		assertTrue(picker.isFinishing());
		assertEquals(GlobalVars.int_CURRENT_PLAYLIST.intValue(), shadowOf(picker).getResultCode());
		MusicPlayList saved = (MusicPlayList) shadowOf(picker).getResultIntent().getSerializableExtra("18");
		assertEquals(TRACKS, titles(saved.getPlayList()));
		assertEquals("Rock.xml", saved.getXMLPath());
		// Index 3 is c.ogg, stored with the full C:\Music\ path of the folder it was added from.
		assertEquals(path("c.ogg"), saved.getPlayList().get(3).getPath());

		// A second picker built from the same intent finishes when cancel is chosen too.
		AddPlayListItems cancelled = Robolectric.buildActivity(AddPlayListItems.class, intent).setup().get();
		shadowOf(cancelled).clickMenuItem(R.id.add_playlist_item_cancel);
		assertTrue(cancelled.isFinishing());
	}

	/**
	 * Without extra "18" the picker still collects tracks and returns them under "18" on save.
	 */
	@Test
	public void pickerWithoutPlaylistSelectsAll() throws Exception {
		// Adds a one-byte file named x with no extension; it is listed last in Music, but select
		// all does not take it.
		Files.write(new File(tmp.getRoot(), "served/Music/x").toPath(), new byte[1]);
		AddPlayListItems picker = Robolectric.buildActivity(AddPlayListItems.class, new Intent().putExtra("0", "127.0.0.1")).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.add_playlist_item_listview);
		waitForRows(list, "C:\\");
		list.performItemClick(null, 0, 0);
		waitForRows(list, "Music\\", "intro.mp3", "notes.txt");
		list.performItemClick(null, 0, 0);
		waitForRows(list, "a.mp3", "b.mp3", "c.ogg", "cover.jpg", "x");
		// A one-letter name has its own row.
		assertEquals("x", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.add_playlist_item_txtDirNames)).getText().toString());
		shadowOf(picker).clickMenuItem(R.id.add_playlist_item_select_all);
		waitFor(() -> toasts(picker).contains(picker.getString(R.string.str_items_added)), 10);
		shadowOf(picker).clickMenuItem(R.id.add_playlist_item_save);
		// Only a.mp3, b.mp3 and c.ogg are kept; cover.jpg and x are left out.
		assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.ogg"), titles(((MusicPlayList) shadowOf(picker).getResultIntent().getSerializableExtra("18")).getPlayList()));
	}

	/**
	 * The floating button needs a chosen playlist; with one, it opens the picker on it, and the
	 * result is saved to disk and shown in the track list.
	 */
	@Test
	public void floatingButtonAddsTracksToCurrentPlaylist() throws Exception {
		File mix = playlist("Mix", "a.mp3");
		MediaPlayerActivity player = player("127.0.0.1");
		// Before any playlist has been chosen, the button only shows a dialog.
		player.findViewById(R.id.media_player_floating_action).performClick();
		assertDialog(R.string.str_select_plalylist_first);
		choose(player, "Mix");
		player.findViewById(R.id.media_player_floating_action).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(player).getNextStartedActivityForResult();
		assertEquals(AddPlayListItems.class.getName(), picker.intent.getComponent().getClassName());
		MusicPlayList list = (MusicPlayList) picker.intent.getSerializableExtra("18");
		list.AddToPlaylist(new MusicFile("b.mp3", path("b.mp3"), 1));
		// Pauses the playing a.mp3 before the picker's result arrives.
		player.findViewById(R.id.media_player_play).performClick();
		shadowOf(player).receiveResult(picker.intent, GlobalVars.int_CURRENT_PLAYLIST, new Intent().putExtra("18", list));
		// b.mp3 is written to Mix.xml and appears in the track list after a.mp3.
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), titles(new Persister().read(MusicPlayList.class, mix).getPlayList()));
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), rows(tracks(player)));
		// Nothing was playing, so the list starts again.
		assertPlays(player, "a.mp3");
	}

	/**
	 * Renames one playlist through a long press and deletes another through playList_OnClick,
	 * checking the files on disk and the drawer's rows.
	 */
	@Test
	public void choosesRenamesAndDeletesPlaylists() throws Exception {
		playlist("Mix", "a.mp3", "b.mp3");
		playlist("Other", "c.ogg");
		MediaPlayerActivity player = player("127.0.0.1");
		choose(player, "Other");
		assertPlays(player, "c.ogg");
		ListView drawer = (ListView) player.findViewById(R.id.media_player_drawer_list);
		// position finds the row by its file name instead of assuming an order; the long press
		// opens the rename dialog.
		drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, position(player, "Mix"), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.dialog_custom_content)).setText("Jazz");
		// Renaming moves Mix.xml to Jazz.xml.
		dialog.findViewById(R.id.dialog_custom_confirm).performClick();
		assertFalse(new File(PLAYLISTS, "Mix.xml").exists());
		assertTrue(new File(PLAYLISTS, "Jazz.xml").exists());
		// playList_OnClick reads the row position from the view's tag, so a bare View tagged with
		// Other's position deletes Other.
		View delete = new View(player);
		delete.setTag(position(player, "Other"));
		player.playList_OnClick(delete);
		assertFalse(new File(PLAYLISTS, "Other.xml").exists());
		// Only Jazz is left in the drawer.
		assertEquals(1, drawer.getAdapter().getCount());
		// The playlist left plays from its first track.
		assertPlays(player, "a.mp3");
	}

	/**
	 * Covers pause and resume, skipping with wrap-around, row clicks, automatic advance when a
	 * track ends, and the stop after the last track.
	 */
	@Test
	public void playsPausesSkipsAndMovesOn() throws Exception {
		playlist("Mix", "a.mp3", "b.mp3", "c.ogg");
		MediaPlayerActivity player = player("127.0.0.1");
		choose(player, "Mix");
		assertPlays(player, "a.mp3");
		View play = player.findViewById(R.id.media_player_play);
		play.performClick();
		assertFalse(AudioWife.getInstance().isPlaying());
		play.performClick();
		assertPlays(player, "a.mp3");
		// Previous from the first track wraps to the last, c.ogg; next from the last wraps back to
		// a.mp3.
		player.findViewById(R.id.media_player_previous).performClick();
		assertPlays(player, "c.ogg");
		player.findViewById(R.id.media_player_next).performClick();
		assertPlays(player, "a.mp3");
		player.findViewById(R.id.media_player_next).performClick();
		assertPlays(player, "b.mp3");
		// Clicking row 0 plays that row, whatever is playing now.
		tracks(player).performItemClick(null, 0, 0);
		assertPlays(player, "a.mp3");
		// Advancing the main looper by a track's length lets it complete and the next one start;
		// after c.ogg nothing follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length("a.mp3")));
		assertPlays(player, "b.mp3");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length("b.mp3")));
		assertPlays(player, "c.ogg");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length("c.ogg")));
		assertFalse(AudioWife.getInstance().isPlaying());
		// Stopped, the play button starts the list again.
		play.performClick();
		assertPlays(player, "a.mp3");
	}

	/**
	 * Removes a track with a long press, then filters the list through the search view and plays
	 * from the filtered rows.
	 */
	@Test
	public void removesAndSearchesTracks() throws Exception {
		File mix = playlist("Mix", "a.mp3", "b.mp3", "c.ogg");
		MediaPlayerActivity player = player("127.0.0.1");
		choose(player, "Mix");
		ListView tracks = tracks(player);
		// The long press is consumed, so no item click follows it.
		assertTrue(tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 1, 0));
		// Confirming removes row 1, b.mp3, from the list and from Mix.xml.
		assertDialog(R.string.str_remove_from_playlist).findViewById(R.id.dialog_custom_confirm).performClick();
		assertEquals(Arrays.asList("a.mp3", "c.ogg"), rows(tracks));
		assertEquals(Arrays.asList("a.mp3", "c.ogg"), titles(new Persister().read(MusicPlayList.class, mix).getPlayList()));
		// An empty Menu for onCreateOptionsMenu to fill, so the search item and its SearchView can
		// be reached.
		Menu menu = new PopupMenu(player, tracks).getMenu();
		player.onCreateOptionsMenu(menu);
		player.onOptionsItemSelected(menu.findItem(R.id.media_player_search));
		SearchView search = (SearchView) menu.findItem(R.id.media_player_search).getActionView();
		search.setIconified(false);
		// "C.O" keeps only c.ogg, so the filter matches regardless of case.
		search.setQuery("C.O", false);
		assertEquals(Arrays.asList("c.ogg"), rows(tracks));
		// A click in the filtered list plays the track its row shows.
		tracks.performItemClick(null, 0, 0);
		assertPlays(player, "c.ogg");
		// An empty query brings back every row.
		search.setQuery("", false);
		assertEquals(Arrays.asList("a.mp3", "c.ogg"), rows(tracks));
	}

	/**
	 * The drawer activity opens the player for a result; the playlist it gets back is passed to
	 * the next player it opens.
	 */
	@Test
	public void backHandsPlaylistToComputerTabWhichReopensPlayer() throws Exception {
		playlist("Mix", "a.mp3", "b.mp3");
		DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, new Intent().putExtra("0", "PC - 127.0.0.1")).setup().get();
		Menu menu = new PopupMenu(drawer, drawer.findViewById(R.id.content_frame)).getMenu();
		// onCreatePanelMenu fills the menu so the music-player action can be performed.
		drawer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		menu.performIdentifierAction(R.id.action_start_music_player, 0);
		ShadowActivity.IntentForResult started = shadowOf(drawer).getNextStartedActivityForResult();
		assertEquals("127.0.0.1", started.intent.getStringExtra("0"));
		// The first start carries no playlist.
		assertFalse(started.intent.hasExtra("18"));
		MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, started.intent).setup().get();
		choose(player, "Mix");
		// Back finishes the player with int_CURRENT_PLAYLIST; that result is passed to the drawer
		// by hand.
		player.onBackPressed();
		assertTrue(player.isFinishing());
		assertEquals(GlobalVars.int_CURRENT_PLAYLIST.intValue(), shadowOf(player).getResultCode());
		shadowOf(drawer).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		// The music plays on, so the menu item gives the player its playlist back.
		menu.performIdentifierAction(R.id.action_start_music_player, 0);
		// The second start carries Mix's tracks under "18".
		Intent again = shadowOf(drawer).getNextStartedActivityForResult().intent;
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), titles(((MusicPlayList) again.getSerializableExtra("18")).getPlayList()));
		// A player built from that intent lists the same tracks.
		MediaPlayerActivity reopened = Robolectric.buildActivity(MediaPlayerActivity.class, again).setup().get();
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), rows(tracks(reopened)));
	}

	/**
	 * The player is opened with the stream's URL as the host and a one-track playlist under "3",
	 * and it starts playing without any choice from the drawer.
	 */
	@Test
	public void playsOneTrackFromStreamActionAndGoesOn() throws Exception {
		// What the computer tab's stream action sends: the stream's address and a one-track playlist.
		String port = new ComputerNavigationClass("127.0.0.1").RequestStream("st;" + path("b.mp3"));
		// Built in memory and never written to PLAYLISTS.
		MusicPlayList one = new MusicPlayList();
		one.AddToPlaylist(new MusicFile("b.mp3", path("b.mp3"), 1));
		// player puts the URL in extra "0" and the list in extra "3".
		MediaPlayerActivity player = player("http://127.0.0.1:" + port + "/", one);
		assertTrue(AudioWife.getInstance().isPlaying());
		assertEquals(length("b.mp3"), ((SeekBar) player.findViewById(R.id.media_seekbar)).getMax());
		// The addresses built for the tracks after it are http://127.0.0.1:<port>/ too.
		tracks(player).performItemClick(null, 0, 0);
		assertPlays(player, "b.mp3");
		// Next on a one-track list plays the same track again.
		player.findViewById(R.id.media_player_next).performClick();
		assertPlays(player, "b.mp3");
	}

	/**
	 * Once both tracks have run out, playback stops; next then starts again from a.mp3 instead of
	 * going past the end.
	 */
	@Test
	public void nextAfterListEndedGoesOnFromStart() throws Exception {
		playlist("Mix", "a.mp3", "b.mp3");
		MediaPlayerActivity player = player("127.0.0.1");
		choose(player, "Mix");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length("a.mp3")));
		assertPlays(player, "b.mp3");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length("b.mp3")));
		assertFalse(AudioWife.getInstance().isPlaying());
		player.findViewById(R.id.media_player_next).performClick();
		assertPlays(player, "a.mp3");
	}

	/**
	 * A drawer click whose stream request gets no reply must still return quickly, and the track
	 * starts later.
	 */
	@Test
	public void slowStreamRequestLeavesScreenFree() throws Exception {
		playlist("Mix", "a.mp3");
		MediaPlayerActivity player = player("127.0.0.1");
		ListView drawer = (ListView) player.findViewById(R.id.media_player_drawer_list);
		service.close();
		try (ServerSocket silent = new ServerSocket(8000, 1, InetAddress.getByName("127.0.0.1"))) {
			// The computer takes the stream request and has not answered yet.
			long start = System.currentTimeMillis();
			// The click must return within 10000 ms even though nothing answers.
			drawer.performItemClick(null, position(player, "Mix"), 0);
			assertTrue(System.currentTimeMillis() - start < 10000);
		}
		// After the socket is closed at the end of try, the title must become a.mp3 within the
		// waitFor limit.
		waitFor(() -> ((TextView) player.findViewById(R.id.mainactivity_title)).getText().toString().equals("a.mp3"), 10);
	}

	/**
	 * Only the row now playing keeps the highlight; a row played earlier loses it.
	 */
	@Test
	public void onlyCurrentRowIsHighlighted() throws Exception {
		playlist("Mix", "intro.mp3", "a.mp3", "b.mp3", "c.ogg");
		MediaPlayerActivity player = player("127.0.0.1");
		choose(player, "Mix");
		// Plays row 2, b.mp3; row 0 was played first by choose.
		tracks(player).performItemClick(null, 2, 0);
		assertPlays(player, "b.mp3");
		// getChildAt(0) is the top row view on screen, which must now have a transparent
		// background.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) tracks(player).getChildAt(0).getBackground()).getColor());
	}

	/**
	 * A second player opened with a playlist picks up the completion of the track the first player
	 * started and goes on to the next one.
	 */
	@Test
	public void playerReopenedWithPlaylistMovesOn() throws Exception {
		File mix = playlist("Mix", "a.mp3", "b.mp3");
		// The first player starts Mix and is left running.
		choose(player("127.0.0.1"), "Mix");
		// The second player gets Mix under "18" as read from disk.
		Intent intent = new Intent().putExtra("0", "127.0.0.1").putExtra("18", new Persister().read(MusicPlayList.class, mix));
		MediaPlayerActivity reopened = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
		// Advancing by a.mp3's length ends it; the reopened player then shows b.mp3 playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length("a.mp3")));
		assertPlays(reopened, "b.mp3");
	}

	/**
	 * Builds and sets up a MediaPlayerActivity with the host under "0"; only the first optional
	 * playlist is used, under "3".
	 */
	private MediaPlayerActivity player(String host, MusicPlayList... stream) {
		Intent intent = new Intent().putExtra("0", host);
		if (stream.length > 0)
			intent.putExtra("3", stream[0]);
		return Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
	}

	/**
	 * Writes <name>.xml to PLAYLISTS with each track's C:\ path and returns the file; mkdirs is
	 * needed because tearDown deletes the folders.
	 */
	private static File playlist(String name, String... tracks) throws Exception {
		MusicPlayList list = new MusicPlayList();
		for (String track : tracks)
			list.AddToPlaylist(new MusicFile(track, path(track), 0));
		PLAYLISTS.mkdirs();
		File file = new File(PLAYLISTS, name + ".xml");
		new Persister().write(list, file);
		return file;
	}

	/**
	 * intro.mp3 sits at the root and every other name under Music, so path("a.mp3") is
	 * C:\Music\a.mp3.
	 */
	private static String path(String track) {
		return track.equals("intro.mp3") ? "C:\\intro.mp3" : "C:\\Music\\" + track;
	}

	/**
	 * 60000 ms plus 1000 per index in TRACKS: intro.mp3 60000, a.mp3 61000, b.mp3 62000, c.ogg
	 * 63000; a name outside TRACKS gets index -1, so 59000.
	 */
	private static int length(String track) {
		return 60000 + 1000 * TRACKS.indexOf(track);
	}

	/**
	 * Finds the drawer row whose XML path ends in the separator plus name.xml; the separator keeps
	 * Mix from matching OldMix.xml, and if no row matches the test fails.
	 */
	private static int position(MediaPlayerActivity player, String playlist) {
		ListView drawer = (ListView) player.findViewById(R.id.media_player_drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (((MusicPlayList) drawer.getAdapter().getItem(i)).getXMLPath().endsWith(File.separator + playlist + ".xml"))
				return i;
		throw new AssertionError("no playlist " + playlist);
	}

	/**
	 * Clicks the playlist's drawer row and waits until AudioWife reports playing; which track
	 * plays is not checked here.
	 */
	private static void choose(MediaPlayerActivity player, String playlist) throws Exception {
		((ListView) player.findViewById(R.id.media_player_drawer_list)).performItemClick(null, position(player, playlist), 0);
		waitFor(() -> AudioWife.getInstance().isPlaying(), 10);
	}

	private static ListView tracks(Activity player) {
		return (ListView) player.findViewById(R.id.media_player_listview);
	}

	/**
	 * Waits until the player is playing and the title matches, then requires a seek bar maximum of
	 * length(track), which ties the loaded stream to this track.
	 */
	private static void assertPlays(MediaPlayerActivity player, String track) throws Exception {
		// A track starts once its stream's port has come back.
		waitFor(() -> AudioWife.getInstance().isPlaying() && track.equals(((TextView) player.findViewById(R.id.mainactivity_title)).getText().toString()), 10);
		assertEquals(length(track), ((SeekBar) player.findViewById(R.id.media_seekbar)).getMax());
	}

	/**
	 * Checks that the latest dialog is showing with the given string in dialog_custom_content, and
	 * returns it for further clicks.
	 */
	private static Dialog assertDialog(int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(dialog.getContext().getString(message), ((TextView) dialog.findViewById(R.id.dialog_custom_content)).getText().toString());
		return dialog;
	}

	private static List<String> titles(List<MusicFile> files) {
		List<String> titles = new ArrayList<String>();
		for (MusicFile file : files)
			titles.add(file.getTitle());
		return titles;
	}

	/**
	 * Uses the title for MusicFile items and toString for any other item, such as folder rows; a
	 * list with no adapter gives an empty list.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			rows.add(item instanceof MusicFile ? ((MusicFile) item).getTitle() : item.toString());
		}
		return rows;
	}

	/**
	 * Waits until the rows equal the given names in this order, so an extra or missing row keeps
	 * it waiting.
	 */
	private static void waitForRows(ListView list, String... rows) throws Exception {
		waitFor(() -> rows(list).equals(Arrays.asList(rows)), 10);
	}

	/**
	 * Joins the text of every TextView under card_container, one per line; the tests look for a
	 * notice with contains.
	 */
	private static String toasts(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collectTexts(activity.findViewById(R.id.card_container), texts);
		return texts.toString();
	}

	/**
	 * Walks the view tree depth first, adding a view's text if it is a TextView and descending
	 * only into ViewGroups.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view instanceof TextView)
			texts.append(((TextView) view).getText()).append('\n');
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

}
