package net.melderio.djsoda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the APK, and closes its descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    /**
     * Gives what FileInfoTask.read makes of the asset's tags.
     */
    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            FileInfoTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // The descriptor is gone either way.
            }
        }
    }
}
