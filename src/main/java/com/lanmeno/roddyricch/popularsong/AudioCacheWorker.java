package com.lanmeno.roddyricch.popularsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the cache's saver, loader and updater: each request is worked on a worker thread, and
 * its result is broadcast locally as com.lanmeno.roddyricch.popularsong.NAME.broadcast.RESULT
 * with the request's extras. A request still at work when the service is destroyed is broadcast
 * CANCELLED instead.
 */
abstract class AudioCacheWorker extends IntentService {
    static final String EXTRA_PREFIX = "com.lanmeno.roddyricch.popularsong.extra.";

    private final String broadcastPrefix;
    private final boolean foreground;
    private Intent work;

    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.broadcastPrefix = "com.lanmeno.roddyricch.popularsong." + name + ".broadcast.";
        this.foreground = foreground;
    }

    /**
     * Does the work of one request and returns the result to broadcast.
     */
    abstract String work(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        // A null intent does nothing and broadcasts nothing.
        if (intent == null) { return; }
        // Shares a lock with onDestroy, so a request gets exactly one broadcast: its result or
        // CANCELLED, whichever clears work first.
        synchronized (this) { work = intent; }
        if (foreground) {
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .build());
        }
        String result = work(intent);
        // true removes the notification as well.
        if (foreground) { stopForeground(true); }
        synchronized (this) {
            if (work != null) { broadcast(result, intent); }
            work = null;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (work != null) { broadcast("CANCELLED", work); }
            work = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the app's private cache file into the map; false when there is no such file.
     */
    final boolean readMap(String filename, AudioCacheMap map) throws IOException {
        // Only a missing file gives false. Other read errors propagate and may leave the map
        // partly filled.
        try (InputStream stream = openFileInput(filename)) {
            map.read(stream);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    final void writeMap(String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream stream = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(stream);
        }
    }

    private void broadcast(String result, Intent request) {
        Intent intent = new Intent(broadcastPrefix + result);
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of an
        // intent must be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go along, so a receiver can tell which request ended.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
