package net.melderio.djsoda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files, registers its map under that name and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED when no name is given, or ERROR. Each broadcast
 * carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.melderio.djsoda.extra.FILENAME");
        String action = "net.melderio.djsoda.AudioCacheLoader.broadcast.CANCELLED";
        if ((filename != null) && (filename.length() > 0)) {
            try {
                AudioCacheService.registerCache(filename, load(this, filename));
                action = "net.melderio.djsoda.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "net.melderio.djsoda.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                action = "net.melderio.djsoda.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.extra.FILENAME", filename);
        broadcast.putExtra("net.melderio.djsoda.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.melderio.djsoda.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Throws FileNotFoundException when the app has no file of that name.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }
}
