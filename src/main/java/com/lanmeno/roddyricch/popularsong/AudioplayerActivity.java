package com.lanmeno.roddyricch.popularsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: a grid of the playlist's tracks. Tapping a track downloads it into the audio
 * cache; a long press shows its track info. javac names this class's anonymous classes
 * AudioplayerActivity$1 and on, so it keeps fewer than 16 of them, AudioplayerActivity$16 being
 * a class of its own.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.dat";
    static final String CACHE_FILENAME = "audio_cache.dat";
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String MANAGER_EXTRA_PREFIX = "com.lanmeno.roddyricch.popularsong.PlaylistManager.extra.";

    String lookupError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoShown;

    private String trackInfoText = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable trackInfoFallback;
    private TrackInfoLookup lookup;
    private AudioCacheService cacheService;
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1581142822_fe54376a6b_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                adapter.show(Audioplayer_1581142822_fe54376a6b_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = ((LocalBinder<AudioCacheService>) service).getService();
            cacheService.setActiveFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { cacheService = null; }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        setContentView(grid);

        String prefix = Audioplayer_1581142822_fe54376a6b_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1581142822_fe54376a6b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        startService(new Intent(AudioCacheService.action_START, null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        removeTrackInfoFallback();
        endLookup();
        super.onDestroy();
    }

    /**
     * First run: a new playlist, expanded from the resource arrays and saved for the next start.
     */
    private void expandPlaylist() {
        Audioplayer_1581142822_fe54376a6b_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
        Intent intent = new Intent(Audioplayer_1581142822_fe54376a6b_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1581142822_fe54376a6b_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "FILES_RES_ID", R.array.song_files);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "TITLES_RES_ID", R.array.song_titles);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.song_descriptions);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.song_track_types);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void download(AudioItem item) {
        if (cacheService != null) { cacheService.enqueueDownload(item.path); }
    }

    /**
     * Looks up the track's tags, in the cached file when it is downloaded; after a time-out the
     * fallback shows what the item itself holds.
     */
    private void showTrackInfo(AudioItem item) {
        lookupError = null;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        boolean cached = (cacheService != null) && cacheService.isDownloaded(item.path);
        removeTrackInfoFallback();
        endLookup();
        lookup = new TrackInfoLookup(new AudioplayerActivity$16(this, item));
        lookup.start(cached ? cacheService.getItemPath(item.path) : item.path);
        trackInfoFallback = new AudioplayerActivity$18(this, item);
        handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
    }

    static void access$3300(AudioplayerActivity activity, AudioItem item, LookupResult result) {
        activity.onLookupResult(item, result);
    }

    static void access$5100(AudioplayerActivity activity) { activity.composeTrackInfo(); }

    static void access$5300(AudioplayerActivity activity) { activity.removeTrackInfoFallback(); }

    static void access$5500(AudioplayerActivity activity) { activity.endLookup(); }

    private void onLookupResult(AudioItem item, LookupResult result) {
        TrackInfo info = (result != null) ? result.trackInfo : null;
        if ((info == null) && (lookupError != null)) {
            removeTrackInfoFallback();
            new AudioplayerActivity$19(this).run();
        } else {
            new AudioplayerActivity$17(this, item).onTrackInfo(info);
        }
    }

    private void composeTrackInfo() {
        StringBuilder text = new StringBuilder();
        int[] labels = { R.string.info_title, R.string.info_artist, R.string.info_album, R.string.info_genre, R.string.info_comment, R.string.info_path };
        String[] values = { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath };
        for (int i = 0; i < labels.length; i++) {
            if ((values[i] != null) && !values[i].isEmpty()) {
                text.append(getString(labels[i])).append(": ").append(values[i]).append('\n');
            }
        }
        trackInfoText = text.toString().trim();
    }

    private void removeTrackInfoFallback() {
        if (trackInfoFallback != null) { handler.removeCallbacks(trackInfoFallback); }
        trackInfoFallback = null;
    }

    private void endLookup() {
        if (lookup != null) { lookup.cancel(); }
        lookup = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) { trackInfoShown = false; }
            });
            return dialog;
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) { ((AlertDialog) dialog).setMessage(trackInfoText); }
    }

    /**
     * One cell a track, showing its title.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks = new ArrayList<>();

        void show(Playlist playlist) {
            tracks.clear();
            if (playlist != null) { tracks.addAll(playlist.tracks); }
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() { return tracks.size(); }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) { download(item); }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            return true;
        }
    }
}
