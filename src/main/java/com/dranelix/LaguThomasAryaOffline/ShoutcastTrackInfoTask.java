package com.dranelix.LaguThomasAryaOffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTcast server's status page, /7.html.
 */
public class ShoutcastTrackInfoTask extends TrackInfoTask<String> {

    /**
     * The page's body: current listeners, stream status, peak listeners, max listeners, unique
     * listeners, bitrate and song title, separated by commas.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Creates a lookup that reports to the specified listener.
     *
     * @param listener The listener.
     */
    public ShoutcastTrackInfoTask(TrackInfoResultListener listener) {
        super(listener);
    }

    /**
     * Fetches and parses the status page of the stream's server.
     *
     * @param params The stream's URL.
     * @return The stream's metadata, or null if the server doesn't answer or the page doesn't parse.
     */
    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;

        try {
            // params[0] must be present. A malformed URL throws MalformedURLException, an
            // IOException, so it ends as null just like a failed connection.
            URL streamUrl = new URL(params[0]);
            // Keeps the stream's scheme, host and port and drops its path and query. getPort() is
            // -1 when the stream URL names no port, and the URL constructor reads -1 as the
            // scheme's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

            connection = (HttpURLConnection) statusUrl.openConnection();
            // Both limits are 15 s, so a server that accepts the connection but never answers
            // cannot hold the background thread indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A SHOUTcast server sends the stream itself, not the page, to a client that isn't a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();

            try {
                byte[] buffer = new byte[4096];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }

            // The page is always decoded as UTF-8, whatever charset the server declares.
            return parse(page.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the fields of a status page.
     *
     * @param page The page.
     * @return The metadata, or null if the page doesn't parse.
     */
    private static StreamMetadata parse(String page) {
        Matcher matcher = BODY.matcher(page);

        // DOTALL lets the body span lines, and the greedy group runs to the last </body>.
        if (!matcher.find()) {
            return null;
        }

        // The song title is the last field and may itself hold commas.
        String[] fields = matcher.group(1).trim().split(",", 7);

        // A body with fewer fields, such as "1,1", is rejected rather than read into the wrong
        // fields.
        if (fields.length != 7) {
            return null;
        }

        StreamMetadata metadata = new StreamMetadata();

        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }

        // An empty title still counts as a successful read.
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
