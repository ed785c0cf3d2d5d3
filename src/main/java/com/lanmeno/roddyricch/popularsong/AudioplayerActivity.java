/*
 * Shows the playlist's tracks in a two-column grid and acts on them. The playlist arrives by local
 * broadcasts from Audioplayer_1581142822_fe54376a6b_PlaylistManager, which is started at creation;
 * a PLAYLIST_NOT_LOADED answer makes the activity build and expand a new playlist from resource
 * arrays. The bound AudioCacheService takes a tap as a download request and tells a long press
 * whether the track is cached. A long press shows a progress dialog, starts a TrackInfoLookup and
 * posts a timed fallback. The nested listener, presenter, fallback and failure classes share the
 * activity's info fields, lookup and fallback, and the last three each end by replacing the
 * progress dialog with the info dialog or a toast.
 */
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: a grid of the playlist's tracks. Tapping a track downloads it into the audio
 * cache; a long press shows its track info.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Named in the EXPAND request as the file to save to, and loaded at each start.
     */
    static final String PLAYLIST_FILENAME = "playlist.dat";
    static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Fifteen seconds after a long press, TrackInfoFallback shows what the item itself holds,
     * unless the presenter has removed it first.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

    /**
     * Ids of the managed dialogs built in onCreateDialog; removeDialog drops the progress dialog,
     * so each long press builds a fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Prefix of the extra names put on the EXPAND intent.
     */
    private static final String MANAGER_EXTRA_PREFIX = "com.lanmeno.roddyricch.popularsong.PlaylistManager.extra.";

    /**
     * Message of the last no-tags or unreadable status of the current lookup; cleared by each long
     * press, and when it is set while the result holds no info, the result becomes a failure
     * toast.
     */
    String lookupError;
    /**
     * Field values for composeTrackInfo, filled by the presenter or the fallback; a null or empty
     * one leaves its line out.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set just before the info dialog is shown, cleared when that dialog is dismissed.
     */
    boolean trackInfoShown;

    /**
     * Message of the info dialog, rebuilt by composeTrackInfo before each showDialog of it.
     */
    private String trackInfoText = "";
    /**
     * Main-looper handler, so the fallback runs on the UI thread, where its dialog calls must run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending fallback of the current long press, null when none is posted.
     */
    private Runnable trackInfoFallback;
    /**
     * Lookup of the current long press; showTrackInfo, the presenter and the fallback cancel it
     * through endLookup.
     */
    private TrackInfoLookup lookup;
    /**
     * Null until the binding connects and after it drops; the tap and long-press paths both check
     * for that.
     */
    private AudioCacheService cacheService;
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On PLAYLIST_NOT_LOADED a new playlist is expanded from resources; any other
            // registered action, LOADED or EXPANDED, redraws the grid from the current playlist.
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
            // The binder is taken as a LocalBinder of AudioCacheService, which hands over the
            // service object itself; the cache file is then made the active one.
            cacheService = ((LocalBinder<AudioCacheService>) service).getService();
            cacheService.setActiveFile(CACHE_FILENAME);
        }

        // With the field cleared, taps do nothing and lookups use the item's own path until the
        // service reconnects.
        @Override
        public void onServiceDisconnected(ComponentName name) { cacheService = null; }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grid is built in code with no layout resource: two columns, each cell made by
        // TrackAdapter.
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        setContentView(grid);

        String prefix = Audioplayer_1581142822_fe54376a6b_PlaylistManager.getActionPrefix();
        // The receiver is registered before the load is started, so the load's broadcast has
        // somewhere to go.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1581142822_fe54376a6b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        // Started as well as bound, so the service keeps running after onDestroy unbinds, until it
        // is stopped.
        startService(new Intent(AudioCacheService.action_START, null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The receiver and binding go first, then the pending fallback is removed and the lookup
        // cancelled.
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
        // The new playlist has the resource id and name but no tracks; it is made current before
        // the EXPAND request is sent with the four parallel array resources, the file name and
        // SAVE_AFTER_EXPANDING set.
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

    /**
     * A tap before the cache service connects is dropped; the track's path is the cache key.
     */
    private void download(AudioItem item) {
        if (cacheService != null) { cacheService.enqueueDownload(item.path); }
    }

    /**
     * Looks up the track's tags, in the cached file when it is downloaded; after a time-out the
     * fallback shows what the item itself holds.
     */
    private void showTrackInfo(AudioItem item) {
        // Cleared first, so an error from an earlier lookup cannot turn this lookup's result into
        // a failure.
        lookupError = null;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        // A downloaded track is looked up in its cached file, found by the item's path as key;
        // otherwise, and whenever the service is not yet bound, the item's path itself is used.
        boolean cached = (cacheService != null) && cacheService.isDownloaded(item.path);
        // Any earlier long press's fallback and lookup are ended before new ones replace them, so
        // none is left pending.
        removeTrackInfoFallback();
        endLookup();
        lookup = new TrackInfoLookup(new TrackLookupListener(this, item));
        lookup.start(cached ? cacheService.getItemPath(item.path) : item.path);
        trackInfoFallback = new TrackInfoFallback(this, item);
        // Posted after the lookup starts; the presenter removes it if it runs first.
        handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
    }

    private void onLookupResult(AudioItem item, LookupResult result) {
        // A null result counts as no info. No info with an error message gives the failure toast;
        // no info without one still shows the dialog, with only the title and path.
        TrackInfo info = (result != null) ? result.trackInfo : null;
        if ((info == null) && (lookupError != null)) {
            removeTrackInfoFallback();
            new TrackInfoFailure(this).run();
        } else {
            new TrackInfoPresenter(this, item).onTrackInfo(info);
        }
    }

    /**
     * Builds one "label: value" line for each non-empty field, in the order title, artist, album,
     * genre, comment, path; trim drops the last newline. With only the title and path set, the
     * text is two lines.
     */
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

    /**
     * With nothing posted, only the field is nulled.
     */
    private void removeTrackInfoFallback() {
        if (trackInfoFallback != null) { handler.removeCallbacks(trackInfoFallback); }
        trackInfoFallback = null;
    }

    /**
     * Cancels and forgets the current lookup; with none, only the field is nulled.
     */
    private void endLookup() {
        if (lookup != null) { lookup.cancel(); }
        lookup = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built once for each id until removeDialog; the dismiss listener clears the shown flag.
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
            // Spins with no progress value until the presenter, the fallback or the failure path
            // removes it.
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
        // A kept info dialog would still show the text of its first showing, so its message is
        // reset from trackInfoText each time it is shown.
        if (id == DIALOG_TRACK_INFO) { ((AlertDialog) dialog).setMessage(trackInfoText); }
    }

    /**
     * One cell a track, showing its title.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Replaced whole by show; a null playlist leaves the grid empty.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        void show(Playlist playlist) {
            tracks.clear();
            if (playlist != null) { tracks.addAll(playlist.tracks); }
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // 16 dp of padding turned into pixels: at density 2.0 this is 32 px.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps the bound item, so its click handlers act on the track now in that
            // cell, recycled or not.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() { return tracks.size(); }
    }

    /**
     * The listeners are set once for each view and read item at click time.
     */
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
            // Returning true consumes the long press, so no tap follows it.
            showTrackInfo(item);
            return true;
        }
    }

    /**
     * Passes the lookup's result, together with the long-pressed item, to onLookupResult; its
     * statuses only set lookupError, which that method reads, so a status counts only if it comes
     * before the result.
     */
    static final class TrackLookupListener
      implements TrackInfoLookup.Listener
    {
        final AudioplayerActivity activity;
        final AudioItem item;

        TrackLookupListener(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(LookupResult result)
        {
            activity.onLookupResult(item, result);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only the no-tags and unreadable codes are kept as the lookup error text; every other
            // status is ignored.
            if ((code == TrackInfoLookup.STATUS_NO_TAGS) || (code == TrackInfoLookup.STATUS_UNREADABLE)) {
                activity.lookupError = message;
            }
        }
    }

    /**
     * Fills the track info fields for an item and shows the track info dialog in place of the
     * getting track info dialog.
     */
    static final class TrackInfoPresenter
      implements TrackInfoListener
    {
        final AudioplayerActivity activity;
        final AudioItem item;

        TrackInfoPresenter(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Closes the progress dialog and cancels the timed fallback before the fields are
            // filled.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.removeTrackInfoFallback();
            activity.infoTitle = item.title;
            // With no info the tag fields are empty, so composeTrackInfo leaves them out and only
            // the title and path lines show; the comment line never shows.
            if (info != null)
            {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoGenre = info.genre;
            }
            else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoPath = item.path;
            activity.composeTrackInfo();
            // The shown flag is set before endLookup and showDialog, so they see it.
            activity.trackInfoShown = true;
            activity.endLookup();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fallback that shows track info with only the title and path, after the getting track info
     * dialog is closed.
     */
    static final class TrackInfoFallback
      implements Runnable
    {
        final AudioplayerActivity activity;
        final AudioItem item;

        TrackInfoFallback(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.removeTrackInfoFallback();
            // Unlike the listener path, endLookup runs here before the fields are filled and before
            // the shown flag is set.
            activity.endLookup();
            // These are the same fields as the presenter's no-info case, so only the title and
            // path lines show.
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            activity.composeTrackInfo();
            activity.trackInfoShown = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the getting track info dialog and reports that track info could not be got.
     */
    static final class TrackInfoFailure
      implements Runnable
    {
        final AudioplayerActivity activity;

        TrackInfoFailure(AudioplayerActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // Unlike the other two paths, no info dialog follows; the message comes as a long
            // toast.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
