/*
 * Tests check which broadcasts the playlist manager sends, in what order, when the screen starts,
 * is refreshed, comes back or is turned off, and when loads, saves, expansions and cancels fail. A
 * receiver registered on LocalBroadcastManager records each broadcast's action suffix and status
 * extra in step, so the two lists can be compared by index. Host delivers the service starts and
 * idles the manager's worker, so broadcasts have arrived by the time host.run returns. Several
 * tests also check that AudioService and the screen share one loaded playlist.
 */
package net.melderio.djsoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are built as PREFIX plus "action." or "broadcast." plus a name.
     */
    private static final String PREFIX = "net.melderio.djsoda.Audio477333.PlaylistManager.";
    private static final String FILENAME = "net.melderio.djsoda.PlaylistManager.extra.FILENAME";

    private Host host;
    /**
     * heard and statuses grow together, so the same index describes the same broadcast.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void listen() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the prefix is kept, for example PLAYLIST_LOADED.
                heard.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
                statuses.add(intent.getStringExtra("net.melderio.djsoda.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    private ActivityController<Audio477333> start() {
        // Work left from earlier steps runs first, and heard is cleared, so only the broadcasts
        // caused by this screen start remain.
        host.run();
        heard.clear();
        ActivityController<Audio477333> controller =
                Robolectric.buildActivity(Audio477333.class).setup();
        // Runs the load, expand or save that the screen started, so their broadcasts are in heard
        // on return.
        host.run();
        return controller;
    }

    private int rows(Audio477333 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getAdapter().getItemCount();
    }

    private File playlistFile() {
        // The file the manager saves to, in the app's private files folder.
        return host.app.getFileStreamPath("Audio477333_playlist.json");
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylist() {
        Audio477333 screen = start().get();
        // With no file yet, the load fails, so the playlist is expanded and then saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(3, rows(screen));
        assertTrue(playlistFile().exists());
    }

    /**
     * The player was asked to play Silence (web) of the screen's playlist before there was a file
     * to load it from, so the expanded playlist is what it plays.
     */
    @Test
    public void aPlayerWaitingForThePlaylistPlaysTheExpandedOne() throws Exception {
        Host.knowShippedTracks();
        // A load intent for the screen's file, wrapped in a PendingIntent so the player can ask
        // for the playlist itself.
        Intent load = Audio477333_PlaylistManager.createLoadIntent(host.app, "Audio477333_playlist.json");
        // The start is only queued here. start() runs it first, before any file exists, so the
        // player has to wait until the screen's expansion produces the playlist.
        host.app.startService(new Intent("net.melderio.djsoda.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("net.melderio.djsoda.extra.TRACK_INDEX", 1)
                .putExtra("net.melderio.djsoda.extra.PLAYLIST_ID", "Audio477333/playlist_908086_591227_477333")
                .putExtra("net.melderio.djsoda.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 0, load, 0)));
        start();
        assertEquals("Silence (web)", host.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void refreshShowsProgressWhileExpanding() {
        Audio477333 screen = start().get();
        Menu menu = new MenuBuilder(screen);
        // A MenuBuilder stands in for the options menu so that the refresh item's action view can
        // be inspected.
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The progress view is shown until host.run lets the expansion finish, and then it is
        // removed.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(3, rows(screen));
    }

    @Test
    public void nextStartLoadsTheFileUnderADayOldAndExpandsAnOlderOne() throws Exception {
        // The first screen writes the file. Destroying it leaves the file for the next start.
        start().pause().stop().destroy();
        ActivityController<Audio477333> second = start();
        // The file was written moments ago, well under a day old, so it is loaded.
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(3, rows(second.get()));
        second.pause().stop().destroy();
        // Runs anything the destroyed screen started, such as a save, before the file is edited.
        host.run();

        JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()),
                StandardCharsets.UTF_8));
        // The timestamp is set to 25 hours ago, more than a day, so the next start treats the file
        // as too old and expands again.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        start();
        // Only the first three broadcasts are compared, since more may follow them.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                heard.subList(0, 3));
    }

    /**
     * Taps a track so that it plays, then leaves the screen.
     */
    private ActivityController<Audio477333> playAndLeave(int track) throws Exception {
        Host.knowShippedTracks();
        ActivityController<Audio477333> controller = start();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(track).performClick();
        host.run();
        // The screen is stopped but not destroyed, so restart() brings back this same activity.
        controller.stop();
        host.run();
        // Clearing here leaves only the broadcasts caused by coming back.
        heard.clear();
        return controller;
    }

    @Test
    public void comingBackAfterThePlayerMovedOnKeepsItsPlace() throws Exception {
        ActivityController<Audio477333> controller = playAndLeave(1);
        AudioService service = host.service(AudioService.class);
        // 150000 ms is the length of Silence (web), so the player moves on to Live, at index 2,
        // while the screen is away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150000));
        host.run();
        assertEquals("Live", service.getCurrentItem().title);
        controller.restart();
        host.run();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertTrue(service.isPlaying());
        // The same object, not a copy: the playlist the screen loads is the one the player keeps
        // using.
        assertSame(Audio477333_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        // The index follows the player to Live, not the track that was tapped.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        controller.get().findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Silence", service.getCurrentItem().title);
    }

    @Test
    public void aReorderedFileLoadedWhilePlayingPointsAtThePlayingTrack() throws Exception {
        ActivityController<Audio477333> controller = playAndLeave(0);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()),
                StandardCharsets.UTF_8));
        JSONArray items = json.getJSONArray("items");
        // Reversing the items puts Live first and moves the playing Silence from index 0 to index
        // 2.
        JSONArray reversed = new JSONArray();
        for (int i = items.length() - 1; i >= 0; i--) {
            reversed.put(items.get(i));
        }
        json.put("items", reversed);
        Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        controller.restart();
        host.run();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        AudioService service = host.service(AudioService.class);
        assertEquals("Live", service.getPlaylist().getItem(0).title);
        // The current index points at the playing track in its new place, 2, not at the 0 it had
        // before.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    /**
     * Replaces Playlist.isExpandable so it returns false. instrumentedPackages lets the shadow
     * apply to the app's own class.
     */
    @Implements(Playlist.class)
    public static class ShadowPlaylistNotExpandable {
        @Implementation
        protected static boolean isExpandable(Context context) {
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowPlaylistNotExpandable.class,
            instrumentedPackages = "net.melderio.djsoda")
    public void withTheSettingOffTheArraysBuildTheListAndTheManagerIsNotAsked() {
        Audio477333 screen = start().get();
        assertEquals(3, rows(screen));
        // No broadcasts and no file: with expansion off, the manager is never started.
        assertTrue(heard.isEmpty());
        assertFalse(playlistFile().exists());
    }

    private void send(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app,
                Audio477333_PlaylistManager.class);
        // The filename travels as an extra, and the error test passes null or an empty one.
        intent.putExtra(FILENAME, filename);
        host.app.startService(intent);
        host.run();
    }

    @Test
    public void errorPathsEndInTheirStatusAndAnErrorBroadcast() {
        // Each of the three commands is set up to fail differently, and each should send its own
        // ERROR status in the same order.
        send("LOAD", null);
        send("SAVE", "");
        Audio477333_PlaylistManager.setCurrentPlaylist(null);
        send("EXPAND", "Audio477333_playlist.json");
        assertEquals(List.of("ERROR", "ERROR", "ERROR"), heard);
        assertEquals(List.of("ERROR_LOADING", "ERROR_SAVING", "ERROR_EXPANDING"), statuses);
        // The last status is also stored and can be read back after the service is done.
        assertEquals(PlaylistStatus.ERROR_EXPANDING,
                Audio477333_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelDuringALoadEndsCancelled() {
        // Running a full screen lifecycle first leaves a saved file for the LOAD to read.
        start().pause().stop().destroy();
        host.run();
        heard.clear();
        statuses.clear();
        Audio477333_PlaylistManager manager = host.service(Audio477333_PlaylistManager.class);
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // With the worker paused, both commands are queued before the load runs. They are given
        // straight to onStartCommand, bypassing Host.
        shadowOf(worker).pause();
        Intent load = new Intent(PREFIX + "action.LOAD");
        load.putExtra(FILENAME, "Audio477333_playlist.json");
        manager.onStartCommand(load, 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        // Idling the main looper delivers the local broadcasts posted from the worker.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR"), heard);
        assertEquals(List.of("CANCELLED_LOADING"), statuses);
    }
}
