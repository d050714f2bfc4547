package net.melderio.djsoda;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name under the playlist's folder, a file path or a
 * web URL, as its type says.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named as they stand in the track_types arrays.
     */
    public enum Type {
        ASSET, FILE, WEB, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The one item with no track, which matches no playlist entry.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only web files can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return isWebUrl() && !type.isLiveStream();
    }

    /**
     * Drops surrounding blanks and a file:// scheme, so that one file written two ways compares
     * equal.
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        if (result.startsWith("file://")) {
            result = result.substring("file://".length());
        }
        return result;
    }

    /**
     * Whether both are the same track: both null, or the same normalised URI, ignoring case.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && type == other.type
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
