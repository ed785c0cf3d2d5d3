/*
 * Downloads files over HTTP for callers that send start intents, and reports each stage as a local
 * broadcast that carries the request's extras: DOWNLOADING, then one PROGRESS for each chunk with
 * byte counts, then DOWNLOADED, CANCELLED or ERROR with a message. Cancel intents are noted in a
 * concurrent map on the main thread before they join the queue, where the worker skips them. The
 * worker checks that map before connecting, after each chunk and after the copy.
 */
package com.lanmeno.roddyricch.popularsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on the worker thread, through a temporary
 * file beside TO_PATH. CANCEL is caught on the main thread in onStartCommand: it cancels the running
 * request for its FROM_URI and every queued one made before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.lanmeno.roddyricch.popularsong.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.lanmeno.roddyricch.popularsong.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

    /**
     * For each URI, the newest cancel's TIMESTAMP: requests made up to then are cancelled
     */
    private final Map<String, Long> cancelledUntil = new ConcurrentHashMap<>();

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // merge keeps the larger timestamp, and a cancel with no TIMESTAMP uses now.
                // Cancels at 100 and then 50 leave 100, so a request stamped 80 is cancelled and
                // one stamped 120 is not.
                cancelledUntil.merge(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()), Math::max);
            }
        }
        // The cancel intent is still queued by the superclass, so onHandleIntent must drop it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action, so any intent with one, a cancel among them, is
        // skipped here.
        if ((intent == null) || (intent.getAction() != null)) { return; }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // The download is written to TO_PATH plus ".part" and renamed only when complete, so the
        // target never holds a partial file.
        File temp = new File(target.getPath() + ".part");
        // A request cancelled while queued ends here, before any network work.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        // Without OVERWRITE, an existing target is reported as downloaded with no connection made.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) { connection.setRequestProperty("Accept", accept); }
            int code = connection.getResponseCode();
            // A status outside 200 to 299 becomes an IOException, so it is broadcast as ERROR, for
            // example "HTTP 404 Not Found".
            if ((code < 200) || (code > 299)) { throw new IOException("HTTP " + code + " " + connection.getResponseMessage()); }
            // Parameters after the first semicolon are dropped: "audio/mpeg; charset=x" gives
            // "audio/mpeg". With no content type the value is "", which fails only if the list
            // holds "".
            String mimeType = (connection.getContentType() != null) ? connection.getContentType().split(";")[0].trim() : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) { throw new IOException("Unacceptable MIME type " + mimeType); }
            // It is -1 when the server gives no length, and it is passed on as such in every
            // PROGRESS.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                // The copy stops at the end of the stream or at a cancel, with one PROGRESS
                // broadcast for each chunk of up to 8192 bytes.
                for (int count = in.read(buffer); (count >= 0) && !isCancelled(intent); count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = new Intent();
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                    broadcast("PROGRESS", intent, progress);
                }
            }
            // Checked again because the loop may have ended on a cancel; the partial temp file is
            // then removed.
            if (isCancelled(intent)) {
                temp.delete();
                broadcast("CANCELLED", intent, null);
            } else if (temp.renameTo(target)) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Any failure, in connecting, copying or renaming, removes the temp file and reports
            // the exception's message.
            temp.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", intent, error);
        } finally {
            // The connection is closed whatever the outcome.
            if (connection != null) { connection.disconnect(); }
        }
    }

    private boolean isCancelled(Intent request) {
        Long until = cancelledUntil.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request with no TIMESTAMP reads 0, so any cancel for its URI covers it.
        return (until != null) && (request.getLongExtra(EXTRA_TIMESTAMP, 0L) <= until);
    }

    /**
     * Broadcasts the result with the request's extras, and those of more when given.
     */
    private void broadcast(String result, Intent request, Intent more) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras let receivers match the result to its FROM_URI; extras from more
        // are added last and override any key they share.
        intent.putExtras(request);
        if (more != null) { intent.putExtras(more); }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
