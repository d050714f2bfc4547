package net.melderio.djsoda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, and broadcasts
 * DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the
 * request's extras, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go
 * back to the sender. A download that does not end DOWNLOADED leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * PROGRESS is sent at most this often, so that the notification is not flooded.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /**
     * The uris queued or downloading, and those of them a CANCEL has called off. Both are written
     * on the main thread by onStartCommand and read on the worker thread.
     */
    private final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private volatile String runningUri;
    private volatile HttpURLConnection runningConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here on the main thread, so it reaches a download that is queued or
     * running. A running one also has its connection closed, which frees a read that waits on the
     * server; that is done on a thread of its own, as closing may use the network.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra("net.melderio.djsoda.extra.FROM_URI");
        if ("net.melderio.djsoda.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (requested.contains(uri)) {
                cancelled.add(uri);
                final HttpURLConnection connection = runningConnection;
                if ((connection != null) && uri.equals(runningUri)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connection.disconnect();
                        }
                    }).start();
                }
            }
        } else
            requested.add(uri);
        // The CANCEL intent is still passed on, so the service stops only after its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The file and the bookkeeping are cleared before the result is broadcast, so a receiver finds
     * no partial file and may start the uri again.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ("net.melderio.djsoda.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra("net.melderio.djsoda.extra.FROM_URI");
        File file = new File(intent.getStringExtra("net.melderio.djsoda.extra.TO_PATH"));
        String action = "net.melderio.djsoda.FileDownloader.broadcast.CANCELLED";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            if (!cancelled.contains(uri)) {
                broadcast(new Intent("net.melderio.djsoda.FileDownloader.broadcast.DOWNLOADING"), intent);
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = intent.getStringExtra("net.melderio.djsoda.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                runningUri = uri;
                runningConnection = connection;
                download(intent, connection, file);
                if (!cancelled.contains(uri))
                    action = "net.melderio.djsoda.FileDownloader.broadcast.DOWNLOADED";
            }
        } catch (IOException e) {
            // A cancel that closed the connection also ends here, and stays CANCELLED.
            if (!cancelled.contains(uri)) {
                action = "net.melderio.djsoda.FileDownloader.broadcast.ERROR";
                errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
            }
        } catch (RuntimeException e) {
            // A connection closed by a cancel while the reply's headers are read throws this.
            if (!cancelled.contains(uri))
                throw e;
        } finally {
            runningConnection = null;
            runningUri = null;
            if (connection != null)
                connection.disconnect();
            if (!"net.melderio.djsoda.FileDownloader.broadcast.DOWNLOADED".equals(action))
                file.delete();
            requested.remove(uri);
            cancelled.remove(uri);
        }
        Intent result = new Intent(action);
        if (errorMessage != null)
            result.putExtra("net.melderio.djsoda.extra.ERROR_MESSAGE", errorMessage);
        broadcast(result, intent);
    }

    /**
     * Refuses a reply that is not a success or whose type is in UNACCEPTABLE_MIME_TYPES, else
     * copies its body to file until it ends or the download is cancelled.
     */
    private void download(Intent intent, HttpURLConnection connection, File file) throws IOException {
        int code = connection.getResponseCode();
        if ((code < 200) || (code > 299))
            throw new IOException(getString(R.string.download_refused_status, code, connection.getResponseMessage()));
        String type = connection.getContentType();
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("net.melderio.djsoda.extra.UNACCEPTABLE_MIME_TYPES");
        // The type is compared without parameters such as "; charset=utf-8".
        if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            throw new IOException(getString(R.string.download_refused_type, type));
        long totalBytes = connection.getContentLength();
        long bytesRead = 0;
        long progressTime = 0;
        String uri = intent.getStringExtra("net.melderio.djsoda.extra.FROM_URI");
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); (n != -1) && !cancelled.contains(uri); n = in.read(buffer)) {
                out.write(buffer, 0, n);
                bytesRead += n;
                long now = System.currentTimeMillis();
                if (now - progressTime >= PROGRESS_INTERVAL_MILLIS) {
                    progressTime = now;
                    Intent broadcast = new Intent("net.melderio.djsoda.FileDownloader.broadcast.PROGRESS");
                    broadcast.putExtra("net.melderio.djsoda.extra.PROGRESS_BYTES", bytesRead);
                    broadcast.putExtra("net.melderio.djsoda.extra.TOTAL_BYTES", totalBytes);
                    broadcast(broadcast, intent);
                }
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Sends broadcast with the request's extras added.
     */
    private void broadcast(Intent broadcast, Intent request) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
