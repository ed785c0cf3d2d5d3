package com.lanmeno.roddyricch.popularsong;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() { super("AudioCacheSaver", true); }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no map registered for the file there is nothing to write, so the file is left as it
        // is.
        if (map == null) { return "ERROR"; }
        try {
            writeMap(filename, map);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
