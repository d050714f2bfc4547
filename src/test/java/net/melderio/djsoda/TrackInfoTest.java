/*
 * Robolectric tests of the track-info dialog that a track's context-menu item opens, for a bundled
 * asset, a web file and a live stream. Every AsyncTask the screen starts is routed to one
 * single-thread worker and counted, so settle() can wait for the lookup and then run the main
 * looper to show its answer. The live cases point the LIVE track at a local server: a
 * StreamServer, a closed port, or a status server whose reply a latch can hold back. Each test
 * reads the text views of the latest dialog.
 */
package net.melderio.djsoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info as the user asks for it from a track's long-press menu. The lookups run on a worker
 * of the test's own, so that a test can wait for them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Positions in the screen's playlist, used both as the track passed to setUri and as the
     * context-menu item id.
     */
    private static final int ASSET = 0;
    private static final int WEB = 1;
    private static final int LIVE = 2;

    /**
     * Tasks run one at a time in submission order, which is what lets settle() wait on an empty
     * task.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Reset to zero after setup, so a test's count holds only the lookups its own menu requests
     * started.
     */
    private final AtomicInteger lookups = new AtomicInteger();
    private Audio477333 activity;

    @Before
    public void openScreen() {
        // Every AsyncTask execution is counted, then handed to the worker rather than run inline.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            lookups.incrementAndGet();
            worker.execute(task);
        });
        Host host = new Host();
        activity = Robolectric.buildActivity(Audio477333.class).setup().get();
        host.run();
        // The screen's own cache sync has run on the worker too.
        lookups.set(0);
    }

    @After
    public void stopWorker() {
        // Interrupts any lookup still blocked on a test server, so it cannot outlive the test.
        worker.shutdownNow();
    }

    private void setUri(int track, String uri) {
        // The playlist is reached by reflection so a track's uri can point at a local port before
        // it is asked about.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.getItem(track).uri = uri;
    }

    private void askTrackInfo(int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        // The item id carries the track index, and group 6 is the group these tests use to ask for
        // track info.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /**
     * Lets the lookup finish, then the screen's answer to it.
     */
    private void settle() throws Exception {
        // On a single thread the empty task completes only after every lookup queued before it; a
        // hung lookup fails the test after 20 s.
        worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Runs the main-thread work the finished lookup posted, which includes showing the result
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reading from a dismissed dialog would pass on stale text, so the dialog must be showing.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void liveStreamShowsSongOnlineListenersAndBitrate() throws Exception {
        // Port 0 takes any free port. The status body becomes "1,1,1,32,1,128,Song, with comma",
        // so the title's own comma shows the title is read whole after the sixth field.
        StreamServer server = new StreamServer(0, new File("src/main/assets/Audio477333"),
                "Song, with comma");
        HttpURLConnection listener = null;
        try {
            String live = "http://localhost:" + server.getPort() + "/live";
            listener = (HttpURLConnection) new URL(live).openConnection();
            InputStream in = listener.getInputStream();
            // Reading one byte makes sure the server has counted this listener before the lookup
            // asks for its figures.
            assertTrue(in.read() != -1);
            setUri(LIVE, live);
            askTrackInfo(LIVE);
            settle();
            assertEquals("Live\n\nSong, with comma", shown(R.id.title_text));
            assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: "
                    + StreamServer.MAX_LISTENERS + "\nBitrate: 128 kbps", shown(R.id.shoutcast_text));
        } finally {
            if (listener != null) {
                listener.disconnect();
            }
            server.stop();
        }
    }

    @Test
    public void serverDownShowsTitleAloneAndIsNotAskedAgain() throws Exception {
        int port;
        // The port is bound and released at once, so nothing listens there and the lookup's
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        setUri(LIVE, "http://localhost:" + port + "/live");
        askTrackInfo(LIVE);
        settle();
        assertEquals("Live", shown(R.id.title_text));
        assertEquals("", shown(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        askTrackInfo(LIVE);
        settle();
        // Still 1 after the second request, so the failed answer was kept and no new task started.
        assertEquals(1, lookups.get());
        assertEquals("Live", shown(R.id.title_text));
    }

    @Test
    public void assetShowsTitleAndDescription() throws Exception {
        askTrackInfo(ASSET);
        settle();
        assertEquals(1, lookups.get());
        assertEquals("Silence", shown(R.id.title_text));
        assertEquals("A second of silence, bundled with the app.", shown(R.id.description_text));
    }

    /**
     * A status-page server that answers page once answer opens, at most 10 s after asked.
     */
    private static HttpServer statusServer(String page, CountDownLatch asked,
            CountDownLatch answer) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Signals that the request arrived, then holds the reply until answer opens; after 10
            // s it replies anyway.
            asked.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread still sees it.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void unreadableStatusPageShowsTitleAlone() throws Exception {
        // A zero-count answer latch lets the page go out at once.
        HttpServer server = statusServer("<html><body>Stream is down</body></html>",
                new CountDownLatch(1), new CountDownLatch(0));
        try {
            setUri(LIVE, "http://localhost:" + server.getAddress().getPort() + "/live");
            askTrackInfo(LIVE);
            settle();
            assertEquals("Live", shown(R.id.title_text));
            assertEquals("", shown(R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = statusServer("<html><body>1,1,1,32,1,128,Late</body></html>", asked,
                answer);
        try {
            setUri(LIVE, "http://localhost:" + server.getAddress().getPort() + "/live");
            askTrackInfo(LIVE);
            // Waiting here guarantees the lookup is in flight while the progress dialog is up.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            progress.cancel();
            // Idling delivers the cancel to the screen before the server replies.
            shadowOf(Looper.getMainLooper()).idle();
            // The late reply now completes the lookup, and settle() proves it leads to no result
            // dialog.
            answer.countDown();
            settle();
            // No dialog was shown after the progress dialog.
            assertTrue(ShadowDialog.getLatestDialog() == progress);
            assertFalse(progress.isShowing());
            assertFalse(activity.showingTrackInfo);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileWithATitleTagShowsItUnderTheTrackTitle() throws Exception {
        // The WEB track is expected to use this address, so the metadata shadow reports "Tagged"
        // as its title tag, shown after the track title and a blank line.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/silence.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        askTrackInfo(WEB);
        settle();
        assertEquals("Silence (web)\n\nTagged", shown(R.id.title_text));
    }
}
