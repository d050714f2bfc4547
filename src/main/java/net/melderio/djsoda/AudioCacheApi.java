package net.melderio.djsoda;

/**
 * The audio cache as its users see it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
