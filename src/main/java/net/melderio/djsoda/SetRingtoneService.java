package net.melderio.djsoda;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes one track the default ringtone, notification sound or alarm sound. The track is copied
 * into the public folder of that kind of sound, added to MediaStore as such and set as the
 * default. The outcome is broadcast locally as RINGTONE_SET, or as ERROR with the reason in
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item =
                intent.getParcelableExtra("net.melderio.djsoda.SetRingtoneService.AUDIO_ITEM");
        String folder =
                intent.getStringExtra("net.melderio.djsoda.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("net.melderio.djsoda.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        File part = new File(dir, file.getName() + ".part");
        try {
            dir.mkdirs();
            copy(item, folder, part);
            if (!part.renameTo(file)) {
                throw new IOException("Unable to rename " + part + " to " + file);
            }
        } catch (IOException e) {
            // A partial copy must not stay behind in the public folder; a file in use stays.
            part.delete();
            broadcastError(e.toString());
            return;
        }
        Uri uri = addToMediaStore(file, item.title, type);
        if (uri == null) {
            broadcastError("MediaStore refused " + file);
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        Intent broadcast = new Intent("net.melderio.djsoda.SetRingtoneService.RINGTONE_SET");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Reads the track from the APK's assets under the playlist's folder, from the web, or from a
     * file, as the item says, and writes it to the given file.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else if (item.isWebUrl()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(AudioItem.normalizeUri(item.uri));
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                StreamUtils.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Adds the file to MediaStore as a sound of the given type only. Returns null when MediaStore
     * refuses the entry.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String extension = path.substring(path.lastIndexOf('.') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent("net.melderio.djsoda.SetRingtoneService.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.melderio.djsoda.SetRingtoneService.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
