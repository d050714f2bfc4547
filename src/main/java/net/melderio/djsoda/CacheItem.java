package net.melderio.djsoda;

/**
 * One entry of the audio cache: where the track's file is, whether it is there, and what is
 * happening to it.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String path = "";
    public Status status = Status.NONE;
    public int progress;
    /**
     * Where playback of the track last stopped, in milliseconds.
     */
    public int playbackPosition;
    /**
     * When the entry was made, for dropping the oldest when the cache is full.
     */
    public long created = System.currentTimeMillis();

    /**
     * The shared entry returned for a track the cache doesn't hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
