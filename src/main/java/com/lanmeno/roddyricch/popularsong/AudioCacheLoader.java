package com.lanmeno.roddyricch.popularsong;

import android.content.Intent;

import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() { super("AudioCacheLoader", false); }

    @Override
    String work(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // This map has no delete listener, so items it drops while reading delete their files
        // without telling anyone.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            if (!readMap(filename, map)) { return "FILE_NOT_FOUND"; }
        } catch (IOException e) {
            return "ERROR";
        }
        // Registered only after a full read, so a missing or unreadable file leaves nothing
        // registered.
        AudioCacheService.registerCacheMap(filename, map);
        return "LOADED";
    }
}
