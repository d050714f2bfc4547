package net.melderio.djsoda;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's entries keyed by track URI. A setter makes the entry when there is none; at most
 * maxSize entries are kept, so a new one drops the oldest. The methods are synchronized, since the
 * sync task, the saver and the updater reach a map from their own threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public DeleteListener deleteListener;
    /**
     * Told of every change of an entry's status, on the thread that made it.
     */
    public AudioCacheApi.StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public boolean isItemCached(String uri) {
        return getItem(uri).cached;
    }

    public String getItemPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * The uri of the entry whose file is path, or "" when there is none.
     */
    public synchronized String getItemKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path))
                return entry.getKey();
        }
        return "";
    }

    /**
     * The app's cache folder on external storage, where Android keeps an app's external cache.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/net.melderio.djsoda/cache").getPath();
    }

    /**
     * A file in getDirectory() named after uri, so one track always gets the same file.
     */
    public String createItemPath(String uri) {
        return new File(getDirectory(), UUID.nameUUIDFromBytes(uri.getBytes(UTF_8)).toString()).getPath();
    }

    public synchronized void setItemPath(String uri, String path) {
        obtain(uri).path = path;
    }

    public synchronized void setItemProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setItemFlag(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public synchronized void setItemStatus(String uri, CacheItem.Status status) {
        changeStatus(uri, obtain(uri), status);
    }

    public synchronized void setItemPlaybackPosition(String uri, int millis) {
        obtain(uri).playbackPosition = millis;
    }

    public synchronized void setItemProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        CacheItem item = obtain(uri);
        item.progress = progress;
        changeStatus(uri, item, status);
    }

    /**
     * Takes in other's entries, which replace this map's entries for the same uris, then drops the
     * oldest beyond maxSize. The entries are shared, not copied, as other is dropped afterwards.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
            trim();
        }
    }

    /**
     * Writes the entries as a JSON array of objects, each holding the uri and the entry's fields.
     */
    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("cached", item.cached)
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("playbackPosition", item.playbackPosition)
                        .put("created", item.created));
            }
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
        out.write(array.toString().getBytes(UTF_8));
    }

    /**
     * Reads what write wrote into a new map of defaultCacheSize() entries without listeners.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        byte[] bytes = StreamUtils.readAll(in);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes, UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = object.getBoolean("cached");
                item.path = object.getString("path");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.playbackPosition = object.getInt("playbackPosition");
                item.created = object.getLong("created");
                cache.items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e.toString());
        }
        return cache;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim();
        }
        return item;
    }

    private void changeStatus(String uri, CacheItem item, CacheItem.Status status) {
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    }

    /**
     * Drops the entries made earliest until at most maxSize are left. A dropped entry's file is
     * deleted in the background before deleteListener is told; one without a file is told at once.
     */
    private void trim() {
        while (items.size() > maxSize) {
            String oldest = null;
            long created = Long.MAX_VALUE;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (entry.getValue().created < created) {
                    oldest = entry.getKey();
                    created = entry.getValue().created;
                }
            }
            final String uri = oldest;
            final String path = items.remove(oldest).path;
            if ((path.length() > 0) && new File(path).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (deleteListener != null)
                            deleteListener.onDeleted(uri, path, success);
                    }
                }).execute(path);
            } else if (deleteListener != null)
                deleteListener.onDeleted(uri, path, true);
        }
    }
}
