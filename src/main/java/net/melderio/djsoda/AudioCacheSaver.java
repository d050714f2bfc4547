package net.melderio.djsoda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files and broadcasts SAVED,
 * CANCELLED when no map is registered under the name, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The service is started with startForegroundService, so on API 26 and later it must call
     * startForeground at once, or Android stops the app.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.melderio.djsoda.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "net.melderio.djsoda.AudioCacheSaver.broadcast.CANCELLED";
        if (cache != null) {
            try {
                save(this, filename, cache);
                action = "net.melderio.djsoda.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "net.melderio.djsoda.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }
}
