package net.melderio.djsoda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes a finished download into a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that file. It broadcasts
 * SAVED, CANCELLED when a name, key or path is missing, or ERROR, each with the extras it was
 * given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The service is started with startForegroundService, so on API 26 and later it must call
     * startForeground at once, or Android stops the app.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The file's map is taken from the registry when it is in memory, so that a later save of that
     * map keeps the change; else it is read from the file, or begun when there is no file yet.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.melderio.djsoda.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.melderio.djsoda.extra.KEY");
        String path = intent.getStringExtra("net.melderio.djsoda.extra.PATH");
        String action = "net.melderio.djsoda.AudioCacheUpdater.broadcast.CANCELLED";
        if ("net.melderio.djsoda.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && !TextUtils.isEmpty(filename) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(path)) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.load(this, filename);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                cache.setItemPath(key, path);
                cache.setItemFlag(key, true);
                cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, filename, cache);
                action = "net.melderio.djsoda.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                action = "net.melderio.djsoda.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
