package net.melderio.djsoda;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's figures on its server's status page, /7.html beside the stream. The
 * page's body holds, comma-separated: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and song title; the title may itself hold commas.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 5000;
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    /**
     * Gives StreamMetadata.empty() when the server does not answer or the page can't be read.
     */
    @Override
    protected StreamMetadata doInBackground(String... params) {
        try {
            return parse(read(statusPage(params[0])));
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }

    /**
     * The status page has the stream's scheme, host and port, with the path /7.html.
     */
    private static URL statusPage(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Stream servers hand the status page only to browsers, and the stream to anyone else.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Status page answered " + connection.getResponseCode());
            }
            return new String(StreamUtils.readAll(connection.getInputStream()), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The body's text, without tags, is split on its first six commas, so that commas in the song
     * title stay. A missing or non-numeric figure throws.
     */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        StreamMetadata metadata = new StreamMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.streamStatus = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.nowPlaying = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }
}
