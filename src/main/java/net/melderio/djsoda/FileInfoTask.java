package net.melderio.djsoda;

public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        return StreamMetadata.empty();
    }
}
