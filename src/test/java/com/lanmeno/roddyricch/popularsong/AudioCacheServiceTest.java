/*
 * Exercises AudioCacheService through the object its binder returns, and exercises AudioCacheMap
 * directly. Each test changes cache items, calls host.run() and then checks item state, files on
 * disk and the broadcasts collected by host.record. activateWithDownloadedFile prepares a real
 * one-byte song file and a cache file that lists it as downloaded, so the deletion and eviction
 * tests start from an item whose file exists.
 */
package com.lanmeno.roddyricch.popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URI = "http://localhost/songs/song.mp3";

    private Host host;
    private AudioCacheService cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        host = new Host();
        // onBind's result is cast to a generic LocalBinder to reach the service, which is why
        // setUp suppresses the unchecked warning.
        cache = ((LocalBinder<AudioCacheService>) host.cache.onBind(new Intent())).getService();
    }

    /**
     * Makes a cache file holding URI downloaded at a file of the cache folder current.
     */
    private File activateWithDownloadedFile(String filename) throws IOException {
        // The song file name is fixed, so every caller gets the same path; only the cache file
        // name varies.
        File file = new File(cache.getCacheDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) { out.write(1); }
        try (OutputStream out = host.app.openFileOutput(filename, 0)) {
            // One tab-separated line holding the URI, the file path, true, progress 100 and status
            // DOWNLOADED, ended by a newline.
            out.write((URI + "\t" + file.getPath() + "\ttrue\t100\tDOWNLOADED\n").getBytes(StandardCharsets.UTF_8));
        }
        // host.run() follows activation, and the callers' assertions rely on the item from this
        // file being present afterwards.
        cache.setActiveFile(filename);
        host.run();
        return file;
    }

    @Test
    public void queriesAndSetsItemsThroughTheBinder() {
        List<Intent> changes = host.record(AudioCacheService.broadcast_STATUS);
        assertFalse(cache.hasItem(URI));
        // An unknown key returns an item with an empty key rather than null.
        assertEquals("", cache.getCacheItem(URI).key);

        cache.setItemStatus(URI, CacheItem.Status.QUEUED);
        cache.setItemProgress(URI, 10);
        // Four updates to one key end with progress 40, status DOWNLOADING and the flag set, and
        // isDownloaded then reports true even though no path was ever set.
        cache.setItemProgressStatus(URI, 40, CacheItem.Status.DOWNLOADING);
        cache.setItemFlag(URI, true);
        host.run();

        CacheItem item = cache.getCacheItem(URI);
        assertTrue(cache.hasItem(URI));
        assertEquals(40, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertTrue(cache.isDownloaded(URI));
        assertEquals("", cache.getItemPath(URI));
        assertEquals("", cache.getItemKey("/nowhere.mp3"));
        assertTrue(cache.getCacheDirectory().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath()));
        // Only two status broadcasts are expected from the four updates, and the second one names
        // DOWNLOADING and the URI.
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra("com.lanmeno.roddyricch.popularsong.extra.STATUS"));
        assertEquals(URI, changes.get(1).getStringExtra(AudioCacheService.extra_FILE));
    }

    @Test
    public void deletesACachedFile() throws IOException {
        File file = activateWithDownloadedFile("delete.dat");
        // getItemKey maps a file path back to its URI; an unknown path, as in the previous test,
        // gives an empty string.
        assertEquals(URI, cache.getItemKey(file.getPath()));
        List<Intent> deleted = host.record(AudioCacheService.broadcast_DELETED);

        // Deletion is requested through onStartCommand with action_DELETE and the URI, the way
        // another component would ask for it.
        cache.onStartCommand(new Intent(AudioCacheService.action_DELETE).putExtra(AudioCacheService.extra_FROM_URI, URI), 0, 1);
        host.run();

        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(URI));
        // Deleting keeps the item but resets it to READY and not downloaded, and the DELETED
        // broadcast carries the removed file's path.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(URI).status);
        assertEquals(1, deleted.size());
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(AudioCacheService.extra_TO_PATH));
        // A second request for an item that is no longer downloaded returns false.
        assertFalse("not downloaded any more", cache.deleteCachedFile(URI));
    }

    @Test
    public void aFileThatCannotBeDeletedIsReported() throws IOException {
        File file = activateWithDownloadedFile("undeletable.dat");
        // Replacing the file with a directory that holds a subdirectory makes the delete fail,
        // since File.delete cannot remove a non-empty directory.
        file.delete();
        new File(file, "inside").mkdirs();
        List<Intent> errors = host.record(AudioCacheService.broadcast_ERROR);

        // The request is accepted (true) even though the delete then fails; the failure arrives as
        // an ERROR broadcast with the unable_to_delete_file message, and the item stays
        // downloaded.
        assertTrue(cache.deleteCachedFile(URI));
        host.run();

        assertTrue(file.exists());
        assertTrue(cache.isDownloaded(URI));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                errors.get(0).getStringExtra(AudioCacheService.extra_ERROR_MESSAGE));
    }

    @Test
    public void withoutStorageNothingIsDeleted() throws IOException {
        File file = activateWithDownloadedFile("nostorage.dat");
        // With external storage reported as removed, deleteCachedFile returns false and leaves
        // both the file and the item untouched.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        assertFalse(cache.deleteCachedFile(URI));
        host.run();

        assertTrue(file.exists());
        assertTrue(cache.isDownloaded(URI));
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedItemAndItsFile() throws IOException {
        File file = activateWithDownloadedFile("full.dat");
        List<Intent> deleted = host.record(AudioCacheService.broadcast_DELETED);

        // Adding defaultCacheSize() fresh keys after URI pushes out URI, the least recently used,
        // together with its file; the first new key, URI + 0, is kept.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) { cache.setItemStatus(URI + i, CacheItem.Status.READY); }
        host.run();

        assertFalse(cache.hasItem(URI));
        assertTrue(cache.hasItem(URI + 0));
        assertFalse(file.exists());
        // The DELETED broadcast sent for the eviction carries the evicted URI.
        assertEquals(URI, deleted.get(0).getStringExtra(AudioCacheService.extra_FROM_URI));
    }

    @Test
    public void mapRules() throws IOException {
        // Two maps of the same size, both with null as second argument; b is present in both, so
        // merge has to choose between them.
        AudioCacheMap map = new AudioCacheMap(3, null);
        map.setPath("a", "/a.mp3");
        map.setStatus("b", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(3, null);
        other.setPath("b", "/b.mp3");
        other.setProgress("c", 5, CacheItem.Status.ERROR);

        // merge: the other's items join, replacing those of the same key
        map.merge(other);
        // b took the other map's path, and its status is READY because the other map only set its
        // path; c came over with ERROR, and a is still found from its path.
        assertEquals("/b.mp3", map.getPath("b"));
        assertEquals(CacheItem.Status.READY, map.getStatus("b"));
        assertEquals(CacheItem.Status.ERROR, map.getStatus("c"));
        assertEquals("a", map.getKey("/a.mp3"));

        // the saved form reads back the same items, least recently used first
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Round trip: writing, reading into a fresh map and writing again must give identical
        // text, so order and fields survive a save.
        map.write(saved);
        AudioCacheMap read = new AudioCacheMap(3, null);
        read.read(new ByteArrayInputStream(saved.toByteArray()));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        read.write(again);
        assertEquals(saved.toString("UTF-8"), again.toString("UTF-8"));
        try {
            // A line with only two tab-separated fields must make read throw IOException.
            read.read(new ByteArrayInputStream("a\tb\n".getBytes(StandardCharsets.UTF_8)));
            throw new AssertionError("a broken line was read");
        } catch (IOException expected) {
            // pass
        }
    }

    @Test
    public void newFilePathsAreUniqueInTheCacheFolder() throws IOException {
        AudioCacheMap map = new AudioCacheMap(3, null);
        // The query string is ignored and the URL's last path segment becomes the file name inside
        // the cache folder.
        File first = new File(map.newFilePath("http://localhost/songs/song.mp3?x=1"));
        assertEquals(new File(map.getDirectory(), "song.mp3"), first);
        first.getParentFile().mkdirs();
        first.createNewFile();
        // Once song.mp3 exists on disk, another URL ending in song.mp3 gets song-1.mp3; a URL with
        // no file name falls back to audio.
        assertEquals(new File(map.getDirectory(), "song-1.mp3").getPath(), map.newFilePath("http://localhost/other/song.mp3"));
        assertEquals(new File(map.getDirectory(), "audio").getPath(), map.newFilePath("http://localhost/"));
    }
}
