/*
 * Robolectric tests that run AudioCacheService, FileDownloader, AudioCacheSaver and
 * AudioCacheLoader against a loopback HttpServer serving a small song, an HTML page, a 404 and a
 * large body that stalls partway. Every local broadcast of interest is recorded in broadcasts;
 * await idles the main looper and polls that list, because the IntentService workers finish on
 * their own threads. Robolectric only queues the services AudioCacheService starts, so runNext
 * creates and starts the next one, and tearDown destroys them all.
 */
package com.mivorio.dev378700.app441919;

import static com.mivorio.dev378700.app441919.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService and the services it starts, driven by their intents against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Not a real MP3; the content only has to come back byte for byte after the download.
     */
    private static final byte[] SONG = "ID3 not really an mp3".getBytes();
    /**
     * An 8 MiB body, large enough that a download is still running when the cancel arrives.
     */
    private static final int BIG = 8 << 20;
    /**
     * Action the loader broadcasts when a load finishes; saveThenLoadGivesBackTheSameMap waits on
     * it.
     */
    private static final String LOADED = "com.mivorio.dev378700.app441919.AudioCacheLoader.broadcast.LOADED";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by receiver; await and received read it after idling the looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers created by runNext, all destroyed in tearDown.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    /**
     * Counted down by the cancel test or by tearDown; until then the /big.mp3 handler stalls at 3
     * MiB for up to 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Handler threads for the server; a cached pool lets the stalled /big.mp3 handler block
     * without holding up other requests.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, SONG.length);
            x.getResponseBody().write(SONG);
            x.close();
        });
        server.createContext("/page.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Six bytes, the length of "<html>", so the downloader gets a complete body with an
            // HTML content type.
            x.sendResponseHeaders(200, 6);
            x.getResponseBody().write("<html>".getBytes());
            x.close();
        });
        server.createContext("/missing.mp3", x -> {
            // A length of -1 means the response has no body.
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.createContext("/big.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, BIG);
            OutputStream out = x.getResponseBody();
            byte[] chunk = new byte[1 << 16];
            try {
                for (int sent = 0; sent < BIG; sent += chunk.length) {
                    // sent only takes multiples of the 64 KiB chunk, and 3 MiB (3 << 20) is one of
                    // them, so the handler flushes what it has sent and waits exactly once.
                    if (sent == 3 << 20) {
                        out.flush();
                        // The result of await is ignored: after 10 s the rest of the body is sent
                        // anyway.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(chunk);
                }
                x.close();
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        server.setExecutor(pool);
        server.start();
        IntentFilter filter = new IntentFilter();
        // Actions of both the service and the downloader are registered, so a test can check
        // either side of a download.
        for (String action : new String[] {BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_ERROR, BROADCAST_SAVED, LOADED,
                FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_CANCELLED, FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_ERROR}) {
            filter.addAction(action);
        }
        // An intent with a category only matches filters that list it, so adding CATEGORY_DEFAULT
        // lets the receiver see broadcasts with or without that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, not started; each test delivers its own intents through startCommand.
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // Counted down first, so a still-blocked /big.mp3 handler can finish before the server
        // stops.
        release.countDown();
        for (ServiceController<?> controller : started) {
            controller.destroy();
        }
        cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // stop(0) does not wait for exchanges in progress; shutdownNow then interrupts any handler
        // still running.
        server.stop(0);
        pool.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value) {
        // Delivers the intent to the already created service, as the system would for a start.
        cache.withIntent(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value)).startCommand(0, 1);
    }

    /** The system's part: runs the service that was started last (an IntentService works on its own thread). */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        // Robolectric records started services instead of running them; this takes the next one
        // from that queue.
        Intent next = shadowOf(app).getNextStartedService();
        // Fails at once if the queued service is not the one the test expects.
        assertEquals(type.getName(), next.getComponent().getClassName());
        ServiceController<T> controller = Robolectric.buildService(type, next).create().startCommand(0, 1);
        started.add(controller);
        return controller;
    }

    private Intent await(String action, int count) throws InterruptedException {
        // Polls every 10 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            // Idling runs the main looper, where LocalBroadcastManager delivers to receiver;
            // without it no broadcast would reach the list.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> found = received(action);
            if (found.size() >= count) {
                // Returns the count-th matching broadcast, so with count 2 the first broadcast of
                // that action is not mistaken for the one awaited.
                return found.get(count - 1);
            }
            // Fails the test once the deadline has passed.
            assertTrue("no " + action, System.currentTimeMillis() < end);
        }
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** DOWNLOAD through AudioCacheService and its FileDownloader; returns the file's path. */
    private String download(String uri, PendingIntent autoplay) throws InterruptedException {
        // EXTRA_AUTOPLAY is true exactly when a PendingIntent is given.
        cache.withIntent(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_AUTOPLAY, autoplay != null).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay)).startCommand(0, 1);
        runNext(FileDownloader.class);
        // Waits for the service's own DOWNLOADED broadcast and returns the path it reports.
        return await(BROADCAST_DOWNLOADED, 1).getStringExtra(EXTRA_TO_PATH);
    }

    @Test
    public void downloadWritesTheFileMarksTheItemAndAutoplays() throws Exception {
        String uri = url("/song.mp3");
        // An explicit, immutable intent to AudioService, so the test can compare the action of the
        // service it starts.
        Intent play = new Intent("com.mivorio.dev378700.app441919.audio.action.PLAY").setClassName(app, "com.mivorio.dev378700.app441919.AudioService");
        String path = download(uri, PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));

        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The cache now maps the URL to that same path.
        assertEquals(path, cache.get().getFilePath(uri));
        CacheItem item = cache.get().getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // Autoplay shows up as the PendingIntent's service start, the next one queued after the
        // downloader.
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());

        // Asked again, the file is already in the cache: no download, so no download notification.
        send(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
        // The service has left foreground mode: with the file already cached, no download
        // notification remains.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorIsAnErrorAndLeavesNoFile() throws Exception {
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = url(path);
            // Cleared on each pass, so await with a count of 1 sees only this URL's broadcasts.
            broadcasts.clear();
            send(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
            runNext(FileDownloader.class);

            assertEquals(uri, await(FileDownloader.ACTION_ERROR, 1).getStringExtra(EXTRA_FROM_URI));
            // The service's error text names the cause: the text/html content type for the page,
            // the status code for the missing file.
            assertTrue(await(BROADCAST_ERROR, 1).getStringExtra(EXTRA_FILE).contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheState.ERROR, cache.get().getItem(uri).state);
            // Neither a complete nor a partial file remains at the cache path.
            assertFalse(new File(cache.get().getFilePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = url("/song.mp3");
        // A null autoplay, so only the download is checked.
        String path = download(uri, null);

        send(ACTION_DELETE, EXTRA_FROM_URI, uri);

        assertEquals(path, await(BROADCAST_DELETED, 1).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.get().getItem(uri).cached);
    }

    @Test
    public void saveThenLoadGivesBackTheSameMap() throws Exception {
        AudioCacheService service = cache.get();
        // Entries set directly on the service, with a progress value, a flag and two states, so
        // the saved data is not empty.
        service.setItemProgressStatus("a", 1234, CacheItem.CacheState.PAUSED);
        service.setItemFlag("b", true);
        service.setItemStatus("b", CacheItem.CacheState.DOWNLOADED);
        String name = "test_cache.dat";

        send(ACTION_SAVE_CACHE, EXTRA_FILENAME, name);
        runNext(AudioCacheSaver.class);
        await(BROADCAST_SAVED, 1);
        // Kept so it can be compared with the map the loader produces.
        AudioCacheMap saved = AudioCacheService.getCache(name);
        send(ACTION_LOAD_CACHE, EXTRA_FILENAME, name);
        runNext(AudioCacheLoader.class);
        await(LOADED, 1);

        AudioCacheMap loaded = AudioCacheService.getCache(name);
        // The load builds a new map rather than handing back the saved one.
        assertNotSame(saved, loaded);
        assertEquals(1234, loaded.getItem("a").progress);
        assertTrue(loaded.isDownloaded("b"));
        // Comparing the bytes from writeTo checks every entry, not only the two read back above.
        assertArrayEquals(bytes(saved), bytes(loaded));
    }

    private static byte[] bytes(AudioCacheMap map) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // DataOutputStream keeps no buffer, so the bytes are in out without a flush.
        map.writeTo(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoPartialFile() throws Exception {
        String uri = url("/big.mp3");
        // The downloader is started directly, without AudioCacheService, with its target file in
        // the cache directory.
        File file = new File(app.getCacheDir(), "big.mp3");
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                new Intent(app, FileDownloader.class).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TO_PATH, file.getPath()))
                .create().startCommand(0, 1);
        // A progress broadcast means bytes are flowing while the server, stalled at 3 MiB, has not
        // finished.
        await(FileDownloader.ACTION_PROGRESS, 1);

        // Start id 2 delivers ACTION_CANCEL to the same running instance.
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(EXTRA_FROM_URI, uri)).startCommand(0, 2);
        // The cancel makes the service stop itself.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy(); // the system's part for a service that stopped itself
        // Unblocks the server handler, so the connection the worker reads from does not stay
        // stalled.
        release.countDown();

        await(FileDownloader.ACTION_CANCELLED, 2); // the second one comes from the stopped worker
        // No DOWNLOADED broadcast arrives, even though the server now sends the whole body.
        assertTrue(received(FileDownloader.ACTION_DOWNLOADED).isEmpty());
        assertFalse(file.exists());
        // Neither the target nor its .part file is left behind.
        assertFalse(new File(file.getPath() + ".part").exists());

        // A cancel without any extras cancels whatever runs, here nothing.
        Robolectric.buildService(FileDownloader.class, new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class))
                .create().startCommand(0, 1).destroy();
        // A third CANCELLED broadcast, this one from the cancel without extras.
        await(FileDownloader.ACTION_CANCELLED, 3);
    }
}
