// Replaces the unserved AudioWife library (nl.changer.audiowife): one shared MediaPlayer with an
// optional SeekBar and HH:MM:SS play-time view, kept up to date by a Handler timer.
package nl.changer.audiowife;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class AudioWife {

    private static final int UPDATE_INTERVAL = 1000;

    private static AudioWife instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // Kept across release() and init(), because the callers register them only once.
    private final ArrayList<MediaPlayer.OnCompletionListener> completionListeners = new ArrayList<MediaPlayer.OnCompletionListener>();
    private final ArrayList<View.OnClickListener> playClickListeners = new ArrayList<View.OnClickListener>();

    private MediaPlayer player;
    private boolean prepared;
    private SeekBar seekBar;
    private TextView playtime;

    /** Runs on the main thread; it reschedules itself only while the player plays. */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            synchronized (AudioWife.this) {
                updateViews();
                if (isPlaying()) {
                    handler.postDelayed(this, UPDATE_INTERVAL);
                }
            }
        }
    };

    public static synchronized AudioWife getInstance() {
        if (instance == null) {
            instance = new AudioWife();
        }
        return instance;
    }

    /**
     * Releases any previous player and prepares a new one on uri. A failed prepare is logged, and
     * the player then stays silent.
     */
    public synchronized AudioWife init(Context context, Uri uri) {
        release();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.post(updater);
                ArrayList<MediaPlayer.OnCompletionListener> listeners;
                synchronized (AudioWife.this) {
                    listeners = new ArrayList<MediaPlayer.OnCompletionListener>(completionListeners);
                }
                for (MediaPlayer.OnCompletionListener listener : listeners) {
                    listener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                synchronized (AudioWife.this) {
                    if (mp == player) {
                        prepared = false;
                    }
                }
                // false: MediaPlayer goes on to call the completion listener.
                return false;
            }
        });
        try {
            player.setDataSource(context, uri);
            player.prepare();
            prepared = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateViews();
        return this;
    }

    public synchronized AudioWife setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    synchronized (AudioWife.this) {
                        if (prepared) {
                            player.seekTo(progress);
                            updateViews();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        updateViews();
        return this;
    }

    public synchronized AudioWife setPlaytime(TextView playtime) {
        this.playtime = playtime;
        updateViews();
        return this;
    }

    /**
     * Starts or resumes playback and then calls the play-click listeners with a null view.
     */
    public AudioWife play() {
        ArrayList<View.OnClickListener> listeners;
        synchronized (this) {
            if (!prepared) {
                return this;
            }
            player.start();
            handler.removeCallbacks(updater);
            handler.post(updater);
            listeners = new ArrayList<View.OnClickListener>(playClickListeners);
        }
        for (View.OnClickListener listener : listeners) {
            listener.onClick(null);
        }
        return this;
    }

    /** Safe before init and from any thread. */
    public synchronized AudioWife pause() {
        if (isPlaying()) {
            player.pause();
        }
        handler.removeCallbacks(updater);
        handler.post(updater);
        return this;
    }

    /** Safe before init and from any thread. The listeners and views are kept. */
    public synchronized void release() {
        handler.removeCallbacks(updater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    public synchronized boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public synchronized AudioWife addOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListeners.add(listener);
        return this;
    }

    public synchronized AudioWife addOnPlayClickListener(View.OnClickListener listener) {
        playClickListeners.add(listener);
        return this;
    }

    /** Touches views, so it runs on the main thread only. */
    private void updateViews() {
        if (!prepared) {
            return;
        }
        int position = player.getCurrentPosition();
        if (seekBar != null) {
            seekBar.setMax(Math.max(0, player.getDuration()));
            seekBar.setProgress(position);
        }
        if (playtime != null) {
            int seconds = position / 1000;
            playtime.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        }
    }
}
