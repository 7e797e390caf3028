/*
 * Tests the download cache end to end against a loopback HttpServer, driving AudioCacheService,
 * FileDownloader and AudioCacheSaver through intents whose action and extra names are built from
 * X. The cache maps that AudioCacheService keeps by file name are static, so forget runs both
 * before and after each test so that no map carries over from one test to the next. A test starts
 * the Host, fetches the running service, sends intents, then waits on a Condition made by exists,
 * state or loaded. The /slow path pairs with the started and release latches so that a test can
 * act while a download is still in progress.
 */
package com.dranelix.LaguThomasAryaOffline;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dranelix.LaguThomasAryaOffline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache, with remote tracks from a server on loopback: /slow waits for the test
 * after its first bytes, .html is served as text/html.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for action and extra names; send joins it, for example into
     * "AudioCache.action.DOWNLOAD" with "extra.FROM_URI".
     */
    private static final String X = "com.dranelix.LaguThomasAryaOffline.";
    private final Host host = new Host();
    /**
     * Thirty thousand zero bytes served as every response body;
     * downloadIsCachedAndSavedThenDeleted checks that the cached file has this length.
     */
    private final byte[] song = new byte[30000];
    /**
     * Counted down by the handler once a /slow response has sent its first 1000 bytes, so the test
     * knows the download is under way.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Holds a /slow response after its first bytes until the test counts it down, or until 10
     * seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; holds
     * the Accept header of the latest request.
     */
    private volatile String accept;
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        forget();
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                accept = exchange.getRequestHeaders().getFirst("Accept");
                // Only paths ending in .html get text/html; refusedTypeEndsInErrorWithoutFile
                // relies on the cache rejecting that type.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
                // Sends a fixed length of 30000 before any body bytes, so the client knows the
                // full size from the headers.
                exchange.sendResponseHeaders(200, song.length);
                OutputStream out = exchange.getResponseBody();
                // The first 1000 bytes are flushed before a /slow response waits, so the
                // downloader has data in hand when started is counted down.
                out.write(song, 0, 1000);
                out.flush();
                if (path.startsWith("/slow")) {
                    started.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                // The remaining 29000 bytes, which for /slow are sent only after release or the
                // timeout.
                out.write(song, 1000, song.length - 1000);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Releases any /slow handler still waiting before the server stops, so it does not sit out
        // its 10 second timeout.
        release.countDown();
        server.stop(0);
        forget();
    }

    @Test
    public void downloadIsCachedAndSavedThenDeleted() {
        host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = url("song.ogg");
        send("DOWNLOAD", "FROM_URI", uri);
        // The saved audio_cache.dat file appearing is the sign that the download has finished and
        // been recorded.
        assertTrue(host.waitFor(exists(host.app.getFileStreamPath("audio_cache.dat"), true), 5000));
        File file = new File(cache.getCachedPath(uri));
        assertEquals(song.length, file.length());
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals("audio/*", accept);
        // A second request for a track that is already downloaded must still take the service out
        // of the foreground.
        send("DOWNLOAD", "FROM_URI", uri);
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DELETE", "FROM_URI", uri);
        assertTrue(host.waitFor(exists(file, false), 5000));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteEndingAfterTheServiceIsRecordedInItsMap() throws IOException {
        host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        final String uri = "http://a/1.ogg";
        // Builds a downloaded entry with a real empty file by hand, with no server involved.
        cache.cache.setPath(uri, "1.ogg");
        cache.setItemDownloaded(uri, true);
        File file = new File(cache.getCachedPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Keeps the map itself because the service is destroyed before the deletion ends; the
        // condition reads this map, not the service.
        final AudioCacheMap map = cache.cache;
        assertTrue(cache.deleteItem(uri));
        cache.onDestroy();
        assertTrue(host.waitFor(new Host.Condition() {
            @Override
            public boolean holds() {
                return !map.isCached(uri);
            }
        }, 5000));
        assertFalse(file.exists());
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = url("slow.ogg");
        // Queues only; the FileDownloader intent that the queue starts is picked up below from the
        // started services.
        cache.queueDownload(uri);
        // The host runs a download to its end before it delivers the next intent: the test delivers
        // the download and the cancel itself.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 1);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        downloader.withIntent(new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", cache.currentFilename)).startCommand(0, 2);
        // Releases the rest of the body only after the cancel intent has been delivered, so the
        // cancel arrives mid-download.
        release.countDown();
        assertTrue(host.waitFor(state(cache, uri, CacheState.CANCELLED), 5000));
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void refusedTypeEndsInErrorWithoutFile() {
        host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = url("page.html");
        send("DOWNLOAD", "FROM_URI", uri);
        assertTrue(host.waitFor(state(cache, uri, CacheState.ERROR), 5000));
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsTheSameEntries() {
        host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // One entry with a size, a downloaded flag and a path, and one in ERROR, so that the save
        // and load round trip covers both kinds.
        cache.setItemSizeAndStatus("http://a/1.ogg", 42, CacheState.DOWNLOADED);
        cache.setItemDownloaded("http://a/1.ogg", true);
        cache.cache.setPath("http://a/1.ogg", "1.ogg");
        cache.setItemStatus("http://a/2.ogg", CacheState.ERROR);
        send("SAVE_CACHE", "FILENAME", "copy.dat");
        host.settle();
        send("LOAD_CACHE", "FILENAME", "copy.dat");
        // Waits for a map under copy.dat that is a different object from the live one, meaning it
        // was read from the file.
        assertTrue(host.waitFor(loaded("copy.dat", cache.cache), 5000));
        for (String uri : new String[] {"http://a/1.ogg", "http://a/2.ogg"}) {
            assertEquals(text(cache.getItem(uri)), text(AudioCacheService.getCacheMap("copy.dat").getItem(uri)));
        }
        // Drops the in-memory map, so the second load must come from the file that is still on
        // disk.
        AudioCacheService.putCacheMap("copy.dat", null);
        send("LOAD_CACHE", "FILENAME", "copy.dat");
        assertTrue(host.waitFor(loaded("copy.dat", null), 5000));
    }

    @Test
    public void startMergesTheActivityCacheFileAndDeletesIt() {
        // A capacity of 8 with no delete callback; this map stands in for a cache file written by
        // the activity.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setState("http://a/old.ogg", CacheState.DOWNLOADED);
        AudioCacheService.putCacheMap("Audio622764_cache.dat", old);
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(X + "extra.FILENAME", "Audio622764_cache.dat"));
        host.settle();
        // Removes the map from memory, so only the file on disk holds the old entry when the
        // service starts.
        AudioCacheService.putCacheMap("Audio622764_cache.dat", null);
        File file = host.app.getFileStreamPath("Audio622764_cache.dat");
        assertTrue(file.exists());

        host.start();
        assertTrue(host.waitFor(exists(file, false), 5000));
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheState.DOWNLOADED, cache.getItem("http://a/old.ogg").state);
        // The service's own map is the one registered under audio_cache.dat, and the activity's
        // file is then reported as not found.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat") == cache.cache);
        assertTrue(AudioCacheService.wasNotFound(cache, "Audio622764_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() {
        host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = url("song.ogg");
        String path = new File(cache.getCachePath(), "other.ogg").getPath();
        new File(cache.getCachePath()).mkdirs();
        // Starts FileDownloader directly with an explicit destination path and cache file name,
        // bypassing AudioCacheService.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(X + "extra.FROM_URI", uri)
                .putExtra(X + "extra.TO_PATH", path).putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        assertTrue(host.waitFor(exists(host.app.getFileStreamPath("other.dat"), true), 5000));
        send("LOAD_CACHE", "FILENAME", "other.dat");
        assertTrue(host.waitFor(loaded("other.dat", null), 5000));
        assertTrue(AudioCacheService.getCacheMap("other.dat").isCached(uri));
        assertEquals(path, AudioCacheService.getCacheMap("other.dat").getCachedPath(uri));
        // The entry lands only in other.dat; the service's own map does not record it as
        // downloaded.
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void failedDownloadForTheFormerCacheFileEndsTheForeground() {
        host.start();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = url("page.html");
        // The download will fail on the text/html type; switching to other.dat right after means
        // the failure belongs to the former cache file.
        cache.queueDownload(uri);
        cache.loadCache("other.dat", false);
        assertTrue(host.waitFor(new Host.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(cache).isForegroundStopped();
            }
        }, 5000));
        assertFalse(cache.isPending(uri) || cache.isDownloaded(uri));
    }

    @Test
    public void pastCapacityTheOldestFileIsDeleted() throws IOException {
        final String[] told = new String[1];
        // A capacity of 1 means a second entry pushes out the first; the callback reports the
        // removed uri and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleted(String uri, String path, boolean deleted) {
                // An array element, because the anonymous class can only capture final locals.
                told[0] = uri + " " + deleted;
            }
        });
        map.setPath("a", "a.ogg");
        File file = new File(map.getCachedPath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Adding b goes over capacity, so a's file is deleted and the callback receives "a true".
        map.setState("b", CacheState.QUEUED);
        assertTrue(host.waitFor(exists(file, false), 5000));
        assertEquals("a true", told[0]);
        assertFalse(map.contains("a"));
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void send(String action, String extra, String value) {
        host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(X + "extra." + extra, value));
    }

    private static String text(CacheItem item) {
        // Joins state, pinned, path and size, so one assertEquals compares two items field by
        // field and shows every field when they differ.
        return item.state + " " + item.pinned + " " + item.filePath + " " + item.size;
    }

    private static void forget() {
        // Every cache file name the tests use; clearing them keeps the static maps from leaking
        // between tests.
        for (String name : new String[] {"audio_cache.dat", "copy.dat", "other.dat", "Audio622764_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private static Host.Condition exists(final File file, final boolean exists) {
        return new Host.Condition() {
            @Override
            public boolean holds() {
                return file.exists() == exists;
            }
        };
    }

    private static Host.Condition state(final AudioCacheService cache, final String uri, final CacheState state) {
        return new Host.Condition() {
            @Override
            public boolean holds() {
                return cache.getItem(uri).state == state;
            }
        };
    }

    private static Host.Condition loaded(final String filename, final AudioCacheMap before) {
        return new Host.Condition() {
            @Override
            public boolean holds() {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // With before set to null this holds as soon as any map is registered under the
                // name.
                return (map != null) && (map != before);
            }
        };
    }
}
