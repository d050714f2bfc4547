package net.melderio.djsoda;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, given as a path or a web URL.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = params[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            release(retriever);
        }
    }

    /**
     * The file's title becomes nowPlaying and its bitrate, in kbps, the bitrate; the screen has no
     * place for album, artist or year. A file without a title gives StreamMetadata.empty(), so that
     * the screen shows the track's own title and description alone rather than stream figures.
     */
    static StreamMetadata read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.trim().length() == 0) {
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.nowPlaying = title.trim();
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // The title alone is still worth showing.
            }
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free.
        }
    }
}
