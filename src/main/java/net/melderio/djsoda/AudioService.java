package net.melderio.djsoda;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that the screen hands it through one MediaPlayer, and reports what it does
 * through local broadcasts. Everything here runs on the main thread; the playlist manager's
 * callbacks are posted there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum State {Stopped, Preparing, Playing, Paused}

    /**
     * A failing track is tried again this many times, one second apart, before the service stops.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MILLIS = 1000L;

    /**
     * The running instance, which the playlist manager's callbacks reach on the main thread.
     */
    private static AudioService instance;

    /**
     * Failed attempts since the screen last set it to 0, which it does on each user action.
     */
    public int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    /**
     * The track in the player; null while stopped.
     */
    private AudioItem item;
    private int playerType;
    private boolean autoResume;
    /**
     * A play request waiting for the playlist of this id to be loaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // A pause or stop during the wait cancels the retry.
            if (state == State.Preparing) {
                playCurrent();
            }
        }
    };

    /**
     * Called by the playlist manager on its worker thread. The running service takes the
     * playlist on the main thread when it waits for it to play a track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * Called by the playlist manager with the playlist it has expanded, as onPlaylistLoaded is.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The bind action START, and any other, does nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            pendingPlaylistId = null;
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            pendingPlaylistId = null;
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.MoveReason.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at TRACK_INDEX, or the current one without it, and resumes it when it is
     * the paused track. A request naming another playlist sends its load intent and waits.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra("net.melderio.djsoda.extra.TRACK_INDEX", -1);
        playerType = intent.getIntExtra("net.melderio.djsoda.extra.PLAYER_TYPE", 0);
        String playlistId = intent.getStringExtra("net.melderio.djsoda.extra.PLAYLIST_ID");
        PendingIntent loadIntent =
                intent.getParcelableExtra("net.melderio.djsoda.extra.PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex())
                    ? playlist.getCurrentIndex() : 0;
        }
        if (state == State.Paused && AudioItem.same(playlist.getItem(index), item)) {
            resume();
        } else {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    private void takePlaylist(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)
                && loaded.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            loaded.setCurrentIndex(pendingTrackIndex);
            playCurrent();
        }
    }

    /**
     * Starts the playlist's current track from the beginning.
     */
    private void playCurrent() {
        releasePlayer();
        item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent("net.melderio.djsoda.broadcast.TRACK_CHANGED"));
        setState(State.Preparing);
        Intent text = new Intent("net.melderio.djsoda.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("net.melderio.djsoda.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
        try {
            if (item.isAsset()) {
                // The same path as the screen's asset lookup: under the playlist's folder.
                String path = playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(fd);
                } else {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                }
                fd.close();
            } else {
                // A track the cache holds plays from its file, any other from its URI.
                String path = getCachedPath(item.uri);
                streaming = path == null && item.isWebUrl();
                player.setDataSource(path != null ? path : item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause while preparing leaves the prepared track paused.
        if (state == State.Preparing) {
            startPlayer();
        }
    }

    private void startPlayer() {
        autoResume = false;
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
        }
        if (state == State.Playing || state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            startPlayer();
        } else if (player == null) {
            // Paused while waiting to retry.
            playCurrent();
        } else {
            setState(State.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        item = null;
        autoResume = false;
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(retry);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Reports the failed track with ERROR, then tries it again while retryCount is under
     * MAX_RETRIES, or stops.
     */
    private void fail() {
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            releasePlayer();
            setState(State.Preparing);
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
        } else {
            stop();
        }
        Intent error = new Intent("net.melderio.djsoda.broadcast.ERROR");
        error.putExtra("net.melderio.djsoda.extra.ERROR_MESSAGE", message);
        broadcast(error);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The repeat mode decides: ONE_TRACK stays, ALL_TRACKS wraps, OFF stops after the last.
        if (playlist != null && playlist.next(Playlist.MoveReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == State.Playing) {
                    pause();
                    autoResume = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                autoResume = false;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (autoResume && state == State.Paused) {
                    resume();
                }
                break;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent("net.melderio.djsoda.broadcast.STATE_CHANGED");
        intent.putExtra("net.melderio.djsoda.extra.STATE", state.name());
        intent.putExtra("net.melderio.djsoda.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * Whether playback resumes by itself when a transient loss of audio focus ends. The service
     * sets it when such a loss pauses playback; the screen clears it on each user action, so a
     * track the user has acted on since stays as the user left it.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return "net.melderio.djsoda.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "net.melderio.djsoda.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "net.melderio.djsoda.audio.action.STOP";
    }

    public String getNextAction() {
        return "net.melderio.djsoda.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "net.melderio.djsoda.audio.action.PREVIOUS";
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean hasTrack() {
        return item != null;
    }

    /**
     * The cached file of a track in the app's audio cache, or null when it holds none.
     */
    private static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.isItemCached(uri)) {
            return null;
        }
        String path = cache.getItemPath(uri);
        return new File(path).exists() ? path : null;
    }

    /**
     * Whether the track in the player is a web track played from the network rather than from
     * the cache.
     */
    public boolean isStreaming() {
        return item != null && streaming;
    }

    /**
     * The track's title, or its URI without one, followed by " - " and the artist when known.
     */
    public String getNowPlayingText() {
        if (item == null) {
            return "";
        }
        String text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        if (item.artist != null && item.artist.length() > 0) {
            text += " - " + item.artist;
        }
        return text;
    }

    /**
     * The track in the player, which may differ from the playlist's cursor; null while stopped.
     */
    public AudioItem getCurrentItem() {
        return item;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            Intent intent = new Intent("net.melderio.djsoda.broadcast.POSITION_CHANGED");
            intent.putExtra("net.melderio.djsoda.extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
