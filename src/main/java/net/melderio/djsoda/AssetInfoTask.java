package net.melderio.djsoda;

public class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(android.content.res.AssetFileDescriptor... params) {
        return StreamMetadata.empty();
    }
}
