package net.melderio.djsoda;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist that the screen hands it. (Playback: issue 3.)
 */
public class AudioService extends Service {

    public enum State {Stopped, Preparing, Playing, Paused}

    public int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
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
        return -1;
    }

    public int getDuration() {
        return -1;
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
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public String getNowPlayingText() {
        return "";
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public void seekTo(int millis) {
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
