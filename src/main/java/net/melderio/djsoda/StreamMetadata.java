package net.melderio.djsoda;

/**
 * What a track-info lookup found. empty() is one shared instance that stands for "nothing found",
 * and callers compare with it by reference.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String nowPlaying = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null.
     */
    public String getNowPlaying() {
        return nowPlaying != null ? nowPlaying : "";
    }
}
