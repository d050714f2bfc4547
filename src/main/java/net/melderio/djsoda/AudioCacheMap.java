package net.melderio.djsoda;

import java.util.LinkedHashMap;

/**
 * The cache's entries keyed by track URI. (Audio cache: issue 5.)
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String uri) {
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

    public String getItemKey(String path) {
        return "";
    }

    public String getDirectory() {
        return "";
    }

    public String createItemPath(String uri) {
        return "";
    }

    public void setItemPath(String uri, String path) {
    }

    public void setItemProgress(String uri, int progress) {
    }

    public void setItemFlag(String uri, boolean cached) {
    }

    public void setItemStatus(String uri, CacheItem.Status status) {
    }

    public void setItemPlaybackPosition(String uri, int millis) {
    }

    public void setItemProgressAndStatus(String uri, int progress, CacheItem.Status status) {
    }

    public void mergeFrom(AudioCacheMap other) {
    }
}
