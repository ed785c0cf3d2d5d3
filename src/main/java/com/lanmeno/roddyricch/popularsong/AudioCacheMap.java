package com.lanmeno.roddyricch.popularsong;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of one cache file, keyed by source URI, at most maxItems of them: adding one more drops
 * the least recently used item and deletes its downloaded file. Safe to use from several threads.
 * Saved as text, one item a line: key, path, downloaded, progress and status, tab separated.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With maxItems 0 every added item is dropped at once, so EMPTY always stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCache.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int maxItems;
    // Access order, so the first item is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey leaves the access order as it is; get, as in getItem, makes the item the most
     * recently used.
     */
    public synchronized boolean hasItem(String key) { return items.containsKey(key); }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a new empty item, so changes to it never reach the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) { return getItem(key).status; }

    public synchronized boolean isDownloaded(String key) { return getItem(key).downloaded; }

    public synchronized String getPath(String key) { return getItem(key).path; }

    /**
     * Scans every item; "" when no item holds the path.
     */
    public synchronized String getKey(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) { return item.key; }
        }
        return "";
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) { put(key).status = status; }
        // The listener is called after the lock is released, so it runs without holding the map.
        statusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) { put(key).progress = progress; }

    public void setProgress(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = put(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) { put(key).downloaded = downloaded; }

    public synchronized void setPath(String key, String path) { put(key).path = path; }

    /**
     * Every item of other goes into this map, replacing the item of the same key.
     */
    public void merge(AudioCacheMap other) {
        // Copies under other's lock, then adds under this one, never holding both, so two maps
        // merging into each other cannot deadlock. The same CacheItem objects then sit in both
        // maps.
        if (other == this) { return; }
        List<CacheItem> others;
        synchronized (other) { others = new ArrayList<>(other.items.values()); }
        synchronized (this) {
            for (CacheItem item : others) { add(item); }
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "PopularSong").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the URI's last path segment, made unique with a
     * number when such a file exists or an item holds that path: "song.mp3", then "song-1.mp3".
     */
    public String newFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // A URI with no path segment, such as a bare host, gives "audio".
        if ((name == null) || name.isEmpty()) { name = "audio"; }
        // A leading dot does not start an extension: ".mp3" is followed by ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || !getKey(file.getAbsolutePath()).isEmpty(); i++) { file = new File(getDirectory(), base + "-" + i + extension); }
        return file.getAbsolutePath();
    }

    /**
     * Writes the least recently used item first, so reading the file back restores the same order.
     * Flushed but not closed, because the caller owns the stream.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        for (CacheItem item : items.values()) {
            writer.write(item.key + "\t" + item.path + "\t" + item.downloaded + "\t" + item.progress + "\t" + item.status.name() + "\n");
        }
        writer.flush();
    }

    public synchronized void read(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // Limit -1 keeps trailing empty fields, so an item with an empty path still splits
            // into 5.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) { throw new IOException("Not a cache line: " + line); }
            CacheItem item = new CacheItem(fields[0]);
            item.path = fields[1];
            // Anything but "true", in any case, reads as false and never throws.
            item.downloaded = Boolean.parseBoolean(fields[2]);
            try {
                // NumberFormatException is an IllegalArgumentException, so both parse failures
                // land in the catch below.
                item.progress = Integer.parseInt(fields[3]);
                item.status = CacheItem.Status.valueOf(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache line: " + line, e);
            }
            // Items read before a bad line stay in the map. A file of more than maxItems lines
            // keeps the last ones and deletes the downloaded files of the ones dropped.
            add(item);
        }
    }

    private void statusChanged(String key, CacheItem.Status status) {
        // Read once, so the null check and the call see the same listener.
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) { listener.onItemStatusChanged(key, status); }
    }

    /**
     * Creating a missing item can drop the least recently used one.
     */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            add(item);
        }
        return item;
    }

    private void add(CacheItem item) {
        // Putting an existing key replaces its item and makes it the most recently used.
        items.put(item.key, item);
        // Made after the put, so the new item is last and is dropped only when maxItems is 0.
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > maxItems) {
            CacheItem dropped = eldest.next();
            eldest.remove();
            // Only a downloaded item has a file to delete; a file already gone counts as success.
            // The listener runs with the map locked.
            if (dropped.downloaded) {
                File file = new File(dropped.path);
                boolean success = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) { listener.onFileDeleted(dropped.key, dropped.path, success); }
            }
        }
    }
}
