/*
 * Runs the cache service's real download, save, load and merge work against a local HttpServer.
 * Its contexts serve a song, a different song with no content type, an HTML page, a song that
 * pauses halfway, and a 404 for everything else. Each test activates its own cache file, drives
 * the service with intents or direct calls, calls host.run() and then checks files on disk, cache
 * files read back through AudioCacheMap, item statuses and recorded broadcasts. The slow context
 * blocks on a latch that the cancel test and tearDown release.
 */
package com.lanmeno.roddyricch.popularsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The downloader, saver, loader and updater, as AudioCacheService starts them, fetching from an
 * HTTP server of the test's own on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest {
    /**
     * Two different bodies, so a test can tell which URL's bytes ended up in which file.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER_SONG = "ID3 another song".getBytes(StandardCharsets.UTF_8);

    /**
     * Holds the /slow/ handler after the first half of its body until counted down; each test
     * instance gets a new latch, so every test starts with it closed.
     */
    private final CountDownLatch slowSongGoesOn = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 asks the system for a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/songs/", exchange -> reply(exchange, 200, "audio/mpeg", false));
        // This context sends no Content-Type header at all.
        server.createContext("/other/", exchange -> {
            exchange.sendResponseHeaders(200, OTHER_SONG.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(OTHER_SONG); }
        });
        server.createContext("/page/", exchange -> reply(exchange, 200, "text/html; charset=utf-8", false));
        server.createContext("/slow/", exchange -> reply(exchange, 200, "audio/mpeg", true));
        // The root context catches every path that no longer prefix matches, such as /missing/,
        // and answers 404.
        server.createContext("/", exchange -> reply(exchange, 404, "text/plain", false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        cache = host.cache;
    }

    @After
    public void tearDown() {
        // Released first so that a /slow/ handler still waiting is not left blocked when the
        // server stops.
        slowSongGoesOn.countDown();
        server.stop(0);
    }

    private void reply(HttpExchange exchange, int code, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A slow reply declares twice the song length, so after the flush the client has only half
        // the body and keeps waiting until the latch opens or 20 seconds pass.
        exchange.sendResponseHeaders(code, SONG.length * (slow ? 2 : 1));
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(SONG);
            if (slow) {
                out.flush();
                try {
                    slowSongGoesOn.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // On interrupt the body is closed short of its declared length.
                    return;
                }
                out.write(SONG);
            }
        }
    }

    /**
     * Sends action_DOWNLOAD for uri with startId 1 and runs the host; with autoplay it adds a
     * broadcast PendingIntent for the action play, which the first test expects to see sent.
     */
    private void download(String uri, boolean autoplay) {
        Intent intent = new Intent(AudioCacheService.action_DOWNLOAD).putExtra(AudioCacheService.extra_FROM_URI, uri);
        if (autoplay) {
            intent.putExtra(AudioCacheService.extra_AUTOPLAY, true).putExtra(AudioCacheService.extra_AUTOPLAY_INTENT,
                    PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        }
        cache.onStartCommand(intent, 0, 1);
        host.run();
    }

    private AudioCacheMap readCacheFile(String filename) throws IOException {
        // Reads a saved cache file into a fresh map of the default size, separate from the
        // service's in-memory items.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = host.app.openFileInput(filename)) { map.read(in); }
        return map;
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws IOException {
        cache.setActiveFile("download.dat");
        host.run();
        List<Intent> results = host.record(AudioCacheService.broadcast_DOWNLOADED, AudioCacheService.broadcast_ALREADY_IN_CACHE, AudioCacheService.broadcast_SAVED);
        String uri = base + "/songs/first.mp3";

        download(uri, true);

        // The file is named after the URL's last segment inside the cache folder and holds exactly
        // the bytes served.
        File file = new File(cache.getItemPath(uri));
        assertEquals(new File(cache.getCacheDirectory(), "first.mp3"), file);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
        assertTrue(cache.isDownloaded(uri));
        // Order matters: DOWNLOADED is recorded before SAVED, and play is the first broadcast the
        // app sent.
        assertEquals(AudioCacheService.broadcast_DOWNLOADED, results.get(0).getAction());
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals(AudioCacheService.broadcast_SAVED, results.get(1).getAction());
        assertTrue(readCacheFile("download.dat").isDownloaded(uri));

        // Asking again for a downloaded URI answers ALREADY_IN_CACHE instead of fetching it.
        download(uri, false);
        assertEquals(AudioCacheService.broadcast_ALREADY_IN_CACHE, results.get(2).getAction());
    }

    @Test
    public void aSongAlreadyInTheCacheLeavesTheNextDownloadSaved() throws IOException {
        cache.setActiveFile("again.dat");
        host.run();
        download(base + "/songs/a.mp3", false);
        // The second request for a.mp3 finds it in the cache; the download of b that follows must
        // still be saved to the file, and by the end the service must have left the foreground.
        download(base + "/songs/a.mp3", false);

        download(base + "/songs/b.mp3", false);

        assertTrue(readCacheFile("again.dat").isDownloaded(base + "/songs/b.mp3"));
        assertTrue("no longer foreground", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void songsOfOneFileNameEnqueuedTogetherGetTheirOwnFiles() throws IOException {
        cache.setActiveFile("samename.dat");
        host.run();

        // Both are queued before anything runs, and both URLs end in f.mp3, so the second needs
        // its own path rather than overwriting the first; each file must hold its own server's
        // bytes.
        cache.enqueueDownload(base + "/songs/f.mp3");
        cache.enqueueDownload(base + "/other/f.mp3");
        host.run();

        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getItemPath(base + "/songs/f.mp3")).toPath()));
        assertArrayEquals(OTHER_SONG, Files.readAllBytes(new File(cache.getItemPath(base + "/other/f.mp3")).toPath()));
    }

    @Test
    public void aFailedDownloadLeavesNoFile() {
        cache.setActiveFile("failed.dat");
        host.run();
        List<Intent> errors = host.record(AudioCacheService.broadcast_ERROR);

        // One URL answers 404 and the other serves text/html; each ends as ERROR and not
        // downloaded.
        for (String uri : new String[] { base + "/missing/gone.mp3", base + "/page/index.mp3" }) {
            download(uri, false);
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
            assertFalse(cache.isDownloaded(uri));
        }

        // The text in each error broadcast's extra_FILE names the cause: first 404, then
        // text/html.
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.extra_FILE).contains("404"));
        assertTrue(errors.get(1).getStringExtra(AudioCacheService.extra_FILE).contains("text/html"));
        // Neither failure leaves a file, partial or otherwise, in the cache folder.
        assertArrayEquals(new String[0], new File(cache.getCacheDirectory()).list());
    }

    @Test
    public void cancelsADownloadUnderWay() {
        cache.setActiveFile("cancel.dat");
        host.run();
        List<Intent> cancelled = host.record("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.CANCELLED");
        String uri = base + "/slow/long.mp3";
        // The slow reply holds the download at half its length, so the status is still DOWNLOADING
        // here.
        download(uri, false);
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(uri).status);

        // The cancel comes first and only then does the latch open so the server thread can
        // finish; exactly one CANCELLED broadcast must follow, with status CANCELLED and no file
        // left.
        cache.cancelDownload(uri);
        host.run();
        slowSongGoesOn.countDown();
        host.run();

        assertEquals(1, cancelled.size());
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).status);
        assertArrayEquals(new String[0], new File(cache.getCacheDirectory()).list());
    }

    @Test
    public void savesTheCacheAndLoadsItBack() {
        cache.setActiveFile("saved.dat");
        host.run();
        List<Intent> results = host.record(AudioCacheService.broadcast_SAVED, AudioCacheService.broadcast_LOADED, AudioCacheService.broadcast_ERROR);
        cache.setItemProgressStatus("http://localhost/a.mp3", 50, CacheItem.Status.CANCELLED);
        // The same intent is sent twice: the first save writes, the second finds nothing changed
        // and sends no broadcast, so only one result is recorded.
        Intent save = new Intent(AudioCacheService.action_SAVE_CACHE).putExtra(AudioCacheService.extra_ONLY_IF_CHANGED, true);

        cache.onStartCommand(save, 0, 1);
        host.run();
        cache.onStartCommand(save, 0, 2);
        host.run();
        assertEquals("unchanged since the save", 1, results.size());
        // A save without the flag writes regardless, producing the SAVED broadcast at index 1.
        cache.onStartCommand(new Intent(AudioCacheService.action_SAVE_CACHE), 0, 3);
        host.run();
        // b is added after the last save, so it is not in the file, yet it must still be present
        // after the load; a's progress of 50 comes back from the file.
        cache.setItemStatus("http://localhost/b.mp3", CacheItem.Status.READY);
        cache.onStartCommand(new Intent(AudioCacheService.action_LOAD_CACHE), 0, 4);
        host.run();

        assertEquals(AudioCacheService.broadcast_SAVED, results.get(1).getAction());
        assertEquals(AudioCacheService.broadcast_LOADED, results.get(2).getAction());
        assertEquals(50, cache.getCacheItem("http://localhost/a.mp3").progress);
        assertTrue("kept while loading", cache.hasItem("http://localhost/b.mp3"));

        // Loading a cache file that does not exist gives an ERROR broadcast.
        cache.onStartCommand(new Intent(AudioCacheService.action_LOAD_CACHE).putExtra(AudioCacheService.extra_FILENAME, "nothing.dat"), 0, 5);
        host.run();
        assertEquals(AudioCacheService.broadcast_ERROR, results.get(3).getAction());
    }

    /**
     * Makes current a file with item a, and writes another file holding item b.
     */
    private void activateWithItemAAndAFileWithItemB(String current, String other) throws IOException {
        try (OutputStream out = host.app.openFileOutput(other, 0)) {
            // Item b with an empty path, flag false, progress 0 and status READY, in the
            // tab-separated layout the service reads.
            out.write("http://localhost/b.mp3\t\tfalse\t0\tREADY\n".getBytes(StandardCharsets.UTF_8));
        }
        cache.setActiveFile(current);
        host.run();
        cache.setItemStatus("http://localhost/a.mp3", CacheItem.Status.READY);
    }

    @Test
    public void switchesTheActiveFile() throws IOException {
        // z is set before any file is active and must end up in first.dat once that file is
        // activated and later left.
        cache.setItemStatus("http://localhost/z.mp3", CacheItem.Status.READY);
        activateWithItemAAndAFileWithItemB("first.dat", "second.dat");

        // Switching saves the items to first.dat and replaces the in-memory items with those of
        // second.dat, so a is gone and b is present.
        cache.setActiveFile("second.dat");
        host.run();

        assertTrue(readCacheFile("first.dat").hasItem("http://localhost/a.mp3"));
        assertTrue("gathered before any file was active", readCacheFile("first.dat").hasItem("http://localhost/z.mp3"));
        assertTrue(cache.hasItem("http://localhost/b.mp3"));
        assertFalse(cache.hasItem("http://localhost/a.mp3"));
    }

    @Test
    public void mergesAnotherCacheFileOnce() throws IOException {
        activateWithItemAAndAFileWithItemB("main.dat", "other.dat");
        List<Intent> loaded = host.record(AudioCacheService.broadcast_LOADED);

        // Merging adds b to the active items while keeping a, reports LOADED with the merged
        // file's name and deletes that file.
        cache.loadAndMerge("other.dat");
        host.run();

        assertEquals("other.dat", loaded.get(0).getStringExtra(AudioCacheService.extra_FILENAME));
        assertTrue(cache.hasItem("http://localhost/a.mp3"));
        assertTrue(cache.hasItem("http://localhost/b.mp3"));
        assertFalse(host.app.getFileStreamPath("other.dat").exists());
        // Repeat requests, for the file already merged and for one already found absent, must
        // start no further service.
        cache.loadAndMerge("other.dat");
        cache.loadAndMerge("absent.dat");
        host.run();
        cache.loadAndMerge("absent.dat");
        assertNull("neither is asked for again", shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void recordsADownloadForAnotherCacheFile() throws IOException {
        cache.setActiveFile("current.dat");
        host.run();
        List<Intent> downloaded = host.record(AudioCacheService.broadcast_DOWNLOADED);
        // A downloader broadcast naming a cache file other than the active one, sent through
        // LocalBroadcastManager with the default category.
        Intent broadcast = new Intent("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.extra_FROM_URI, "http://localhost/c.mp3")
                .putExtra(AudioCacheService.extra_TO_PATH, "/music/c.mp3")
                .putExtra("com.lanmeno.roddyricch.popularsong.extra.AUDIO_CACHE_FILENAME", "elsewhere.dat");

        android.support.v4.content.LocalBroadcastManager.getInstance(host.app).sendBroadcast(broadcast);
        host.run();

        // The download is recorded into elsewhere.dat with its path and DOWNLOADED status, the
        // DOWNLOADED broadcast carries the path, and c is not added to the active items.
        AudioCacheMap elsewhere = readCacheFile("elsewhere.dat");
        assertTrue(elsewhere.isDownloaded("http://localhost/c.mp3"));
        assertEquals("/music/c.mp3", elsewhere.getPath("http://localhost/c.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, elsewhere.getStatus("http://localhost/c.mp3"));
        assertEquals("/music/c.mp3", downloaded.get(0).getStringExtra(AudioCacheService.extra_TO_PATH));
        assertFalse(cache.hasItem("http://localhost/c.mp3"));
    }
}
