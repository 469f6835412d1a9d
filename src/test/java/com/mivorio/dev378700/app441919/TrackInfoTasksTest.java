/*
 * Drives AssetTrackInfoTask and StreamInfoTask to their callbacks. Background work runs inside
 * execute, and results reach events only when the main looper is idled. Asset tests give the
 * shadow retriever metadata or an exception for the asset's descriptor. Stream tests answer from a
 * one-route JDK HttpServer on loopback, which serve starts and the After method stops, and check
 * the order and values the listener receives.
 */
package com.mivorio.dev378700.app441919;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Callback results in arrival order: TrackInfo, ShoutcastInfo, null, or a url-and-code string
     * from onError.
     */
    private final List<Object> events = new ArrayList<>();
    private HttpServer server;
    /**
     * Path and User-Agent of the last request the server saw, joined by a space.
     */
    private String requested;

    @Before
    public void runBackgroundWorkInline() {
        // doInBackground runs inside execute(); onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Only tests that call serve start a server. stop(0) closes it without waiting.
        if (server != null) server.stop(0);
    }

    /** The bundled sound as the screens open it. */
    private AssetFileDescriptor asset() throws IOException {
        return RuntimeEnvironment.getApplication().getAssets().openFd("sounds/beep.wav");
    }

    private static DataSource source(AssetFileDescriptor afd) {
        // Shadow metadata and exceptions are looked up by this value, so it is built from the same
        // descriptor, offset and length the task is given.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void assetTagsReachTheCallbackOnTheMainLooper() throws IOException {
        AssetFileDescriptor afd = asset();
        ShadowMediaMetadataRetriever.addMetadata(source(afd), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source(afd), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AssetTrackInfoTask(events::add).execute(afd);
        // Still empty because onPostExecute is posted to the main looper.
        assertTrue(events.isEmpty());
        shadowOf(getMainLooper()).idle();
        TrackInfo info = (TrackInfo) events.get(0);
        assertEquals("Band||1999", info.artist + "|" + info.album + "|" + info.year); // no album tag: ""
    }

    @Test
    public void unreadableAssetGivesNullInfo() throws IOException {
        AssetFileDescriptor afd = asset();
        // A failed read must still call back exactly once, with null.
        ShadowMediaMetadataRetriever.addException(source(afd), new IllegalArgumentException("not audio"));
        new AssetTrackInfoTask(events::add).execute(afd);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, events.size());
        assertNull(events.get(0));
    }

    private String serve(String body) throws IOException {
        // Port 0 lets the system pick a free port, which the returned url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            // ISO-8859-1 gives one byte per char, so the fixed length sent matches the bytes
            // written.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The task fetches /7.html on this host, not /stream, as the first stream test checks.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private StreamInfoTask streamTask() {
        return new StreamInfoTask(new StreamInfoTask.RemoteTrackInfoListener() {
            @Override
            public void onInfo(ShoutcastInfo info) {
                events.add(info);
            }

            @Override
            public void onError(String url, int code) {
                events.add(url + " " + code);
            }
        });
    }

    @Test
    public void sevenHtmlGivesTheFieldsAndTheWholeSongTitle() throws IOException {
        String url = serve("<html><body>12,1,40,100,9,128,Artist - Song, with commas</body></html>");
        streamTask().execute(url);
        shadowOf(getMainLooper()).idle();
        // The message shows the actual request if the path or the Mozilla/ agent differ.
        assertTrue(requested, requested.startsWith("/7.html Mozilla/"));
        assertEquals(1, events.size());
        ShoutcastInfo info = (ShoutcastInfo) events.get(0);
        // The first six comma fields map in order to current listeners, status, peak, max, unique
        // listeners and bitrate (12, 1, 40, 100, 9, 128). Everything after the sixth comma, commas
        // included, is the title.
        assertEquals("12 1 40 100 9 128 Artist - Song, with commas", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " "
                + info.getSongTitle());
    }

    @Test
    public void pageWithoutSevenFieldsGivesBadHtmlThenEmptyInfo() throws IOException {
        String url = serve("<html><body>Not a SHOUTcast server</body></html>");
        streamTask().execute(url);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, events.size());
        // A missing field set gives code -3 first, then the shared empty instance, which
        // assertSame checks by identity.
        assertEquals(url + " -3", events.get(0));
        assertSame(ShoutcastInfo.empty(), events.get(1));
    }

    @Test
    public void refusedConnectionGivesUnreachable() throws IOException {
        int port;
        // Binding port 0 and then closing the socket leaves a port with no listener, so the
        // connection is refused and the code is -1.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/stream";
        streamTask().execute(url);
        shadowOf(getMainLooper()).idle();
        assertEquals(url + " -1", events.get(0));
        assertSame(ShoutcastInfo.empty(), events.get(1));
    }

    @Test
    public void cancelledTaskReportsNothing() throws IOException {
        String url = serve("Not a SHOUTcast server");
        // With the inline executor the work is already done when execute returns. cancel(true)
        // makes AsyncTask call onCancelled instead of onPostExecute, so no listener method runs.
        streamTask().execute(url).cancel(true);
        shadowOf(getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }
}
