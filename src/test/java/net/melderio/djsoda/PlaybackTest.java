/*
 * Tests drive the Audio477333 screen the way a user would: tapping rows, pressing buttons, picking
 * menu items, dragging the seek bar and faking audio focus changes. After each action, Host hands
 * the started intents to AudioService, and the test checks both the service's state and the views.
 * Playback time moves only when play(millis) advances the main looper's clock. That is how track
 * endings, the pause blink and retry delays come due. Each test begins with a new Host and a
 * screen that is fully set up.
 */
package net.melderio.djsoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;

/**
 * The screen's controls drive AudioService. The player knows the three shipped tracks as 1:30
 * (Silence, the asset), 2:30 (Silence (web)) and 3:30 (Live).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String LIVE = "http://localhost:8765/live";
    private Host host;
    private Audio477333 screen;
    private AudioService service;

    @Before
    public void open() throws IOException {
        // Durations must be known before any player is given its data source, so they are
        // registered before the screen is built.
        Host.knowShippedTracks();
        // The Host comes before the activity so that the screen starts with cleared statics and
        // finds the services' binders in place.
        host = new Host();
        screen = Robolectric.buildActivity(Audio477333.class).setup().get();
        // Delivers what the screen started during setup, so AudioService has already been created
        // before it is fetched.
        host.run();
        // Host never destroys AudioService when it stops itself, so this reference stays the live
        // instance until a test replaces the Host.
        service = host.service(AudioService.class);
    }

    private void tap(int track) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView has no child views until it is measured and laid out, so a fixed size is
        // forced first.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The child index is the track index only because the list is not scrolled.
        list.getChildAt(track).performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private void play(long millis) {
        // idleFor runs the callbacks that come due within this span, such as a track's completion.
        // Host then delivers any service starts those callbacks made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String playing() {
        // The check fails for a paused or stopped service, so a stale title left after stopping is
        // not taken as playback.
        assertTrue(service.isPlaying());
        return service.getCurrentItem().title;
    }

    @Test
    public void tappingATrackPlaysIt() {
        tap(1);
        assertEquals("Silence (web)", playing());
        assertEquals("Silence (web)", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.play));
        // The 150000 ms duration of Silence (web) shows as 2:30.
        assertEquals("2:30", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        tap(0);
        // Five seconds of playback give a position that must survive the pause.
        play(5000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        play(500);
        // Half a second after pausing, the elapsed time is hidden because it blinks while paused.
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        click(R.id.play);
        assertEquals("Silence", playing());
        // At least, not exactly, 5000, because time may pass after resuming.
        assertTrue(service.getCurrentPosition() >= 5000);
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        tap(0);
        click(R.id.next);
        assertEquals("Silence (web)", playing());
        click(R.id.prev);
        assertEquals("Silence", playing());
    }

    @Test
    public void draggingTheSeekBarMovesThePosition() {
        tap(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 75000 lies
        // inside the 90000 ms track.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 75000, true);
        host.run();
        assertEquals(75000, service.getCurrentPosition());
    }

    @Test
    public void stopInTheMenuStopsAndClearsTheTitle() {
        tap(0);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void repeatOnePlaysTheTrackAgain() {
        menu(R.id.repeat_mode_single);
        tap(0);
        // 91000 ms is one second past the end of the 90000 ms track. With repeat one, the same
        // track starts again, so its position is back under five seconds.
        play(91000);
        assertEquals("Silence", playing());
        assertTrue(service.getCurrentPosition() < 5000);
    }

    @Test
    public void repeatAllWrapsToTheFirst() {
        menu(R.id.repeat_mode_all);
        tap(2);
        // Live is the last track and lasts 210000 ms. When it ends, repeat all goes back to index
        // 0.
        play(210000);
        assertEquals("Silence", playing());
    }

    @Test
    public void repeatOffStopsAfterTheLast() {
        tap(1);
        // Silence (web) ends after 150000 ms and Live follows. Another 210000 ms ends Live, and
        // with repeat off nothing follows it.
        play(150000);
        assertEquals("Live", playing());
        play(210000);
        assertTrue(service.isStopped());
    }

    @Test
    public void nextFollowsTheShuffleOrder() {
        menu(R.id.shuffle_mode_on);
        // The drawn order is fixed to one that differs from the list's own.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        // With the order 0, 2, 1, next from track 0 goes to Live, and the next after that goes to
        // Silence (web).
        tap(0);
        click(R.id.next);
        assertEquals("Live", playing());
        click(R.id.next);
        assertEquals("Silence (web)", playing());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        tap(1);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // The shared text is the title followed by the track's address.
        assertEquals("Listening to Silence (web) http://localhost:8765/silence.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayIntentForAnotherPlaylistLoadsItAndPlays() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service starts anew, without the playlist that the screen saved.
        host = new Host();
        // The new Host creates a new AudioService instance. The old one is left behind.
        service = host.service(AudioService.class);
        // The screen's "cache and play" item (group 11) for Silence (web) hands the cache service a play
        // intent, which the cache service sends once the download is done.
        RoboMenuItem cache = new RoboMenuItem(1);
        // Item id 1 picks track 1, Silence (web).
        cache.setGroupId(11);
        screen.onContextItemSelected(cache);
        // peek reads the download intent without removing it from the started-services queue.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        PendingIntent autoplay =
                download.getParcelableExtra("net.melderio.djsoda.extra.AUTOPLAY_INTENT");
        // Sending the autoplay intent by hand stands in for the end of the download. host.run then
        // delivers the play intent to AudioService.
        autoplay.send();
        host.run();
        assertEquals("Silence (web)", playing());
        // The service now holds the playlist named in the play intent.
        assertEquals("Audio477333/playlist_908086_591227_477333", service.getPlaylist().id);
    }

    @Test
    public void aFailingTrackIsReportedAndTriedAgainThenStops() {
        // Every player that is given Live's source throws when its data source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("gone"));
        // A one-element array lets the lambda count the players created.
        int[] players = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        tap(2);
        assertEquals("Unable to play Live", text(R.id.track_title));
        // Three retries, one second apart.
        play(3000);
        assertTrue(service.isStopped());
        // Four players: the first attempt and its three retries.
        assertEquals(4, players[0]);
        assertEquals("Unable to play Live", text(R.id.track_title));
    }

    @Test
    public void aTransientFocusLossPausesUntilItEnds() {
        tap(0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)
                screen.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // No host.run follows, so the pause and the resume must happen inside the listener call
        // itself.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Silence", playing());
    }
}
