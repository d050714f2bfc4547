package net.melderio.djsoda;

import android.os.AsyncTask;

/**
 * A track-info lookup in the background, which hands what it found to its listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    public interface Listener {
        void onTrackInfo(StreamMetadata metadata);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (listener != null) {
            listener.onTrackInfo(metadata);
        }
    }
}
