/*
 * Fetches and parses a SHOUTcast status page on the AsyncTask background thread. doInBackground
 * gets the text through fetch and decode, strips tags and splits it into seven fields; on failure
 * it returns null and leaves a code in the error field. onPostExecute then runs on the main
 * thread, reads url and error as set by doInBackground, and turns null into an onError call
 * followed by onInfo with the empty instance.
 */
package com.mivorio.dev378700.app441919;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Asks the SHOUTcast server of a stream for its status page, scheme://host:port/7.html, whose body
 * is "current listeners,status,peak,max,unique listeners,bitrate,song title". On failure the
 * listener gets onError(url, code) and then onInfo(ShoutcastInfo.empty()). Both callbacks run on
 * the main thread, and neither after cancel.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** Bad URL, unknown host or connection refused: no server to ask. */
    public static final int ERROR_UNREACHABLE = -1;
    /** Timeout, read error or an HTTP status other than 200: worth asking again later. */
    public static final int ERROR_TRANSIENT = -2;
    /** The page does not hold the seven fields. */
    public static final int ERROR_BAD_HTML = -3;

    /** SHOUTcast v1 servers send the stream instead of the page to agents that are not browsers. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Applied separately to connecting and to each read, so a stalled server ends in a
     * SocketTimeoutException and ERROR_TRANSIENT.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * The size is checked before each read, so the buffered body can exceed this limit by less
     * than one 4096-byte buffer, at most 20479 bytes.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    public interface RemoteTrackInfoListener {
        void onInfo(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final RemoteTrackInfoListener listener;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute; AsyncTask orders
     * the two, so no locking is used.
     */
    private String url;
    /**
     * Zero until a failure sets one of the ERROR_ codes; it only has meaning when doInBackground
     * returned null.
     */
    private int error;

    public StreamInfoTask(RemoteTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(url);
        } catch (MalformedURLException | UnknownHostException | ConnectException | NoRouteToHostException e) {
            error = ERROR_UNREACHABLE;
            return null;
        } catch (IOException | RuntimeException e) {
            error = ERROR_TRANSIENT;
            return null;
        }
        // Tags are removed before splitting, for example "<html><body>12,1,40,100,9,128,Artist -
        // A, B</body></html>" becomes "12,1,40,100,9,128,Artist - A, B"; the limit of 7 keeps
        // commas inside the title, so fields[6] is "Artist - A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or a non-numeric value among the first six, both end at
        // ERROR_BAD_HTML.
        if (fields.length == 7) {
            try {
                return new ShoutcastInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                        number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
            } catch (NumberFormatException ignored) {
            }
        }
        error = ERROR_BAD_HTML;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Null means doInBackground failed; onError is called first, so listeners see the code
        // before they receive the empty info.
        if (info == null) {
            listener.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        listener.onInfo(info);
    }

    private static int number(String field) {
        // Trimming lets padded values such as " 1" parse; an empty or non-numeric field throws
        // NumberFormatException, which doInBackground catches.
        return Integer.parseInt(field.trim());
    }

    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // A URL that parses but has no host is rejected here as malformed, so it maps to
        // ERROR_UNREACHABLE.
        if (stream.getHost().isEmpty()) {
            throw new MalformedURLException("no host: " + streamUrl);
        }
        // Keeps an explicit port, so a stream on port 8000 is asked for its page at port 8000;
        // without a port, http falls back to its default of 80.
        int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
        // Only the scheme, host and port are kept; the stream's own path and query are replaced by
        // /7.html.
        URL page = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // getResponseCode sends the request; any status but 200 becomes an IOException, which
            // doInBackground maps to ERROR_TRANSIENT.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while (body.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            } finally {
                // Closed in its own finally block, so the stream is released even when a read
                // fails, before disconnect runs in the outer one.
                in.close();
            }
            // The Content-Type header may be absent, in which case decode receives null and falls
            // back to ISO-8859-1.
            return decode(body.toByteArray(), connection.getContentType());
        } finally {
            connection.disconnect();
        }
    }

    /** Decodes with the charset the server names, else ISO-8859-1 as SHOUTcast v1 pages are. */
    private static String decode(byte[] body, String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                // Matches the parameter name without regard to case: for "text/html;
                // Charset="utf-8"", the part "Charset="utf-8"" passes, and substring(8) plus quote
                // removal leave utf-8.
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        // A charset name the runtime does not know throws
                        // UnsupportedEncodingException, and the loop moves on to the remaining
                        // parts before falling back.
                        return new String(body, part.substring(8).replace("\"", "").trim());
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
            }
        }
        return new String(body, StandardCharsets.ISO_8859_1);
    }
}
