/*
 * Plays a remote computer's music through streams, and manages XML playlists kept in a Playlists
 * folder on external storage. A navigation drawer lists the saved playlists, and the main list
 * shows the tracks of the selected one. Each track change runs a PlayMusic task: it releases the
 * shared AudioWife player, asks the navigator for a stream port off the UI thread, and then
 * rebuilds the player on that port. The fields currentPlayList, currentIndex, playing and paused
 * carry the playback state shared by every button, list and completion handler. Results from
 * AddPlayListItems are saved to XML, and then the drawer is reloaded.
 */
package com.TorveNex;

import adapters.MusicAdapter;
import adapters.NoIconAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welneren.pro.GlobalVars;
import com.welneren.pro.R;
import com.welneren.pro.classes.ComputerNavigationClass;
import com.welneren.pro.classes.Objects.MusicFile;
import com.welneren.pro.classes.Objects.MusicPlayList;
import com.welneren.pro.classes.Utils;
import com.melnykov.fab.FloatingActionButton;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import java.io.File;
import java.util.ArrayList;

import nl.changer.audiowife.AudioWife;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * The activity is itself the drawer list's click listener. A tap on a drawer row selects that
 * playlist and starts it from its first track, and a long press opens the rename dialog.
 */
public class MediaPlayerActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private TextView titleView;
    private FloatingActionButton floatingButton;
    private SearchView searchView;
    private SearchManager searchManager;
    private TextView drawerTitleView;
    private ActionBarDrawerToggle drawerToggle;
    private String host;
    private ListView musicListView;

    private TextView timerView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton previousButton;

    /**
     * Holds the playlist shown and played, or null before one is chosen. Almost every handler
     * checks it or reads it.
     */
    private MusicPlayList currentPlayList;
    /**
     * Holds the playlists parsed from the Playlists folder, in the order the drawer shows them.
     * Drawer positions are used directly as indexes into this list.
     */
    private ArrayList<MusicPlayList> playLists;
    private ComputerNavigationClass navigator;

    private Context context;
    /**
     * Holds a playlist created from the "new playlist" dialog, until AddPlayListItems fills it and
     * returns it.
     */
    private MusicPlayList newPlayList;

    /**
     * The play button treats playing and paused as three states: neither is set (start from the
     * first track), paused (resume), and playing (pause).
     */
    private boolean playing = false;
    private boolean autoPlay = false;
    /**
     * Holds the position in currentPlayList's full track list of the track being played. Every
     * handler uses it to build the stream request and the title.
     */
    private Integer currentIndex = 0;
    /**
     * Stays null until onCreateOptionsMenu runs. The drawer callbacks use it to show or hide menu
     * item 1.
     */
    private Menu menu = null;

    /**
     * Saved playlists live here as .xml files. Creating, renaming, deleting and loading all build
     * their paths from this folder.
     */
    private static final String playlistDirectory = Environment.getExternalStorageDirectory() + File.separator + "Droid Sync Manager" + File.separator + "Playlists";
    private boolean paused = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        if (getActionBar() != null) {
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#8d6e63")));
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Utils.ApplyTint(this,"#795548");
        initViews();
        applyTypeface(timerView, drawerTitleView);
        setupListeners();
        bindPlayerViews(timerView, seekBar);
        // autoPlay is set in initViews, either from the intent extra or from the branch that
        // resumes a stream it was handed. So it must be read after initViews.
        if (autoPlay) {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause));
            playing = true;
            AudioWife.getInstance().play();
        }
        drawerList.setOnItemClickListener(this);
        drawerList.setOnItemLongClickListener(this);
        // The playlists are loaded after the drawer listeners are attached, so the drawer is
        // filled and clickable in one pass.
        loadPlayLists();
        // The first track's title is shown, which requires the passed playlist to hold at least
        // one track.
        if (currentPlayList != null) {
            titleView.setText(currentPlayList.getPlayList().get(0).getTitle());
        }
        currentIndex = 0;
    }

    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.media_player_drawer);
        drawerList = (ListView) findViewById(R.id.media_player_drawer_list);
        titleView = (TextView) findViewById(R.id.mainactivity_title);
        context = this;
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_action_drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Item 1 is shown only while the drawer is open, and hidden again when the drawer
                // closes.
                menu.getItem(1).setVisible(false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                menu.getItem(1).setVisible(true);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Both extras must be read before the branches below, because the second branch rewrites
        // host and autoPlay.
        host = getIntent().getStringExtra(GlobalVars.str_DESTINATION_IP);
        autoPlay = getIntent().getBooleanExtra(GlobalVars.str_AUTO_PLAY, false);
        musicListView = (ListView) findViewById(R.id.media_player_listview);
        playButton = (ImageButton) findViewById(R.id.media_player_play);
        nextButton = (ImageButton) findViewById(R.id.media_player_next);
        previousButton = (ImageButton) findViewById(R.id.media_player_previous);
        timerView = (TextView) findViewById(R.id.media_player_timer);
        seekBar = (SeekBar) findViewById(R.id.media_seekbar);
        drawerTitleView = (TextView) findViewById(R.id.media_player_drawer_title);
        floatingButton = (FloatingActionButton) findViewById(R.id.media_player_floating_action);
        // When a playlist is passed under the main key, the player is left running, and only the
        // button icon and the playing flag are brought in line with it.
        if (getIntent().hasExtra(GlobalVars.str_CURRENT_PLAYLIST)) {
            currentPlayList = (MusicPlayList) getIntent().getSerializableExtra(GlobalVars.str_CURRENT_PLAYLIST);
            if (AudioWife.getInstance().isPlaying()) {
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause));
                playing = true;
            }
        } else if (getIntent().hasExtra("3")) {
            AudioWife.getInstance().release();
            currentPlayList = (MusicPlayList) getIntent().getSerializableExtra("3");
            AudioWife.getInstance().init(context, Uri.parse(host)).setSeekBar(seekBar).setPlaytime(timerView);
            // host loses its scheme and port, so the stream addresses are built as for the bare
            // host MainActivity sends.
            host = host.replace("http://", "");
            host = host.substring(0, host.lastIndexOf(":"));
            autoPlay = true;
        }
    }

    private void setupListeners() {
        // Each tap falls into exactly one of three branches, chosen by the playing and paused
        // flags. Taps do nothing while no playlist is selected.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPlayList != null) {
                    // With nothing playing or paused, playback always restarts at the first track,
                    // not at currentIndex.
                    if (!playing && !paused) {
                        AudioWife.getInstance().release();
                        if (currentPlayList != null) {
                            currentIndex = 0;
                            PlayMusic task = new PlayMusic();
                            task.execute("st;" + currentPlayList.getPlayList().get(currentIndex).getPath());
                            task.then = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Uri current = Uri.parse("http://" + host + ":" + task.get() + "/");
                                        // If host carries a port, it is used as the stream URI
                                        // as is, and the requested port is ignored.
                                        Uri url = host.contains(":") ? Uri.parse(host) : current;
                                        AudioWife.getInstance()
                                                .init(context, url)
                                                .setSeekBar(seekBar)
                                                .setPlaytime(timerView)
                                                .play();
                                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause));
                                        playing = true;
                                    } catch (Exception e) {
                                        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            };
                        }
                    } else if (!playing && paused) {
                        paused = false;
                        playing = true;
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause));
                        AudioWife.getInstance().play();
                    } else {
                        AudioWife.getInstance().pause();
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play));
                        playing = false;
                        paused = true;
                    }
                }
            }
        });
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding items needs a target playlist, so with none selected only a notice dialog
                // appears.
                if (currentPlayList == null) {
                    new CustomDialog(context, getString(R.string.app_name), getString(R.string.str_select_plalylist_first), getString(R.string.str_OK)).show();
                } else openAddItems(false);
            }
        });
        AudioWife.getInstance().addOnPlayClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first play click only creates the partial wake lock. Later clicks acquire it
                // if it is not held, and track completion releases it.
                if (Utils.mWakeLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    Utils.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");
                } else if (!Utils.mWakeLock.isHeld()) {
                    Utils.mWakeLock.acquire();
                }
            }
        });
        AudioWife.getInstance().addOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    // The index is advanced first and checked after. For example, with three
                    // tracks and currentIndex 1, it becomes 2 and track 2 streams next. From 2 it
                    // becomes 3, which fails the size check.
                    currentIndex++;
                    // Playback stops after the last track, unlike the next button, which wraps
                    // around to the start.
                    if (currentPlayList != null && currentIndex < currentPlayList.getPlayList().size()) {
                        if (navigator == null) {
                            navigator = new ComputerNavigationClass(host);
                        }
                        PlayMusic task = new PlayMusic();
                        task.execute("st;" + currentPlayList.getPlayList().get(currentIndex).getPath());
                        task.then = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AudioWife.getInstance()
                                            .init(context, Uri.parse("http://" + host + ":" + task.get() + "/"))
                                            .setSeekBar(seekBar)
                                            .setPlaytime(timerView)
                                            .play();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };
                    } else {
                        playing = false;
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play));
                        // Steps back from one past the end, so currentIndex again names the last
                        // track that played.
                        currentIndex--;
                    }
                } catch (Exception e) {
                } finally {
                    // The finally block releases the wake lock on every completion, whether the
                    // next track started, playback stopped, or an exception was swallowed.
                    if (Utils.mWakeLock != null && Utils.mWakeLock.isHeld()) {
                        Utils.mWakeLock.release();
                    }
                }
            }
        });
        musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlayMusic task = new PlayMusic();
                // The tapped item is looked up in the full playlist rather than used by position.
                // So a row picked from a search-filtered list still maps to its true index.
                currentIndex = currentPlayList.getPlayList().indexOf(parent.getItemAtPosition(position));
                task.execute("st;" + currentPlayList.getPlayList().get(currentIndex).getPath());
                task.then = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AudioWife.getInstance()
                                    .init(context, Uri.parse("http://" + host + ":" + task.get() + "/"))
                                    .setSeekBar(seekBar)
                                    .setPlaytime(timerView)
                                    .play();
                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play));
                            playing = true;
                        } catch (Exception e) {
                            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                };
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPlayList != null) {
                    PlayMusic task = new PlayMusic();
                    // Advances with wrap-around before the request is built. For example, with
                    // three tracks, index 2 goes to 0.
                    advanceIndex();
                    task.execute("st;" + currentPlayList.getPlayList().get(currentIndex).getPath());
                    task.then = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AudioWife.getInstance()
                                        .init(context, Uri.parse("http://" + host + ":" + task.get() + "/"))
                                        .setSeekBar(seekBar)
                                        .setPlaytime(timerView)
                                        .play();
                                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play));
                                playing = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                }
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPlayList != null) {
                    // Moves back with wrap-around. From index 0 with three tracks, it goes to 2.
                    previousIndex();
                    playCurrentTrack();
                }
            }
        });
        musicListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new CustomDialog(context, "", getString(R.string.str_remove_from_playlist), getString(R.string.str_yes), getString(R.string.str_no))
                        .setClickListener(new CustomDialog.ClickListener() {
                            @Override
                            public void onConfirmClick() {
                                // The track is removed by its row position, then the XML file is
                                // rewritten and the list rebuilt.
                                currentPlayList.getPlayList().remove(position);
                                savePlayList();
                                refreshTrackList();
                                // Only a removal at the current index moves currentIndex back by
                                // one. Removing an earlier row leaves it unchanged.
                                if (currentIndex == position) {
                                    currentIndex--;
                                }
                            }

                            @Override
                            public void onCancelClick() {
                            }
                        }).show();
                // The long press is consumed, so no item click plays the track too.
                return true;
            }
        });
    }

    /**
     * Streams the track at currentIndex, and sets the pause icon and the playing flag once the
     * player starts. Failures are shown in an alert dialog.
     */
    private void playCurrentTrack() {
        PlayMusic task = new PlayMusic();
        task.execute("st;" + currentPlayList.getPlayList().get(currentIndex).getPath());
        task.then = new Runnable() {
            @Override
            public void run() {
                try {
                    AudioWife.getInstance()
                            .init(context, Uri.parse("http://" + host + ":" + task.get() + "/"))
                            .setSeekBar(seekBar)
                            .setPlaytime(timerView)
                            .play();
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause));
                    playing = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(context).setMessage(e.toString()).show();
                }
            }
        };
    }

    /**
     * Opens AddPlayListItems for either the selected playlist or the newly created one. Its result
     * returns through onActivityResult with the int_ADD_PLAYLIST_ITEMS request code.
     */
    private void openAddItems(boolean newList) {
        Intent playListItemsActivity = new Intent(context, AddPlayListItems.class);
        playListItemsActivity.putExtra(GlobalVars.str_DESTINATION_IP, host);
        if (!newList) {
            playListItemsActivity.putExtra(GlobalVars.str_CURRENT_PLAYLIST, currentPlayList);
        } else {
            playListItemsActivity.putExtra(GlobalVars.str_CURRENT_PLAYLIST, newPlayList);
        }
        startActivityForResult(playListItemsActivity, GlobalVars.int_ADD_PLAYLIST_ITEMS);
    }

    /**
     * Wraps past the last track back to the first. For example, with size 4, index 3 becomes 0 and
     * any other index goes up by one.
     */
    private void advanceIndex() {
        if (currentIndex == currentPlayList.getPlayList().size() - 1) {
            currentIndex = 0;
        } else {
            currentIndex++;
        }
    }

    /**
     * Wraps from the first track to the last. For example, with size 4, index 0 becomes 3.
     */
    private void previousIndex() {
        if (currentIndex == 0) {
            currentIndex = currentPlayList.getPlayList().size() - 1;
        } else {
            currentIndex--;
        }
    }

    private void applyTypeface(TextView timerView, TextView drawerTitleView) {
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Medium.ttf");
        timerView.setTypeface(typeface);
        titleView.setTypeface(typeface);
        drawerTitleView.setTypeface(typeface);
    }

    private void bindPlayerViews(TextView timerView, SeekBar seekBar) {
        // The controls are attached to a player that is already running, so the timer and seek bar
        // follow a track started elsewhere.
        if (AudioWife.getInstance().isPlaying()) {
            AudioWife.getInstance().setPlaytime(timerView).setSeekBar(seekBar);
        }
        if (currentPlayList != null) {
            MusicAdapter adapter = new MusicAdapter(context, currentPlayList.getPlayList());
            AlphaInAnimationAdapter animatedAdapter = new AlphaInAnimationAdapter(adapter);
            animatedAdapter.setAbsListView(musicListView);
            musicListView.setAdapter(animatedAdapter);
        } else {
            // With no playlist to show, the drawer opens so the user can pick one.
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (currentPlayList == null) {
                finish();
                return;
            }/** hand the current playlist back to the caller */
            // A non-empty playlist is handed back to the caller as the result before the activity
            // finishes.
            if (currentPlayList.getPlayList().size() > 0) {
                setResult(GlobalVars.int_CURRENT_PLAYLIST, new Intent().putExtra(GlobalVars.str_CURRENT_PLAYLIST, currentPlayList));
                finish();
            }
            if (currentPlayList.getPlayList().size() <= 1) {
                finish();
            } else {
                CustomDialog dialog = new CustomDialog(context
                        , getString(R.string.app_name)
                        , getString(R.string.str_save_playlist)
                        , getString(R.string.str_yes)
                        , getString(R.string.str_no));
                dialog.setClickListener(new CustomDialog.ClickListener() {
                            @Override
                            public void onConfirmClick() {

                            }

                            @Override
                            public void onCancelClick() {
                            }
                        }
                );
            }
        } catch (Exception e) {
            new CustomDialog(context, getString(R.string.app_name), e.toString(), getString(R.string.str_OK)).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_player, menu);
        this.menu = menu;
        // This covers a drawer that is already open when the menu is first built, because
        // onDrawerOpened fired before menu existed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.menu.getItem(1).setVisible(true);
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    public void playList_OnClick(View v) {
        // The view's tag is parsed as an integer and used as the index into playLists.
        int index = Integer.valueOf(v.getTag().toString());
        deletePlayList(index);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int RequestCode, int ResultCode, Intent result_data) {
        try {
            if (ResultCode == GlobalVars.int_CURRENT_PLAYLIST) {// save, then play if nothing is playing
                // The returned playlist replaces the current one and is written to its XML path.
                // Then the drawer and track list are rebuilt from disk and memory.
                currentPlayList = (MusicPlayList) result_data.getSerializableExtra(GlobalVars.str_CURRENT_PLAYLIST);
                savePlayList();
                loadPlayLists();
                refreshTrackList();
                if (!AudioWife.getInstance().isPlaying()) {
                    if (navigator == null) {
                        // Any trailing :port is stripped from host before the navigator is built.
                        // For example, host:port becomes host.
                        if (host.contains(":")) {
                            navigator = new ComputerNavigationClass(host.substring(0, host.lastIndexOf(":")));
                        }else {
                            navigator =new ComputerNavigationClass(host);
                        }
                    }
                    resumePlayback();
                }
            }
        } catch (Exception e) {
            new AlertDialog.Builder(context).setMessage(e.toString()).show();
        }
    }

    /**
     * Streams the track at currentIndex without changing the button icon itself. Errors are
     * ignored, so a failed request leaves playback stopped.
     */
    private void resumePlayback() {
        PlayMusic task = new PlayMusic();
        task.execute("st;" + currentPlayList.getPlayList().get(currentIndex).getPath());
        task.then = new Runnable() {
            @Override
            public void run() {
                try {
                    AudioWife.getInstance()
                            .init(context, Uri.parse("http://" + host + ":" + task.get() + "/"))
                            .setSeekBar(seekBar)
                            .setPlaytime(timerView)
                            .play();
                    playing = true;
                } catch (Exception e) {
                }
            }
        };
    }

    private void savePlayList() {
        try {
            Serializer serializer = new Persister();
            // The playlist is written to the XML path it carries. Write errors are swallowed
            // without notice.
            File file = new File(currentPlayList.getXMLPath());
            serializer.write(currentPlayList, file);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.media_player_add_playlist) {
            showCreateDialog();
            handled = true;
        } else {
            // The search item wires up its SearchView here. Both submitted and partly typed
            // queries filter the track list as the user types.
            if (id == R.id.media_player_search) {
                searchView = (SearchView) item.getActionView();
                searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
                searchView.setQueryHint(Html.fromHtml(
                        "<font color = #fafafa><i>"
                                + getResources().getText(R.string.str_search)
                                + "</i></font>"));
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                filterTracks(query);
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                filterTracks(newText);
                                return true;
                            }
                        });
                    }
                });
                searchView.setIconifiedByDefault(true);
            } else if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
            // The search item, like any item the toggle does not handle, also reaches the
            // superclass handler.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void filterTracks(String query) {
        if (currentPlayList != null) {
            // Titles are matched case-insensitively as substrings. For example, "rock" matches
            // "Rock Anthem". An empty query restores the full list.
            if (query.length() > 0) {
                MusicPlayList playListResult = new MusicPlayList();
                for (MusicFile file : currentPlayList.getPlayList()) {
                    if (file.getTitle().toLowerCase().contains(query.toLowerCase())) {
                        playListResult.AddToPlaylist(file);
                    }
                }
                showTrackList(playListResult);
            } else {
                refreshTrackList();
            }
        }
    }

    private void showCreateDialog() {
        CreateNewDialog dialog = new CreateNewDialog(this);
        dialog.setTitle(getString(R.string.str_create_new_playlist));
        dialog.setClickListener(new CreateNewDialog.ClickListener() {
            @Override
            public void onConfirmClick(String Title) {
                // The playlist folder is created on first use, so the file can be made inside it.
                File directory = new File(playlistDirectory);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                // .xml is appended only when missing, so "Mix" and "Mix.xml" both name Mix.xml.
                String fileName = (!Title.endsWith(".xml")) ? Title + ".xml" : Title;
                File newItem = new File(playlistDirectory + File.separator + fileName);
                // When a file with that name already exists, the dialog closes without any change.
                if (!newItem.exists()) {
                    try {
                        if (newItem.createNewFile()) {
                            newPlayList = new MusicPlayList(newItem.getPath());
                            loadPlayLists();
                            drawerLayout.closeDrawer(GravityCompat.START);
                            // The new playlist opens straight away in the item picker, with
                            // newList true, so its tracks are chosen before it is saved.
                            openAddItems(true);
                        } else {
                            Toast.makeText(context, getString(R.string.str_failed_to_create_file), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onCancelClick() {
            }
        });
        dialog.show();
    }

    private void loadPlayLists() {
        try {
            File directory = new File(playlistDirectory);
            // Without the folder, playLists keeps its previous value and the drawer is not
            // refilled.
            if (directory.exists()) {
                playLists = new ArrayList<>();
                Serializer serializer = new Persister();
                for (File item : directory.listFiles()) {
                    if (item.getName().endsWith(".xml")) {
                        try {
                            MusicPlayList imported = serializer.read(MusicPlayList.class, item);
                            imported.setXMLPath(item.getPath());
                            playLists.add(imported);
                        } catch (Exception e) {
                            // A file that fails to parse is still listed, as an empty playlist
                            // bound to its path, so it can be renamed or deleted.
                            playLists.add(new MusicPlayList(item.getPath()));
                        }
                    }
                }
                // The drawer is refilled only after the whole folder has been read.
                populateDrawerList();
            }
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void populateDrawerList() {
        NoIconAdapter adapter = new NoIconAdapter(context, playLists);
        AlphaInAnimationAdapter animatedAdapter = new AlphaInAnimationAdapter(adapter);
        animatedAdapter.setAbsListView(drawerList);
        drawerList.setAdapter(animatedAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Selecting a playlist resets currentIndex to 0 before refreshing, so playback starts
            // at its first track.
            currentIndex = 0;
            currentPlayList = playLists.get(position);
            refreshTrackList();
            drawerLayout.closeDrawer(GravityCompat.START);
            playCurrentTrack();
        } catch (Exception e) {
            new AlertDialog.Builder(context).setMessage(e.toString()).show();
        }
    }

    /**
     * Shows every track of currentPlayList, and clears any search filter applied by showTrackList.
     */
    private void refreshTrackList() {
        MusicAdapter adapter = new MusicAdapter(context, currentPlayList.getPlayList());
        AlphaInAnimationAdapter animatedAdapter = new AlphaInAnimationAdapter(adapter);
        animatedAdapter.setAbsListView(musicListView);
        musicListView.setAdapter(animatedAdapter);
    }

    /**
     * Shows the given playlist's tracks while currentPlayList stays unchanged, so taps still
     * resolve against the full list.
     */
    private void showTrackList(final MusicPlayList playList) {
        MusicAdapter adapter = new MusicAdapter(context, playList.getPlayList());
        AlphaInAnimationAdapter animatedAdapter = new AlphaInAnimationAdapter(adapter);
        animatedAdapter.setAbsListView(musicListView);
        musicListView.setAdapter(animatedAdapter);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        CreateNewDialog dialog = new CreateNewDialog(this);
        dialog.setTitle(getString(R.string.str_edit_playlist_title));
        dialog.setClickListener(new CreateNewDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(String Title) {
                        // The long-pressed drawer position selects which playlist file is renamed.
                        File renaming = new File(playLists.get(position).getXMLPath());
                        String newTitle = (Title.endsWith(".xml")) ? Title : Title + ".xml";
                        // The new path is built by replacing the file name inside the old path,
                        // keeping the folder. For example, Playlists/Old.xml becomes
                        // Playlists/New.xml.
                        renaming.renameTo(new File(renaming.getPath().replace(renaming.getName(), newTitle)));
                        loadPlayLists();
                        populateDrawerList();
                    }

                    @Override
                    public void onCancelClick() {
                    }
                }).show();
        return true;
    }

    private void deletePlayList(int index) {
        try {
            // Deletes the XML file of the playlist at this drawer position. On success, playLists
            // is reloaded from disk.
            File deleting = new File(playLists.get(index).getXMLPath());
            if (deleting.delete()) {
                loadPlayLists();
            } else {
                Toast.makeText(context,
                        getString(R.string.str_failed_to_delete_file),
                        Toast.LENGTH_LONG).show();
            }
            // The player is always released, even when the delete failed.
            AudioWife.getInstance().release();
            // When playlists remain, the first one becomes current and its first track starts
            // streaming.
            if (playLists.size() > 0) {
                currentPlayList = playLists.get(0);
                currentIndex = 0;
                refreshTrackList();
                resumePlayback();
            } else {
                // With no playlists left, the track list, seek bar, timer, title and play icon are
                // all reset, and currentPlayList becomes null.
                musicListView.setAdapter(null);
                seekBar.setProgress(0);
                timerView.setText("00:00:00");
                titleView.setText(getString(R.string.app_name));
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play));
                currentPlayList = null;
            }
        } catch (Exception e) {
            new CustomDialog(context, getString(R.string.app_name), e.getLocalizedMessage(), getString(R.string.str_OK)).show();
        }
    }


    /**
     * Each run releases the shared AudioWife player in onPreExecute, then asks the navigator for a
     * stream of the given path off the UI thread. The returned string is used by callers as the
     * port, through get() in their then, which onPostExecute runs first, so the UI thread never
     * waits for the request.
     */
    public class PlayMusic extends AsyncTask<String, Integer, String> {
        /**
         * Holds the callback run on the UI thread after the request finishes. Callers assign it
         * right after execute(), before onPostExecute can run on that same thread.
         */
        Runnable then;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, so the old stream stops before a new one
            // is asked for.
            AudioWife.getInstance().release();
        }

        @Override
        protected String doInBackground(String... params) {
            if (navigator == null) {
                navigator = new ComputerNavigationClass(host);
            }
            // Only the first parameter is sent. The navigator's returned string becomes the result
            // that callers read through get().
            return navigator.RequestStream(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            // The callback runs first, so the player is rebuilt before the title and row highlight
            // change.
            if (then != null) {
                then.run();
            }
            // Because this runs after then, the pause icon set here is the one left showing, even
            // where then had set the play icon.
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause));
            titleView.setText(currentPlayList.getPlayList().get(currentIndex).getTitle());
            try {
                for (int i = 0; i < musicListView.getChildCount(); i++) {
                    musicListView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }
                // All visible rows are cleared, and then the row at child index currentIndex is
                // tinted. Any exception here, such as no row at that index, is ignored.
                LinearLayout currentRow = (LinearLayout) musicListView.getChildAt(currentIndex);
                currentRow.setBackgroundColor(Color.parseColor("#efebe9"));
            } catch (Exception e) {
            }
        }
    }

}
