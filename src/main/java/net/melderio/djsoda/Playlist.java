package net.melderio.djsoda;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one screen, with a cursor on the current one and the order they play in. The
 * screen and AudioService share one instance, so a cursor move on either side is seen by both.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum UpdateMode {AUTOMATIC}

    /**
     * MANUAL moves always wrap around the ends. TRACK_ENDED follows the repeat mode: ONE_TRACK
     * stays, ALL_TRACKS wraps and OFF stops after the last track.
     */
    public enum MoveReason {MANUAL, TRACK_ENDED}

    public String source;
    public String id;
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String coverImage;
    /**
     * The asset folder of the tracks, taken from the part of the id before its '/'.
     */
    public String folder;
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * The playlist that a PlaylistFile has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        source = loaded.source;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        description = loaded.description;
        subtitle = loaded.subtitle;
        coverImage = loaded.coverImage;
        folder = loaded.folder;
        activityClassName = loaded.activityClassName;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        updateMode = loaded.updateMode;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Whether the app's playlist is built by Audio477333_PlaylistManager and kept in its file
     * (true), or built on the spot from the track arrays (false). The app ships the setting as
     * R.bool.playlist_expandable.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Called before a reloaded playlist is merged into the player's. Both run on the main thread,
     * where every cursor move happens too, so a merge needs no lock and nothing is prepared here.
     */
    public static void beginMerge() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Two instances are the same playlist when they carry the same id.
     */
    public boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random play order of all the tracks.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The order the tracks play in: the shuffle order while shuffling, when it fits, else the
     * list's own.
     */
    private ArrayList<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE
                && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the cursor to the next track in play order. Returns false, leaving the cursor, when
     * the playlist is empty or a track that ended was the last one with repeat off.
     */
    public boolean next(MoveReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == MoveReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        ArrayList<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (reason == MoveReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order, wrapping from the first to the last.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        ArrayList<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from the four track arrays: file, title, description and type (an
     * AudioItem.Type name) for each track.
     */
    public static class PlaylistExpander {

        public enum ExpandState {PENDING, RUNNING, RESOURCES, DONE, CANCELLED}

        public String id;
        public String name;
        public String title;
        public String description;
        public String subtitle;
        public String coverImage;
        public String activityClassName;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Written by cancel() from another thread while build() runs.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            setTracks(files, titles, descriptions, types);
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Returns null when cancel() came first or while building.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            if (state != ExpandState.RESOURCES) {
                state = ExpandState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.coverImage = coverImage;
            playlist.activityClassName = activityClassName;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (id != null && id.indexOf('/') > 0) {
                playlist.folder = id.substring(0, id.indexOf('/'));
            }
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.valueOf(types[i])));
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.DONE;
            return playlist;
        }
    }

    /**
     * A playlist kept as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum FileState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Set to CANCELLED from another thread while a load runs.
         */
        public volatile FileState state = FileState.PENDING;
        public long timestampMillisecs;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("source", playlist.source);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("subtitle", playlist.subtitle);
                json.put("coverImage", playlist.coverImage);
                json.put("folder", playlist.folder);
                json.put("activityClassName", playlist.activityClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("updateMode", playlist.updateMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    items.put(o);
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = FileState.DONE;
            } catch (JSONException | RuntimeException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't
         * be read. A cancel while loading leaves state CANCELLED and no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = new String(StreamUtils.readAll(in), StandardCharsets.UTF_8);
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                p.source = json.optString("source", null);
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.subtitle = json.optString("subtitle", null);
                p.coverImage = json.optString("coverImage", null);
                p.folder = json.optString("folder", null);
                p.activityClassName = json.optString("activityClassName", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null),
                            o.optString("title", null), o.optString("description", null),
                            AudioItem.Type.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                p.setCurrentIndex(json.getInt("currentIndex"));
                timestampMillisecs = json.getLong("timestamp");
                if (isCancelled()) {
                    return;
                }
                playlist = p;
                state = FileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }
    }
}
