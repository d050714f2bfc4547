/*
 * Runs the audio cache as an Android service: it holds the in-memory AudioCacheMap of the current
 * cache file and drives separate loader, saver, downloader and updater services by starting them
 * with intents and handling their local broadcasts. Requests arrive either as start intents in
 * onStartCommand or as AudioCacheApi calls from bound clients. Result receivers update item
 * statuses, the pending-download set and a counter of active downloads, then rebroadcast the
 * outcome under AudioCache.broadcast actions. A static registry maps cache file names to maps, and
 * startSaver registers the map under its file name before starting the saver with just that name.
 * Change times decide whether a save is due, and a foreground notification shows download progress
 * until the counter returns to zero.
 */
package net.melderio.djsoda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two entry points over the same state: onStartCommand dispatches start intents by action,
 * and onBind hands bound clients a ServiceBinder wrapping this instance, so the public
 * AudioCacheApi methods act directly on currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry from cache file name to its map, created lazily by registerCache and shared
     * with the loader and saver, which find maps by name. It is a ConcurrentHashMap, which rejects
     * null keys and values, so registerCache removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Wall-clock milliseconds of the changes a finished save covers; hasChangedSinceSave compares
     * it with lastChangedTime.
     */
    private long lastSavedTime;
    /**
     * Set to the current time by statusCallback on any item status change, and after a load or
     * merge changes the current map.
     */
    private long lastChangedTime;
    /**
     * Empty until setCurrentFile runs; while empty, startSaver and load ignore the name, so
     * saveIfChanged does nothing.
     */
    String currentFileName = "";
    /**
     * Receives results of deletions the map performs itself and turns them into a DELETED
     * broadcast, or an ERROR broadcast carrying a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String uri, String path, boolean success) {
            if (success)
                broadcastDeleted(uri, path);
            else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(uri, errorMessage);
            }
        }
    };
    /**
     * Built at construction with defaultCacheSize() and deleteListener; onCreate replaces it when
     * it is null or the shared EMPTY_CACHE, and attaches statusCallback.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Name of the file the loader is working on, or empty when none; load ignores a second request
     * for this name, and loader results for other names are dropped. It is null until onCreate
     * registers the loader receiver, but the equals checks against it tolerate that.
     */
    private String loadingFileName;
    /**
     * A file the saver receiver loads once the running save reports back, whether it succeeded,
     * was cancelled or failed; empty means nothing waits.
     */
    private String pendingFileName = "";
    /**
     * Name of the file being written; startSaver will not start another save for the same name
     * until a saver result clears it to empty.
     */
    private String savingFileName;
    /**
     * lastChangedTime when the running save started. The file it writes holds every change made
     * up to then.
     */
    private long savingChangedTime;
    /**
     * URIs handed to FileDownloader and not yet finished. It is null rather than empty when
     * nothing is pending: every removal sets it back to null once the set empties, and addPending
     * recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of showForeground calls not yet balanced by a finished, cancelled or failed download.
     * When a result brings it to zero or below it is clamped to 0, unsaved changes are saved and
     * the foreground notification is removed.
     */
    private int activeDownloads = 0;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Carries both the results this service receives from its helper services and the broadcasts
     * it sends to the rest of the app.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Optional in-process listener; statusCallback forwards each status change to it when it is
     * non-null.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Handles the loader's outcomes. A normal load counts only when it matches loadingFileName,
     * while a load started with MERGE_AND_DELETE is handled without that check.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.melderio.djsoda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.melderio.djsoda.extra.FILENAME");
                // An empty or missing name can't match any tracked load, so the broadcast is
                // ignored.
                if ((filename != null) && (filename.length() > 0)) {
                    // A merge-and-delete load folds the loaded file's map into the current one;
                    // the current file is saved straight away because the merged file is deleted
                    // afterwards.
                    if (intent.getBooleanExtra("net.melderio.djsoda.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangedTime = System.currentTimeMillis();
                            // The merged file is being deleted, so its entries last only once saved.
                            save(currentFileName);
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        setCurrentFile(filename,true);
                        // Clears a queued reload of the same file so the saver receiver does not
                        // load it a second time.
                        if (filename.equals(pendingFileName))
                            pendingFileName = "";
                        // The merged map differs from the last saved state, so it is marked
                        // changed and saveIfChanged will write it.
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        // Another file than the current one: the loader registered its map under
                        // its name, so only the load ends here.
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("net.melderio.djsoda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.melderio.djsoda.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("net.melderio.djsoda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.melderio.djsoda.extra.FILENAME");
                // A file missing during a merge is remembered in preferences so isNotFound reports
                // it later; no load slot is cleared because merge loads never set loadingFileName.
                if (intent.getBooleanExtra("net.melderio.djsoda.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Only the load this service is waiting for clears the slot and reports a
                    // generic error; results for other names are dropped.
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("net.melderio.djsoda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFileName = intent.getStringExtra("net.melderio.djsoda.extra.FILENAME");
                if (intent.getBooleanExtra("net.melderio.djsoda.extra.MERGE_AND_DELETE", false)) {
                    // Errors while loading a cache to merge are ignored
                } else {
                    if ((errorFileName != null) && errorFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. isCurrentCache is true when the download was started for the
     * file that is current now, since startDownload puts currentFileName into
     * AUDIO_CACHE_FILENAME. Events for other cache files still update the current map when it
     * already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("net.melderio.djsoda.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (audioCacheFileName != null) && audioCacheFileName.equals(currentFileName);
            if ("net.melderio.djsoda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.melderio.djsoda.extra.FROM_URI");
                // addPending may repeat what startDownload already did; the set ignores
                // duplicates.
                if ((uri != null) && (uri.length() > 0) && (isCurrentCache || currentCache.hasItem(uri))) {
                    String path = intent.getStringExtra("net.melderio.djsoda.extra.TO_PATH");
                    currentCache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPending(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("net.melderio.djsoda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.melderio.djsoda.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentCache || currentCache.hasItem(uri)) {
                        String path = intent.getStringExtra("net.melderio.djsoda.extra.TO_PATH");
                        // The item is flagged available before its status becomes DOWNLOADED, so
                        // listeners told of the status change see a usable file.
                        currentCache.setItemFlag(uri, true);
                        currentCache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
                        // Autoplay sends the PendingIntent the caller passed to startDownload; a
                        // PendingIntent that has been cancelled is skipped without error.
                        if (intent.getBooleanExtra("net.melderio.djsoda.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("net.melderio.djsoda.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // done must be computed before the URI leaves pendingDownloads, because
                        // isPending turns false once it is removed.
                        boolean done = isCurrentCache || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        // Only downloads this service started lower the counter. Example: two
                        // downloads give activeDownloads 2; the first DOWNLOADED makes it 1 and
                        // the notification stays; the second makes it 0, which triggers
                        // saveIfChanged and then stopForeground(true), removing the notification.
                        if (done) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file must be recorded in that file, so
                    // AudioCacheUpdater is started with that file name, the URI as KEY and the
                    // saved PATH. Its result comes back to updaterReceiver.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("net.melderio.djsoda.extra.TO_PATH");
                        if ((audioCacheFileName != null) && !audioCacheFileName.isEmpty() && (path != null) && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("net.melderio.djsoda.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // Copying the downloader's extras carries AUTOPLAY and AUTOPLAY_INTENT
                            // along; the explicit puts that follow then set the keys the updater
                            // needs.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("net.melderio.djsoda.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("net.melderio.djsoda.extra.KEY", uri);
                            updaterIntent.putExtra("net.melderio.djsoda.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // PROGRESS updates the foreground notification. The shown text is the last path
            // segment, split at '/' or else at '\\'; for example "/data/cache/a.mp3" becomes
            // "a.mp3", and a path with neither separator is shown whole.
            if ("net.melderio.djsoda.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.melderio.djsoda.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrentCache || currentCache.hasItem(uri))) {
                    long bytesRead = intent.getLongExtra("net.melderio.djsoda.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.melderio.djsoda.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("net.melderio.djsoda.extra.TO_PATH");
                    String fileName;
                    if (path == null)
                        fileName = "";
                    else {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0)
                            pos = path.lastIndexOf('\\');
                        if (pos >= 0)
                            fileName = path.substring(pos + 1);
                        else
                            fileName = path;
                    }
                    // The shared builder is reused, so this text and progress stay on it for later
                    // builds until replaced. A missing TOTAL_BYTES gives setProgress(0, 0, false),
                    // which shows no progress bar.
                    Notification n = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) bytesRead, false)
                            .build();
                    // Posting under the id passed to startForeground updates the foreground
                    // notification in place rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            // A cancelled download records its status on the map; the pending set and the counter
            // change only for a download this service started.
            if ("net.melderio.djsoda.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.melderio.djsoda.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrentCache || currentCache.hasItem(uri))) {
                    currentCache.setItemStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A failed download records ERROR and reports the downloader's message when it has
            // one, otherwise a generic error whose FILE is empty.
            if ("net.melderio.djsoda.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.melderio.djsoda.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrentCache || currentCache.hasItem(uri))) {
                    currentCache.setItemStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("net.melderio.djsoda.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        broadcastErrorMessage(uri, errorMessage);
                    } else
                        broadcastError();
                    if (isCurrentCache || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that were recorded in a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.melderio.djsoda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("net.melderio.djsoda.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("net.melderio.djsoda.extra.PATH");
                    // This reads the same autoplay extras that were copied into the updater intent
                    // from the downloader's broadcast.
                    if (intent.getBooleanExtra("net.melderio.djsoda.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("net.melderio.djsoda.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A URI that is still pending lowers the counter here. One already removed by
                    // the downloader receiver only gets the DOWNLOADED broadcast again.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("net.melderio.djsoda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.melderio.djsoda.extra.KEY");
                // Cancellation and errors from the updater are not broadcast; they only settle the
                // pending set and the counter for a tracked URI.
                if ((uri != null) && (uri.length() > 0) && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.melderio.djsoda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.melderio.djsoda.extra.KEY");
                if ((uri != null) && (uri.length() > 0) && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each call counts one active download, so every call must be balanced by a decrement in a
     * result handler, or the notification stays up. Repeated startForeground calls with the same
     * id update the one notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, on the "audio_cache" channel that onCreate creates on Android O and
     * later. Ongoing and alert-once settings let progress updates replace the notification
     * silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind, each wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel is low importance, hidden
        // on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already built a map, so this replaces it only after onDestroy set
        // it to null or when it is EMPTY_CACHE.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY_CACHE))
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Status changes from the map reach broadcasts and lastChangedTime only after this
        // assignment.
        currentCache.statusListener = statusCallback;
        // Each receiver is registered once; the null checks keep a repeated onCreate from
        // registering it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.melderio.djsoda.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.melderio.djsoda.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.melderio.djsoda.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.melderio.djsoda.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.melderio.djsoda.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.melderio.djsoda.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.melderio.djsoda.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.melderio.djsoda.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Giving savingFileName and loadingFileName a non-null empty value here keeps the
                // name comparisons in startSaver and load well defined.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.melderio.djsoda.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.melderio.djsoda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.melderio.djsoda.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.melderio.djsoda.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.melderio.djsoda.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.melderio.djsoda.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.melderio.djsoda.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from saves or loads that are still running
        // are not handled after this point.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveIfChanged runs before currentCache is set to null because startSaver needs the map;
        // the saver it starts runs on its own, and its result is no longer received here.
        saveIfChanged();
        if (currentCache != null) {
            // Detaching listeners keeps the map, which may stay in the static registry, from
            // calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // After this the public accessors fall back to their empty results, since each one checks
        // currentCache for null.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart the service with a null intent, which
        // getAction() here does not allow for.
        String action = intent.getAction();
        if (action.equals("net.melderio.djsoda.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("net.melderio.djsoda.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.melderio.djsoda.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file, for SAVE_CACHE and for
            // LOAD_CACHE below alike.
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                filename = currentFileName;
            // ONLY_IF_CHANGED skips the save when nothing changed; for example, lastChangedTime
            // 2000 and lastSavedTime 2000 start no saver.
            if (!intent.getBooleanExtra("net.melderio.djsoda.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                save(filename);
        } else if (action.equals("net.melderio.djsoda.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.melderio.djsoda.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                filename = currentFileName;
            load(filename);
        } else if (action.equals("net.melderio.djsoda.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("net.melderio.djsoda.AudioCache.action.DOWNLOAD")) {
            // The boolean result of startDownload is dropped for start intents; results reach
            // callers only through broadcasts.
            startDownload(intent.getStringExtra("net.melderio.djsoda.extra.FROM_URI"),
                    intent.getBooleanExtra("net.melderio.djsoda.extra.OVERWRITE", false),
                    intent.getBooleanExtra("net.melderio.djsoda.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("net.melderio.djsoda.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("net.melderio.djsoda.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("net.melderio.djsoda.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    /**
     * When a map reports a status change, the cache is marked changed, STATUS_CHANGE is broadcast
     * and the optional listener is told.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            lastChangedTime = System.currentTimeMillis();
            broadcastStatusChange(file, status);
            if (listener != null)
                listener.onStatusChanged(file, status);
        }
    };

    /**
     * Writes the current map to the current file; it does nothing when the file name is empty or
     * that file is already being saved.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Example: a change at 1500 during a save started at 1000 leaves lastSavedTime at 1000 after
     * SAVED, so 1500 > 1000 and another save is still due.
     */
    private boolean hasChangedSinceSave() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * The status travels as its enum name, so receivers can rebuild it with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.melderio.djsoda.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.STATUS", status.name());
        broadcast.putExtra("net.melderio.djsoda.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.melderio.djsoda.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.melderio.djsoda.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.melderio.djsoda.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same action as broadcastErrorMessage but with no message and an empty FILE, for failures
     * that can't be tied to an item.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("net.melderio.djsoda.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String msg) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.melderio.djsoda.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.ERROR_MESSAGE", msg);
        broadcast.putExtra("net.melderio.djsoda.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloading(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.melderio.djsoda.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.FROM_URI", uri);
        broadcast.putExtra("net.melderio.djsoda.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.melderio.djsoda.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.FROM_URI", uri);
        broadcast.putExtra("net.melderio.djsoda.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by startDownload when the requested item's file already exists and no download starts.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.melderio.djsoda.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.FROM_URI", uri);
        broadcast.putExtra("net.melderio.djsoda.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.melderio.djsoda.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.FROM_URI", uri);
        broadcast.putExtra("net.melderio.djsoda.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles the saver's outcomes, counting only the one for savingFileName. Whatever the
     * outcome, the save slot clears and a queued load runs. Only SAVED advances lastSavedTime, so
     * a cancelled or failed save leaves the cache marked changed and the next saveIfChanged tries
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.melderio.djsoda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.melderio.djsoda.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // The save covers the changes made before it started, not those made while
                    // it ran.
                    lastSavedTime = savingChangedTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        // load clears pendingFileName itself when it starts; the next line also
                        // clears it when load skips because that file is already loading.
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("net.melderio.djsoda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.melderio.djsoda.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("net.melderio.djsoda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.melderio.djsoda.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    private void startSaver(String audioCacheFileName, AudioCacheMap audioCache) {
        // Starting a save for a different file while one runs replaces savingFileName, so the
        // earlier save's result no longer matches and the receiver drops it.
        if ((audioCacheFileName != null) && (audioCacheFileName.length() > 0) && (audioCache != null) && !audioCacheFileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver gets only the file name, so the map is registered under that name first.
            registerCache(audioCacheFileName, audioCache);
            intent.putExtra("net.melderio.djsoda.extra.FILENAME", audioCacheFileName);
            savingFileName = audioCacheFileName;
            // Snapshot of the change time at start; SAVED copies it into lastSavedTime, so changes
            // made while the save runs stay unsaved.
            savingChangedTime = lastChangedTime;
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    final void save(String filename) {
        // The name may differ from currentFileName, for example when SAVE_CACHE gives an explicit
        // FILENAME; the current map is written under it either way.
        startSaver(filename, currentCache);
    }

    final void load(String fileName) {
        // A second request for the file already loading is ignored; the loader's outcome arrives
        // at loaderReceiver.
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.melderio.djsoda.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    final boolean isPending(String uri) {
        // Null-safe on both the set, which is null when nothing is pending, and the URI.
        return (pendingDownloads != null) && ((uri != null) && pendingDownloads.contains(uri));
    }

    private void addPending(String uri) {
        // The set is created on first use and ignores duplicate URIs.
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(uri);
    }

    static boolean isNotFound(Context context, String filename) {
        // filename must not be null; an empty name returns false without reading preferences.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Stores a true flag under "notfound_" plus the file name in this service's private
     * preferences; apply writes it in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds the cache registered under filename into the current cache and removes that file. The
     * loaded map takes in the current map's entries, becomes currentCache and is registered under
     * currentFileName. The old file is deleted in the background, flagged not found and dropped
     * from the registry. Returns true only when a map was registered for filename, and refuses the
     * current file's own name.
     */
    private boolean mergeAndDelete(String filename) {
        boolean done = false;
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName)) {
            AudioCacheMap audiocache = AudioCacheService.getCache(filename);
            if (audiocache != null) {
                if (audiocache != null) {
                    audiocache.deleteListener = deleteListener;
                    audiocache.statusListener = statusCallback;
                    // Merging into the loaded map, not the other way round, lets the map the
                    // loader built become the current one.
                    if ((audiocache != currentCache) && (currentCache != null))
                        audiocache.mergeFrom(currentCache);
                    currentCache = audiocache;
                    AudioCacheService.registerCache(currentFileName, currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache files live.
                File cacheFile = getFileStreamPath(filename);
                String path = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleter cacheDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                        @Override
                        public void onDeleted(boolean success) {
                            // The result of deleting the merged cache file is ignored
                        }
                    });
                    cacheDeleter.execute(path);
                }
                // Flagging the file as not found means isNotFound reports it, though the
                // background delete may still be running.
                markNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0) && (audioCaches != null))
                    audioCaches.remove(filename);
                // done is true once the merge happened, whether or not the file existed or was
                // deleted.
                done = true;
            }
        }
        return done;
    }

    public final CacheItem getItem(String uri) {
        // After onDestroy currentCache is null, so the accessors answer with an empty item, false
        // or an empty string.
        return (currentCache != null) ? currentCache.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return (currentCache != null) && (currentCache.hasItem(uri));
    }

    public final boolean isItemCached(String uri) {
        return (currentCache != null) && (currentCache.isItemCached(uri));
    }

    public final String getItemPath(String uri) {
        return (currentCache != null) ? currentCache.getItemPath(uri) : "";
    }

    public final String getItemKey(String path) {
        return (currentCache != null) ? currentCache.getItemKey(path) : "";
    }

    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * A stored item path as a file path: a relative one lies in the cache's folder.
     */
    public final String getCachePath(String path) {
        // Example: "a.mp3" with cache folder "/x/cache" becomes "/x/cache/a.mp3"; "/sd/a.mp3" is
        // already absolute and is returned unchanged.
        return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getPath();
    }

    /**
     * Keeps where playback of the track stopped, so that it can go on from there.
     */
    public final void setPlaybackPosition(String uri, int millis) {
        if (currentCache != null)
            currentCache.setItemPlaybackPosition(uri, millis);
    }

    public final void setItemProgress(String uri, int progress) {
        if (currentCache != null)
            currentCache.setItemProgress(uri, progress);
    }

    public final void setItemFlag(String uri, boolean available) {
        if (currentCache != null)
            currentCache.setItemFlag(uri, available);
    }

    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setItemStatus(uri, status);
    }

    public final void setItemProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setItemProgressAndStatus(uri, progress, status);
    }

    /**
     * Stores or replaces the map for a file name, or removes the entry when cache is null; an
     * empty or null name does nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCaches == null)
                audioCaches = new ConcurrentHashMap<>();
            if (audioCaches != null) {
                if (cache != null)
                    audioCaches.put(filename, cache);
                else
                    audioCaches.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null when the name is empty, nothing is registered under it or the registry was
        // never created.
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0) && (audioCaches != null))
            cache = audioCaches.get(filename);
        return cache;
    }

    /**
     * Returns true when the item is already pending, already cached with its file present, or
     * handed to FileDownloader; false when there is no map, the URI is empty or storage isn't
     * ready. A cached item whose file is missing is downloaded again.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri))
            return true;
        if ((currentCache != null) && (uri != null) && (uri.length() > 0)) {
            // overwrite only decides whether an existing cached file is skipped; the downloader is
            // always sent OVERWRITE false below.
            if (!overwrite && currentCache.isItemCached(uri)) {
                String path = currentCache.getItemPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setItemStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (StorageChecker.isReady()) {
                // QUEUED is set before the downloader starts, so listeners see the item queued
                // even before its DOWNLOADING broadcast.
                currentCache.setItemStatus(uri, CacheItem.Status.QUEUED);
                File dir = new File(currentCache.getDirectory());
                // The result of mkdirs is not checked; a folder that already exists is fine.
                dir.mkdirs();
                String path = currentCache.createItemPath(uri);
                currentCache.setItemPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.melderio.djsoda.extra.FROM_URI", uri);
                intent.putExtra("net.melderio.djsoda.extra.TO_PATH", currentCache.getItemPath(uri));
                intent.putExtra("net.melderio.djsoda.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.melderio.djsoda.extra.AUTOPLAY", autoplay);
                // The cache file name travels with the download so the receivers can tell whether
                // its result belongs to the cache that is current when it arrives.
                intent.putExtra("net.melderio.djsoda.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("net.melderio.djsoda.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("net.melderio.djsoda.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("net.melderio.djsoda.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("net.melderio.djsoda.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Foreground starts only for a download handed to the downloader, since only its
                // result lowers activeDownloads again.
                showForeground(n);
                startService(intent);
                // Marking the URI pending makes the check at the top turn later requests for it
                // into no-ops until a result removes it.
                addPending(uri);
                return true;
            }
        }
        return false;
    }


    /**
     * Makes audioCacheFileName current. With no registered map, the current map when loading, else
     * an empty one, is registered and a load starts. The LOADED result calls back in with loading
     * true, which merges the in-memory entries. currentFileName is set last.
     */
    final void setCurrentFile(String audioCacheFileName, boolean loading) {
        // With no registered map: when not loading, or when currentCache is null, a fresh empty
        // map is made; the chosen map is registered under the name and a load starts. With a
        // registered map, it is adopted after its listeners are attached, and the in-memory
        // entries are merged in only when loading is true.
        AudioCacheMap audiocache = AudioCacheService.getCache(audioCacheFileName);
        if (audiocache == null) {
            if (!loading || (currentCache == null))
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusCallback;
            AudioCacheService.registerCache(audioCacheFileName, currentCache);
            load(audioCacheFileName);
        } else {
            audiocache.deleteListener = deleteListener;
            audiocache.statusListener = statusCallback;
            if (loading) {
                if ((currentCache != null) && (audiocache != currentCache))
                    audiocache.mergeFrom(currentCache);
            }
            currentCache = audiocache;
        }
        currentFileName = audioCacheFileName;
    }


    public final boolean download(String uri) {
        // Plain download: cached files are reused, with no autoplay and no PendingIntent.
        return startDownload(uri, false, false, null);
    }

    public final boolean delete(String uri) {
        // Returns true whenever the item was cached and storage was ready, even when its path is
        // empty or the later delete fails; failures arrive as ERROR broadcasts.
        if ((currentCache != null) && (uri != null) && (uri.length() > 0) && StorageChecker.isReady() && currentCache.isItemCached(uri)) {
            final String path = currentCache.getItemPath(uri);
            if ((path != null) && (path.length() > 0)) {
                File fp = new File(path);
                if (fp.exists()) {
                    // The file is deleted in the background; the callback then updates whichever
                    // map currentCache holds at that time.
                    FileDeleter cacheDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                currentCache.setItemFlag(uri, false);
                                currentCache.setItemStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(uri, errorMessage);
                            }
                        }
                    });
                    cacheDeleter.execute(path);
                } else {
                    // A file that is already gone just clears the flag and resets the status,
                    // without a DELETED broadcast.
                    currentCache.setItemFlag(uri, false);
                    currentCache.setItemStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

}
