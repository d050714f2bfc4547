package net.melderio.djsoda;

public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        return StreamMetadata.empty();
    }
}
