/*
 * Runs on the AsyncTask worker thread. doInBackground rebuilds the stream URL as the status URL on
 * the same host and port, fetches it with a browser user agent and timeouts, reads a bounded body
 * through readBody and turns it into a StreamInfo with parse. Every failure ends in
 * StreamInfo.empty(): a code other than 200, an exception, or a malformed line. TrackInfoTask's
 * onPostExecute then hands the result to the listener.
 */
package com.evretec.morsecode.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast status line, served at /7.html on the stream's
 * host and port:
 * <pre>&lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;</pre>
 * Any other answer gives StreamInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    // SHOUTcast servers answer /7.html only to browsers; other clients get the stream itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Applied separately to connecting and to each blocking read, so a slow server can take longer
     * than 15 s in all.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    // Enough for the status line; more means it is something else
    private static final int MAX_BODY_BYTES = 16384;

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any code but 200 is taken to mean there is no status line.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(readBody(in));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // Runs on every path, including the early return for a code other than 200.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // The size is checked before each read, so the body can pass the limit by up to one
        // buffer. For example, after 16380 bytes one more full read gives 20476.
        while (out.size() < MAX_BODY_BYTES && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }

    /** The status line with its tags stripped; the song title may itself hold commas. */
    private static StreamInfo parse(String body) {
        // The limit of 7 keeps every comma after the sixth inside the title. For example,
        // "<html><body>5,1,9,100,7,128,Song, Live</body></html>" gives the title "Song, Live".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the body is not a status line.
        if (fields.length != 7) {
            return StreamInfo.empty();
        }
        try {
            StreamInfo info = new StreamInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The fields are read in status-line order, not declaration order: the second field is
            // STATUS and the fifth is UNIQUE.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            // Any field that is not an integer drops the whole result, not just that field.
            return info;
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }
}
