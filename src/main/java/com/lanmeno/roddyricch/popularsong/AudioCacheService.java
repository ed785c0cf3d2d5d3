/*
 * Keeps the state of one active audio cache file, starts downloads, saves and loads through other
 * services, and republishes their outcomes as local broadcasts. Requests go out as intents:
 * download starts the downloader, saveCache starts the saver, and startLoader and loadAndMerge
 * start the loader. Results come back through four receivers that onCreate registers and onDestroy
 * removes. They share cacheMap and currentFilename, the static cacheMaps registry,
 * pendingDownloads with activeDownloads, and the timestamps that decide whether a save is due.
 * When the last active download ends, the cache is saved if it changed and the foreground
 * notification is dropped.
 */
package com.lanmeno.roddyricch.popularsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCache through one current AudioCacheMap. Bound clients reach it through the
 * LocalBinder from onBind, and started clients drive it with the action_ intents handled in
 * onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Optional extra observer that statusListener calls after it sends the status broadcast; while
     * null, only the broadcast goes out.
     */
    private AudioCache.StatusListener listener;
    /**
     * URIs whose downloads this service is tracking. The set is created on the first add and set
     * back to null whenever its last entry is removed, so every check must allow for null, as
     * isPending does.
     */
    private Set<String> pendingDownloads = null;
    /**
     * Passed, through defaultCacheSize, to every AudioCacheMap this service creates.
     */
    private static final int MIN_CACHE_SIZE = 1024;
    private FileDownloaderReceiver downloaderReceiver = null;
    /**
     * Number of downloads holding the foreground notification. Each end path lowers it and clamps
     * it at zero, then saves and leaves the foreground once it reaches zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock time of the last status change, load or merge, compared against lastSavedMillis
     * by hasUnsavedChanges.
     */
    private long lastChangeMillis;
    /**
     * Assigned only when the saver reports SAVED for savingFilename, and then takes the save's
     * start time, not the time of the report.
     */
    private long lastSavedMillis;
    /**
     * Stamped in startSaver just before the saver is started, and copied into lastSavedMillis once
     * that save succeeds.
     */
    private long saveStartedMillis;
    /**
     * Built lazily by getNotificationBuilder and then reused, so progress updates and download
     * starts all edit the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private static final String PREF_SERVICE = "AudioCacheService";
    private static final String PREF_PREFIX_NOT_FOUND = "notfound_";
    /**
     * Name of the cache file that cacheMap belongs to. It is empty until switchCache runs, and
     * setActiveFile treats empty as "no file yet".
     */
    private String currentFilename = "";
    /**
     * A file whose load waits for the running save. Each saver outcome starts it and then clears
     * it, and startLoader and a LOADED for the same name also clear it.
     */
    private String queuedFilename = "";
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * File the saver is currently writing, or empty when no save runs. startSaver refuses to start
     * a second save of the same name while it is set.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    /**
     * File the loader is currently reading, or empty. Loader CANCELLED, ERROR and FILE_NOT_FOUND
     * results are acted on only when they name this file.
     */
    private String loadingFilename;
    /**
     * Given to every map this service creates or adopts. It turns each file deletion result into a
     * DELETED broadcast, or an ERROR broadcast carrying the unable_to_delete_file text with the
     * path.
     */
    private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the service object itself, before onCreate. onCreate replaces it only when it
     * is null or the shared EMPTY map, and onDestroy sets it to null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
    /**
     * Attached to whichever map is current, and reattached in switchCache and on merge, so only
     * the active map drives broadcasts.
     */
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public final void onItemStatusChanged(String key, CacheItem.Status status) {
            // Stamping the time here is what makes hasUnsavedChanges true, so any status change
            // leads to a save at the next saveIfChanged.
            lastChangeMillis = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatus(status, key);

            if(listener != null) { listener.onItemStatusChanged(key, status); }
        }
    };

    /**
     * Package-visible, so code outside this class can build maps with the same size as this
     * service.
     */
    static int defaultCacheSize() { return MIN_CACHE_SIZE; }

    /**
     * Assigned in onCreate. All receivers and broadcasts of this service go through it, so the
     * traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    // Cache maps shared with the saver and loader services, keyed by cache file name
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Ignores a null or empty filename. It creates the registry on first use, stores a non-null
     * map under the name, and removes the entry when the map is null. For example,
     * registerCacheMap("a", null) drops "a", and a later getCacheMap("a") returns null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<>(); }
            if (cacheMaps != null) {
                if(cacheMap != null) { cacheMaps.put(filename, cacheMap); }
                else { cacheMaps.remove(filename); }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null) && (filename.length() > 0) && (cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Stores a true flag under the key PREF_PREFIX_NOT_FOUND plus the file name, so "old" is
     * stored as "notfound_old". loadAndMerge reads that key and skips loading such files. apply
     * writes in the background, so the flag is seen in memory at once even before it reaches disk.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_SERVICE, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Follows downloads through the downloader's broadcasts. Each event is handled only when its
     * AUDIO_CACHE_FILENAME is the current file or the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the current cache file. A missing
            // filename extra counts as another file.
            boolean currentCache = (filename != null) && filename.equals(currentFilename);

            // This first test is not part of the else-if chain that follows. An intent has one
            // action, though, so at most one branch runs.
            if ("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FROM_URI");

                if((fromUri != null) && (fromUri.length() > 0) && (currentCache || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marking the URI pending makes isPending true for it, so the later
                    // DOWNLOADED, CANCELLED or ERROR for it lowers activeDownloads.
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length()>0)) {
                    if(currentCache || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Fires the caller's PendingIntent once the file is in place. If that
                        // PendingIntent has been cancelled, it is skipped and nothing else
                        // changes.
                        if (intent.getBooleanExtra("com.lanmeno.roddyricch.popularsong.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanmeno.roddyricch.popularsong.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // pass
                                }
                            }
                        }

                        // Must be decided before the URI leaves pendingDownloads, because after
                        // the removal isPending would return false and the counter would never
                        // drop.
                        boolean decrementActive = currentCache || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // When the last active download ends, the changed cache is saved, then
                        // stopForeground(true) leaves the foreground state and removes the
                        // download notification.
                        if (decrementActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
    
                    // The download belongs to another cache file: let the updater record it there
                    if(!currentCache) {
                        String toPath = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.TO_PATH");

                        // All three values must be non-empty before the updater is started. For
                        // example, a DOWNLOADED event with no TO_PATH for another file is dropped
                        // here.
                        if((filename != null) && !filename.isEmpty() &&
                           (fromUri != null) && !fromUri.isEmpty() &&
                           (toPath != null) && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.lanmeno.roddyricch.popularsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and then overwrites the updater's own keys.
                            if (intent != null) { serviceIntent.putExtras(intent.getExtras()); }
                            serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.PATH", toPath);
                
                            // ContextCompat calls startForegroundService on API 26 and above and
                            // startService below, so the updater can run while the app is in the
                            // background.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FROM_URI");
                // Progress only touches the notification and never the map. A missing byte count
                // extra defaults to 0.
                if ((fromUri != null) && (fromUri.length() > 0) && (currentCache || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.lanmeno.roddyricch.popularsong.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.lanmeno.roddyricch.popularsong.extra.TOTAL_BYTES", 0L);

                    String contentText = "";
                    String toPath = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.TO_PATH");
                    if (toPath != null) {
                        contentText = toPath;
                        // Keeps only the file name after the last separator. "/a/b/song.mp3" gives
                        // "song.mp3". Backslash is tried only when no '/' is present, so
                        // "C:\x\y.mp3" gives "y.mp3", and a name with neither separator is shown
                        // whole.
                        int lastPos = contentText.lastIndexOf('/');
                        if (lastPos < 0) { lastPos = contentText.lastIndexOf('\\'); }
                        if (lastPos >= 0) { contentText = contentText.substring(lastPos + 1); }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so each update replaces the ongoing
                    // download notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FROM_URI");

                if((fromUri != null) && (fromUri.length() > 0) && (currentCache || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // The map status changes for any known URI, but the counter drops only for
                    // downloads of the current file or ones marked pending.
                    if(currentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FROM_URI");

                if((fromUri != null) && (fromUri.length() > 0) && (currentCache || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.ERROR_MESSAGE");
                    // A message from the downloader goes out in extra_FILE of a broadcast_ERROR
                    // intent. Without one, broadcastError sends the same action with an empty
                    // extra_FILE.
                    if((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(broadcast_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra(extra_FILE, errorMessage);

                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else { broadcastError(); }

                    if (currentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the saver's result, but only for the file named in savingFilename. Every outcome
     * clears savingFilename and then starts any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanmeno.roddyricch.popularsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Stamped with the time the save started, so a change made while it ran
                    // still counts as unsaved.
                    lastSavedMillis = saveStartedMillis;

                    broadcastSaved(filename);

                    // Clearing the name lets a later startSaver of this same file go ahead instead
                    // of being skipped as a duplicate.
                    savingFilename = "";

                    // A load queued while the save ran starts only now, after the saver has
                    // finished with the file.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lanmeno.roddyricch.popularsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSavedMillis as it was, so hasUnsavedChanges
                    // stays true and the next saveIfChanged tries again.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lanmeno.roddyricch.popularsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records finished downloads in a cache file other
     * than the current one. A broadcast without a KEY is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanmeno.roddyricch.popularsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }

                String path = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.PATH");

                if (intent.getBooleanExtra("com.lanmeno.roddyricch.popularsong.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanmeno.roddyricch.popularsong.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // pass
                        }
                    }
                }

                // A pending key also finishes the download here, clearing it and lowering the
                // counter. For any other key only the DOWNLOADED broadcast is sent.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.lanmeno.roddyricch.popularsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
    
                if(isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }
    
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lanmeno.roddyricch.popularsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
    
                if(isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }
    
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A result with MERGE_AND_DELETE set comes from loadAndMerge and folds
     * another file into the current cache. Any other LOADED result adopts the loaded map for the
     * current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanmeno.roddyricch.popularsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lanmeno.roddyricch.popularsong.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;

                        // A file is never merged into itself. Loading the current file goes
                        // through the plain load branch below instead.
                        if ((filename.length() > 0) && !filename.equals(currentFilename)) {
                            AudioCacheMap mergeMap = getCacheMap(filename);
                            if (mergeMap != null) {
                                mergeMap.deleteListener = fileDeleteListener;
                                mergeMap.statusListener = statusListener;

                                // The current map's items are merged into the loaded map, which
                                // then becomes current and takes over both listeners.
                                if ((mergeMap != cacheMap) && (cacheMap != null)) {
                                    mergeMap.merge(cacheMap);
                                }

                                cacheMap = mergeMap;

                                // Re-registering under currentFilename makes lookups and saves of
                                // the current file use the merged map, not the one it replaced.
                                registerCacheMap(currentFilename, cacheMap);

                                // The merged cache file is no longer needed
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The result of deleting the merged-away cache file is not
                                    // checked; the callback does nothing.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean success) { }});
                                    task.execute(new String[]{cacheFilePath});
                                }

                                // Flagging the file stops later loadAndMerge calls from loading it
                                // again, and dropping its registry entry releases the map under
                                // the old name.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) { cacheMaps.remove(filename); }

                                merged = true;
                            }
                        }

                        // Only a real merge stamps a change, so the merged items are written at
                        // the next save. A merge that found no registered map sends nothing.
                        if (merged) {
                            lastChangeMillis = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if((filename != null) && filename.equals(currentFilename)) {
                        // Passing merge=true makes switchCache reuse the map registered for this
                        // file. If that map is a different object from cacheMap, the in-memory
                        // items are merged into it.
                        switchCache(filename, true);
    
                        if (filename.equals(queuedFilename)) { queuedFilename = ""; }
    
                        // Stamping a change here makes hasUnsavedChanges true, so the next
                        // saveIfChanged writes the file again.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.lanmeno.roddyricch.popularsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.lanmeno.roddyricch.popularsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanmeno.roddyricch.popularsong.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only flagged so it is not tried again, and no
                // error is broadcast. For a plain load of the file being loaded, an error is
                // broadcast.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            } else if ("com.lanmeno.roddyricch.popularsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanmeno.roddyricch.popularsong.extra.MERGE_AND_DELETE", false);
                // Merge load errors are dropped silently. Only the file currently being loaded
                // produces an error broadcast.
                if((filename != null) &&  !mergeAndDelete && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * All state starts in the field initializers, so a new instance already holds an empty map
     * before onCreate.
     */
    public AudioCacheService() { }

    private void startForegroundNotification(Notification notification) {
        // The counter is raised for each download started, and lowered by the DOWNLOADED,
        // CANCELLED and ERROR paths of the downloader and updater receivers.
        activeDownloads++;
        // Calling this with the same id for each new download keeps a single notification while
        // the service stays in the foreground.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves only the current file, and only when a status change, load or merge is newer than the
     * last completed save.
     */
    private void saveIfChanged() { if(hasUnsavedChanges()) { saveCache(currentFilename); } }

    private void saveCache(String filename) { startSaver(filename, cacheMap); }

    /**
     * Skips a null or empty name, a null map, and a name already being saved. The map is
     * registered under the name before the saver starts. For example, while "a" is being saved,
     * startSaver("a") does nothing, while startSaver("b") starts and sets savingFilename to "b",
     * so a later SAVED for "a" no longer matches.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && !filename.equals(savingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.FILENAME", filename);
            savingFilename = filename;
            // Taken before the saver starts, so any change stamped while it runs is later than
            // this time and still counts as unsaved.
            saveStartedMillis = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    final void startLoader(String filename) {
        // A file already being loaded is not started twice. Starting the load also clears the
        // queue entry when the queue names this same file.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {

            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(serviceIntent);

            if (filename.equals(queuedFilename)) { queuedFilename = ""; }
        }
    }

    // Loads another cache file and merges it into the current one, unless it was already found missing
    public final void loadAndMerge(String filename) {
        // The current file and files flagged not found are skipped. Otherwise the loader runs with
        // MERGE_AND_DELETE, and AudioCacheLoaderReceiver then merges the result into the current
        // map.
        if (filename.length() > 0) {
            boolean isLoaded = filename.equals(currentFilename);

            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREF_SERVICE, MODE_PRIVATE);
                if (prefs != null) { notFound = prefs.getBoolean(PREF_PREFIX_NOT_FOUND + filename, false); }
            }

            if(!isLoaded && !notFound) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.FILENAME", filename);
                serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.MERGE_AND_DELETE", true);

                startService(serviceIntent);
            }
        }
    }

    public final void setActiveFile(String filename) {
        // An empty name does nothing, and so does the name that is already current.
        if(filename.length() > 0) {
            boolean merge = false;

            if (cacheMap != null) {
                if(filename.equals(currentFilename)) { return; }

                // With no current file yet, the in-memory map holds items that belong to no file,
                // so they are merged into the new file's map instead of being saved.
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    merge = true;
                } else {
                    // When another file is current, its map is registered and saved under its own
                    // name first. Switching back later to that name reuses the registered map
                    // without loading it.
                    registerCacheMap(currentFilename, cacheMap);

                    saveCache(currentFilename);
                }
            }

            switchCache(filename, merge);
        }
    }

    // Makes the map registered for the file current, or starts loading it into a new map
    private void switchCache(String filename, boolean merge) {
        // A map already registered for the file is reused as is. Otherwise the current map, when
        // merging, or else an empty map is registered and filled by an asynchronous load, which
        // later calls back here with merge set.
        AudioCacheMap oldCache = getCacheMap(filename);
        if (oldCache == null) {
            if (!merge || (cacheMap == null)) { cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener); }
            // Every new or reused current map gets statusListener, so its changes stamp
            // lastChangeMillis and are broadcast.
            cacheMap.statusListener = statusListener;

            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            oldCache.deleteListener = fileDeleteListener;
            oldCache.statusListener = statusListener;

            // Merging happens only when asked and when both maps are distinct objects, so a map is
            // never merged into itself.
            if(merge && (cacheMap != null) && (oldCache != cacheMap)) { oldCache.merge(cacheMap); }

            cacheMap = oldCache;
        }
        // currentFilename changes only after cacheMap has been chosen, so the pair always names
        // the same cache.
        currentFilename = filename;
    }

    /**
     * Returns an empty string once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() { return (cacheMap != null ? cacheMap.getDirectory() : ""); }

    public final boolean deleteCachedFile(String fromUri) {
        // Returns false unless storage is available and the item is recorded as downloaded. It
        // returns true even when the path is empty and nothing was deleted; the outcome of an
        // actual deletion arrives later through the broadcasts.
        if((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) && (StorageHelper.isAvailable()) && cacheMap.isDownloaded(fromUri)) {

            final String filename = fromUri;
            final String path = cacheMap.getPath(filename);
            if((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if(file.exists()) {
                    // The file is deleted in the background. Only on success is the item reset to
                    // not downloaded and READY, with a DELETED broadcast; on failure an ERROR
                    // broadcast with a message is sent.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean success) {
                            if(success) {
                                cacheMap.setDownloaded(filename, false);
                                cacheMap.setStatus(filename, CacheItem.Status.READY);

                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }});
                    task.execute(new String[] { path });
                }
                else {
                    // A record whose file is already gone is reset at once and no broadcast is
                    // sent.
                    cacheMap.setDownloaded(filename, false);
                    cacheMap.setStatus(filename, CacheItem.Status.READY);
                }
            }

            return true;
        }
        return false;
    }

    private void addPendingDownload(String fromUri) {
        // The set is created on the first add. A URI added twice is stored once.
        if(pendingDownloads == null) { pendingDownloads = new ArraySet<>(); }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe for both the set and the URI, and false whenever no download is tracked.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Both values are wall-clock millis. A status change at 2000 after a save at 1500 means
     * unsaved changes. A save started at 2500 clears the state, once reported, until the next
     * change.
     */
    private boolean hasUnsavedChanges() { return lastChangeMillis > lastSavedMillis; }

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }

    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, shows no badge, and makes no light or vibration. Its id must match the
        // one in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map set up before onCreate, but never adopts the shared EMPTY map, because that
        // map would then receive this service's listener.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) { cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener); }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy sets the fields
        // back to null after unregistering them.
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lanmeno.roddyricch.popularsong.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lanmeno.roddyricch.popularsong.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lanmeno.roddyricch.popularsong.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lanmeno.roddyricch.popularsong.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The saver and loader names are reset once their receivers are registered, so old
                // names cannot block new saves or loads.
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lanmeno.roddyricch.popularsong.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lanmeno.roddyricch.popularsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lanmeno.roddyricch.popularsong.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lanmeno.roddyricch.popularsong.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lanmeno.roddyricch.popularsong.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lanmeno.roddyricch.popularsong.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lanmeno.roddyricch.popularsong.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM only start the service and change
     * nothing.
     */
    public static final String action_START = "com.lanmeno.roddyricch.popularsong.AudioCache.action.START";
    public static final String action_SAVE_CACHE = "com.lanmeno.roddyricch.popularsong.AudioCache.action.SAVE_CACHE";
    public static final String action_LOAD_CACHE = "com.lanmeno.roddyricch.popularsong.AudioCache.action.LOAD_CACHE";
    public static final String action_SET_ITEM = "com.lanmeno.roddyricch.popularsong.AudioCache.action.SET_ITEM";
    public static final String action_DOWNLOAD = "com.lanmeno.roddyricch.popularsong.AudioCache.action.DOWNLOAD";
    public static final String action_DELETE = "com.lanmeno.roddyricch.popularsong.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to its clients.
     */
    public static final String broadcast_STATUS = "com.lanmeno.roddyricch.popularsong.AudioCache.broadcast.STATUS_CHANGE";
    public static final String broadcast_DOWNLOADING = "com.lanmeno.roddyricch.popularsong.AudioCache.broadcast.DOWNLOADING";
    public static final String broadcast_DOWNLOADED = "com.lanmeno.roddyricch.popularsong.AudioCache.broadcast.DOWNLOADED";
    public static final String broadcast_DELETED = "com.lanmeno.roddyricch.popularsong.AudioCache.broadcast.DELETED";
    public static final String broadcast_ALREADY_IN_CACHE = "com.lanmeno.roddyricch.popularsong.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String broadcast_CANCELLED = "com.lanmeno.roddyricch.popularsong.AudioCache.broadcast.CANCELLED";
    public static final String broadcast_LOADED = "com.lanmeno.roddyricch.popularsong.AudioCache.broadcast.LOADED";
    public static final String broadcast_SAVED = "com.lanmeno.roddyricch.popularsong.AudioCache.broadcast.SAVED";
    public static final String broadcast_ERROR = "com.lanmeno.roddyricch.popularsong.AudioCache.broadcast.ERROR";

    /**
     * Extra keys used both in incoming commands and in outgoing broadcasts.
     */
    public static final String extra_FILE = "com.lanmeno.roddyricch.popularsong.extra.FILE";
    public static final String extra_FILENAME = "com.lanmeno.roddyricch.popularsong.extra.FILENAME";
    public static final String extra_FROM_URI = "com.lanmeno.roddyricch.popularsong.extra.FROM_URI";
    public static final String extra_TO_PATH = "com.lanmeno.roddyricch.popularsong.extra.TO_PATH";
    public static final String extra_OVERWRITE = "com.lanmeno.roddyricch.popularsong.extra.OVERWRITE";
    public static final String extra_AUTOPLAY = "com.lanmeno.roddyricch.popularsong.extra.AUTOPLAY";
    public static final String extra_AUTOPLAY_INTENT = "com.lanmeno.roddyricch.popularsong.extra.AUTOPLAY_INTENT";
    public static final String extra_ONLY_IF_CHANGED = "com.lanmeno.roddyricch.popularsong.extra.ONLY_IF_CHANGED";
    public static final String extra_ERROR_MESSAGE = "com.lanmeno.roddyricch.popularsong.extra.ERROR_MESSAGE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent with an action. With START_NOT_STICKY, the system does not
        // restart the service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals(action_START)) {
            // nothing to do
        } else if (action.equals(action_SAVE_CACHE)) {
            String filename = intent.getStringExtra(extra_FILENAME);
            // A missing or empty FILENAME falls back to the current file. For example, SAVE_CACHE
            // with no name while "a" is current saves "a".
            if(((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) { filename = currentFilename; }
            boolean saveOnlyIfChanged = intent.getBooleanExtra(extra_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, nothing is saved unless hasUnsavedChanges is true. Without
            // it, the save always starts, unless startSaver skips it.
            if(!saveOnlyIfChanged || hasUnsavedChanges()) { saveCache(filename); }
        } else if (action.equals(action_LOAD_CACHE)) {
            String filename = intent.getStringExtra(extra_FILENAME);
            if(((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) { filename = currentFilename; }
            startLoader(filename);
        } else if (action.equals(action_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(action_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(extra_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(extra_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(extra_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(extra_AUTOPLAY_INTENT);
            // The download result itself is not reported to the caller that sent the intent.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(action_DELETE)) {
            String fromUri = intent.getStringExtra(extra_FROM_URI);
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcast_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extra_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcast_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extra_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name, so a receiver turns it back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatus(CacheItem.Status status, String file) {
        Intent intent = new Intent();
        intent.setAction(broadcast_STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lanmeno.roddyricch.popularsong.extra.STATUS", status.name());
        intent.putExtra(extra_FILE, file);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(broadcast_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extra_FROM_URI, fromUri);
        intent.putExtra(extra_TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(broadcast_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extra_FROM_URI, fromUri);
        intent.putExtra(extra_TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(broadcast_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extra_FROM_URI, fromUri);
        intent.putExtra(extra_TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcast_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extra_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends broadcast_ERROR with an empty extra_FILE and no message, for failures that have no
     * file or text to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extra_FILE, "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when a file recorded as downloaded still exists and overwrite was not asked
     * for.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(broadcast_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extra_FROM_URI, fromUri);
        intent.putExtra(extra_TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but it carries the item key in extra_FILE and the text in
     * extra_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extra_ERROR_MESSAGE, errorMessage);
        intent.putExtra(extra_FILE, file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each of these setters forwards to the current map and does nothing once onDestroy has
     * cleared it.
     */
    public final void setItemStatus(String filename, CacheItem.Status status) {
        if(cacheMap != null) { cacheMap.setStatus(filename, status); }
    }

    public final void setItemProgressStatus(String filename, int progress, CacheItem.Status status) {
        if(cacheMap != null) { cacheMap.setProgress(filename, progress, status); }
    }

    public final void setItemProgress(String filename, int progress) {
        if(cacheMap != null) { cacheMap.setProgress(filename, progress); }
    }

    public final void setItemFlag(String filename, boolean flag) {
        if(cacheMap != null) { cacheMap.setDownloaded(filename, flag); }
    }

    public final CacheItem getCacheItem(String filename) {
        // Falls back to CacheItem.empty() when there is no current map.
        return (cacheMap != null) ? cacheMap.getItem(filename) : CacheItem.empty();
    }
    public final boolean hasItem(String filename) { return (cacheMap != null) && cacheMap.hasItem(filename); }
    public final boolean isDownloaded(String filename) { return (cacheMap != null) && cacheMap.isDownloaded(filename); }
    /**
     * Returns an empty string, not null, when there is no current map.
     */
    public final String getItemPath(String filename) { return (cacheMap != null) ? cacheMap.getPath(filename) : ""; }
    public final String getItemKey(String filename) { return (cacheMap != null) ? cacheMap.getKey(filename) : ""; }

    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // Uses the same channel id that onCreate creates. Ongoing, no timestamp and
            // alert-only-once keep repeated progress updates quiet.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached, or a download was started. It
     * returns false for a null or empty URI, a missing map, or storage that is not available.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPending(fromUri)) { return true; }

        if((cacheMap != null) && (fromUri != null) && (fromUri.length()>0)) {
            // With overwrite false, a record marked downloaded is trusted only if its file still
            // exists. A record whose file is gone falls through to a new download.
            if(!overwrite && cacheMap.isDownloaded(fromUri)) {
                String toFile = cacheMap.getPath(fromUri);
    
                if (new File(toFile).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
    
                    broadcastAlreadyInCache(fromUri, toFile);
    
                    return true;
                }
            }
            // With storage unavailable nothing is queued and false is returned.
            if(StorageHelper.isAvailable()) {
                // The item is set to QUEUED before the downloader starts, which also lets
                // cancelDownload act on it right away.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Creates the cache directory if it is missing, so the downloader can write the
                // new file into it.
                new File(cacheMap.getDirectory()).mkdirs();

                // A fresh path is stored on the item, and the intent reads that path back from the
                // map.
                String toFile = cacheMap.newFilePath(fromUri);

                cacheMap.setPath(fromUri, toFile);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra(extra_FROM_URI, fromUri);
                serviceIntent.putExtra(extra_TO_PATH, cacheMap.getPath(fromUri));
                // Sent with the request so the server returns audio content.
                serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.AUTOPLAY", autoplay);
                serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) { serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.AUTOPLAY_INTENT", autoplayIntent); }

                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the existing-file check above is skipped.
                serviceIntent.putExtra(extra_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // text/html is rejected so that an HTML page served in place of audio is not
                // stored as a cached file.
                unacceptableMimeTypes.add("text/html");

                serviceIntent.putStringArrayListExtra("com.lanmeno.roddyricch.popularsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The service enters the foreground, and the counter rises, before the downloader
                // starts. This way its first broadcasts already find an active download to count
                // down.
                startForegroundNotification(notification);

                startService(serviceIntent);

                // Added after the start, so the DOWNLOADING broadcast finds the URI either way,
                // because the set holds it only once.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Same as download without overwrite or autoplay, so a cached file whose file still exists is
     * not fetched again.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. This method changes no state itself;
            // the map and counters change when the downloader's CANCELLED broadcast arrives.
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent serviceIntent = new Intent("com.lanmeno.roddyricch.popularsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra(extra_FROM_URI, fromUri);
                serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.lanmeno.roddyricch.popularsong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(serviceIntent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast arriving during shutdown can touch the
        // state being torn down.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a final save of the current file if it changed. A save already running for the
        // same file is not started twice.
        saveIfChanged();

        // The map may still be held in the static registry, so its listeners are detached to keep
        // it from calling back into this destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
