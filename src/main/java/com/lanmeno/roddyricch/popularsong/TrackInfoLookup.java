/*
 * Each start() spawns a worker thread that opens the source with MediaMetadataRetriever, reads
 * three tags, releases the retriever and posts the outcome to the main looper. The outcome is a
 * status code, where 0 means no status message, plus a LookupResult wrapping the tags or null. The
 * listener is called only on the main thread, and the cancelled flag is checked there just before
 * each callback.
 */
package com.lanmeno.roddyricch.popularsong;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's artist, album and genre off the main thread, and tells its listener on the main
 * thread: onStatus with STATUS_UNREADABLE or STATUS_NO_TAGS when it found none, then onResult.
 * After cancel() it tells nothing more.
 */
public class TrackInfoLookup {
    public interface Listener {
        void onResult(LookupResult result);

        void onStatus(String message, int code);
    }

    /**
     * Both codes are negative, which leaves 0 to mean success; onStatus is posted only for a
     * nonzero code.
     */
    static final int STATUS_UNREADABLE = -1;
    static final int STATUS_NO_TAGS = -3;

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by cancel() on any thread and read inside the posted runnable on the main thread,
     * hence volatile; it is never reset, so a cancelled instance stays silent even if started
     * again.
     */
    private volatile boolean cancelled;

    public TrackInfoLookup(Listener listener) { this.listener = listener; }

    /**
     * Starts the lookup of a file path or a URL.
     */
    public void start(final String source) {
        // A new thread per call, so calling start twice runs two lookups that report to the same
        // listener and share one cancel flag.
        new Thread(new Runnable() {
            @Override
            public void run() { lookup(source); }
        }, "TrackInfoLookup").start();
    }

    public void cancel() { cancelled = true; }

    private void lookup(String source) {
        TrackInfo info = null;
        String message = null;
        int code = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.contains("://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Only when all three tags are missing is the read treated as empty; a single present
            // tag, for example artist alone, still yields a TrackInfo with null album and genre.
            if ((artist == null) && (album == null) && (genre == null)) {
                message = "No artist, album or genre in " + source;
                code = STATUS_NO_TAGS;
            } else {
                info = new TrackInfo(artist, album, genre);
            }
        } catch (RuntimeException e) {
            // A RuntimeException, such as the IllegalArgumentException thrown for an unreadable
            // source, leaves info null and reports STATUS_UNREADABLE.
            message = "Unable to read " + source;
            code = STATUS_UNREADABLE;
        } finally {
            // The retriever is released on every path; an IOException from release is dropped so
            // the result is still posted.
            try {
                retriever.release();
            } catch (IOException e) {
                // pass
            }
        }
        // Final copies let the anonymous Runnable capture the outcome.
        final String status = message;
        final int statusCode = code;
        // Built even on failure, so onResult is posted in every case, carrying a null TrackInfo
        // when nothing was read.
        final LookupResult result = new LookupResult(info);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // cancelled is read again before onResult, so a listener that calls cancel() from
                // onStatus also suppresses onResult.
                if (!cancelled && (statusCode != 0)) { listener.onStatus(status, statusCode); }
                if (!cancelled) { listener.onResult(result); }
            }
        });
    }
}
