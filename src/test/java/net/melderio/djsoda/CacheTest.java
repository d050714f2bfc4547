/*
 * Robolectric tests of the audio cache, run against a local HTTP server. They cover downloads
 * through AudioCacheService and FileDownloader with their status broadcasts and notification, and
 * saving the cache file and loading it in a new service. They also cover merging in the old cache
 * file, cancelling, deleting, and dropping and merging entries in AudioCacheMap. Each test begins
 * with restart(), and some call it again to act as a new start of the process. Intents usually go
 * through app.startService followed by host.run(). Where timing matters, a test calls
 * onStartCommand itself. The server records the last Accept header and can hold a reply halfway
 * through, using the two latches.
 */
package net.melderio.djsoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of the extra names the cache services read and write, such as FROM_URI, STATUS and
     * FILENAME.
     */
    private static final String X = "net.melderio.djsoda.extra.";
    /**
     * Opened by the server once /stall has flushed its first two bytes, so the test knows the
     * download is under way.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);
    /**
     * Lets the /stall handler send its last two bytes. tearDown also counts it down, so a waiting
     * handler does not sit out its ten seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test's thread, hence volatile. It holds the
     * Accept header of the most recent request.
     */
    private volatile String accept;
    private HttpServer server;
    private Host host;
    private Application app;
    private AudioCacheService cache;

    /**
     * Serves four bytes of audio/mpeg, an HTML page at /page and a 404 at /missing; /stall sends
     * half the audio and waits for release.
     */
    @Before
    public void setUp() throws Exception {
        // StorageChecker counts the cache's storage as ready only while it reads as mounted, so
        // this is set before any service is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        restart();
        // Port 0 lets the system pick a free port, and url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "audio/mpeg");
                // The length of 4 matches the two writes of two bytes each, and the download test
                // checks the notification's progress maximum against it.
                exchange.sendResponseHeaders(200, 4);
                OutputStream body = exchange.getResponseBody();
                body.write(new byte[] {1, 2});
                // Flushing puts the first half on the wire before the handler blocks, so the
                // client has started reading when stalled opens.
                if (path.equals("/stall")) {
                    body.flush();
                    stalled.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // On interrupt the handler returns without writing the rest of the body.
                        return;
                    }
                }
                body.write(new byte[] {3, 4});
            }
            // For the 404 no body was announced (-1), so closing ends the reply at once.
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees a /stall handler that is still waiting, before the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * As a new start of the app's process: no cache maps in memory, no receivers, new services.
     */
    private void restart() {
        // Both cache file names are reset, the current one and the old one that the merge test
        // registers a map under.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio477333_cache.dat", null);
        // LocalBroadcastManager keeps one instance per process. Clearing it drops the receivers
        // added by record() and by the services, as a new process would.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        host = new Host();
        app = host.app;
        // New service objects each time, so asserts after a restart read the reloaded cache.
        cache = host.service(AudioCacheService.class);
    }

    private Audio477333 open() {
        // setup() takes the activity through create, start and resume. host.run() then runs what
        // the screen set off.
        Audio477333 screen = Robolectric.buildActivity(Audio477333.class).setup().get();
        host.run();
        return screen;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent toCache(String action, String uri) {
        // Every cache action name carries this prefix, and FROM_URI names the track the action is
        // about.
        return new Intent("net.melderio.djsoda.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri);
    }

    private void send(Intent intent) {
        app.startService(intent);
        host.run();
    }

    /**
     * Waits up to five seconds for work on other threads, running what it hands to the main one.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms give the five-second limit. host.run() between sleeps delivers
        // results that other threads posted to the main one.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.run();
        }
        // Checked once more, so a timeout fails here rather than in a later assert.
        assertTrue(done.getAsBoolean());
    }

    private <T> List<T> record(String action, Function<Intent, T> what) {
        List<T> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // A filter matches only an intent whose every category it lists. Broadcasts such as
        // SetRingtoneService's add CATEGORY_DEFAULT, so the filter must list it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Delivered on the main thread while host.run() runs, so the list is complete once
                // send returns.
                got.add(what.apply(intent));
            }
        }, filter);
        return got;
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with this id is showing, which the tests use to check that a
        // finished or cancelled download clears it.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadFetchesTrackIntoCacheFolderAndSavesCache() {
        open();
        String uri = url("/tone.mp3");
        List<String> statuses = record("net.melderio.djsoda.AudioCache.broadcast.STATUS_CHANGE",
                intent -> intent.getStringExtra(X + "STATUS"));
        List<Notification> shown = record("net.melderio.djsoda.FileDownloader.broadcast.PROGRESS",
                intent -> downloadNotification());
        send(toCache("DOWNLOAD", uri));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // By the first progress broadcast, the notification already shows a maximum equal to the
        // server's four-byte length.
        assertEquals(4, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification is gone once the download is done.
        assertNull(downloadNotification());
        File file = new File(cache.getItemPath(uri));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals(4, file.length());
        assertTrue(cache.isItemCached(uri));
        // The downloader asks the server for audio of any kind.
        assertEquals("audio/*", accept);
        // The map was saved to the app's files folder under the current name.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void cacheAndPlayDownloadsTheTrackAndPlaysItsCachedFile() {
        // Gives every source a 4000 ms duration and no preparation delay, so prepare completes in
        // the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(4000, 0));
        Audio477333 screen = open();
        AudioService player = host.service(AudioService.class);
        String uri = url("/tone.mp3");
        // Track 1 is pointed at the local server, so the cached copy comes from there.
        player.getPlaylist().getItem(1).uri = uri;
        // The screen's "cache and play" item (group 11) for the web track.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(11);
        screen.onContextItemSelected(item);
        host.run();
        assertTrue(cache.isItemCached(uri));
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
        // The player uses the cached file rather than streaming the web address.
        assertFalse(player.isStreaming());
    }

    /**
     * A save has written the file, but its result has not arrived, when the cached track is asked
     * for again and becomes READY. The service saves that change when it stops.
     */
    @Test
    public void statusChangedWhileSavingIsSavedLater() throws Exception {
        open();
        String uri = url("/tone.mp3");
        send(toCache("DOWNLOAD", uri));
        cache.onStartCommand(toCache("SAVE_CACHE", null), 0, 0);
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        // The saver's start intent is taken from the started services and handed over by hand.
        saver.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        // Idling only the saver's own looper writes the file. The main looper is not run, so the
        // save's result waits.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        Thread.sleep(2);
        cache.onStartCommand(toCache("DOWNLOAD", uri), 0, 0);
        host.run();
        cache.onDestroy();
        host.run();
        // Read back from the file rather than from the service, so only what was written counts.
        assertEquals(CacheItem.Status.READY, AudioCacheLoader.load(app, "audio_cache.dat").getStatus(uri));
    }

    @Test
    public void htmlReplyOr404EndsInErrorWithNothingCached() {
        open();
        // An HTML reply and a 404 must both end in ERROR, with no file at the track's cache path.
        for (String uri : new String[] {url("/page"), url("/missing")}) {
            send(toCache("DOWNLOAD", uri));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            assertFalse(cache.isItemCached(uri));
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
    }

    /**
     * The intents are handed over here, as Android would, so that the test runs on while the
     * downloader's worker waits for the server.
     */
    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        open();
        String uri = url("/stall");
        cache.onStartCommand(toCache("DOWNLOAD", uri), 0, 0);
        FileDownloader downloader = host.service(FileDownloader.class);
        // The next started service is the intent the cache sent to the downloader for this track.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        // Waits until the server has sent half the body, so the cancel arrives mid-download.
        assertTrue(stalled.await(5, TimeUnit.SECONDS));
        // As the screen's TRACK_CACHE_QUEUE_STOP sends it.
        downloader.onStartCommand(new Intent("net.melderio.djsoda.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class).putExtra(X + "FROM_URI", uri), 0, 0);
        // The rest of the body is released only after the cancel has been handed over.
        release.countDown();
        await(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED);
        // The part already written is not left at the cache path.
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesFileAndTrackIsNoLongerCached() throws Exception {
        open();
        String uri = url("/tone.mp3");
        send(toCache("DOWNLOAD", uri));
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());
        send(toCache("DELETE", uri));
        // Awaited, since the delete is finished by work outside the main thread.
        await(() -> !cache.isItemCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void newServiceLoadsSavedCacheAndKnowsWhatIsCached() {
        open();
        String uri = url("/tone.mp3");
        send(toCache("DOWNLOAD", uri));
        String path = cache.getItemPath(uri);
        // restart then open acts as a new process start, so the track's state must now come from
        // the saved file.
        restart();
        open();
        assertTrue(cache.isItemCached(uri));
        // The reloaded entry points at the same file.
        assertEquals(path, cache.getItemPath(uri));
    }

    @Test
    public void screenMergesOldCacheFileIntoCurrentAndDeletesIt() throws Exception {
        // Capacity 10, with no drop listener. The single entry is marked cached.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemPath("http://old/a.mp3", "/a.mp3");
        old.setItemFlag("http://old/a.mp3", true);
        AudioCacheService.registerCache("Audio477333_cache.dat", old);
        // AudioCacheSaver writes the registered old map to disk under the old name before the
        // restart.
        send(new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "Audio477333_cache.dat"));
        restart();
        open();
        await(() -> !app.getFileStreamPath("Audio477333_cache.dat").exists());
        assertTrue(cache.isItemCached("http://old/a.mp3"));
        restart();
        open();
        // After a second restart the entry is still there, so the merge was saved under the
        // current name and not only held in memory.
        assertTrue(cache.isItemCached("http://old/a.mp3"));
    }

    @Test
    public void syncFindsCachedTrackWhoseFileIsGone() throws Exception {
        // The playlist's web track, marked cached in a file that is not there.
        String track = "http://localhost:8765/silence.mp3";
        AudioCacheMap saved = new AudioCacheMap(10, null);
        // A path in the cache folder where no file is ever created.
        saved.setItemPath(track, new File(app.getCacheDir(), "gone.mp3").getPath());
        saved.setItemFlag(track, true);
        AudioCacheService.registerCache("audio_cache.dat", saved);
        open();
        // Opening the screen checks cached tracks against their files and unmarks this one.
        await(() -> !cache.isItemCached(track));
    }

    @Test
    public void fullCacheDropsOldestWithItsFile() throws Exception {
        List<String> dropped = new ArrayList<>();
        // Capacity 2, with a listener that records each dropped entry's uri and success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> dropped.add(uri + " " + success));
        File file = new File(app.getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        map.setItemPath("a", file.getPath());
        // a, b and c are added in this order, so a is the oldest when c makes three.
        map.setItemStatus("b", CacheItem.Status.QUEUED);
        map.setItemStatus("c", CacheItem.Status.QUEUED);
        await(() -> !dropped.isEmpty());
        assertEquals(Arrays.asList("a true"), dropped);
        // The dropped entry's file goes with it, and the listener reported success.
        assertFalse(file.exists());
        assertFalse(map.hasItem("a"));
        assertTrue(map.hasItem("c"));
    }

    @Test
    public void mergeFromAddsOtherEntriesOverSameUris() {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setItemStatus("a", CacheItem.Status.ERROR);
        loaded.setItemStatus("b", CacheItem.Status.DOWNLOADED);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setItemStatus("a", CacheItem.Status.QUEUED);
        current.setItemStatus("c", CacheItem.Status.READY);
        // Worked through: a takes current's QUEUED over ERROR, b keeps its own DOWNLOADED, and c
        // is added as READY.
        loaded.mergeFrom(current);
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus("b"));
        assertEquals(CacheItem.Status.READY, loaded.getStatus("c"));
    }

    /**
     * A download made while the screen was not connected stays when it connects.
     */
    @Test
    public void downloadBeforeScreenConnectsIsKept() {
        String uri = url("/tone.mp3");
        // The download runs with no screen open and no receivers registered.
        send(toCache("DOWNLOAD", uri));
        open();
        assertTrue(cache.isItemCached(uri));
    }

    @Test
    public void downloadOfCachedTrackLeavesNoNotification() {
        open();
        send(toCache("DOWNLOAD", url("/tone.mp3")));
        // The second DOWNLOAD finds the track already cached and must not leave a notification
        // showing.
        send(toCache("DOWNLOAD", url("/tone.mp3")));
        assertNull(downloadNotification());
    }
}
