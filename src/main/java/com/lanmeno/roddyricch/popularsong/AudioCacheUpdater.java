package com.lanmeno.roddyricch.popularsong;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download, KEY downloaded at PATH, in the cache file AUDIO_CACHE_FILENAME:
 * in the map registered for it, else in the one read from the file, else in a new one; then
 * writes the file.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() { super("AudioCacheUpdater", true); }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // A missing file leaves the new map empty and the update goes on. This map is not
                // registered, so only the file gets the change.
                readMap(filename, map);
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setDownloaded(key, true);
            // Path and downloaded are set before the status, so anyone told of the status sees the
            // whole item.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            writeMap(filename, map);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
