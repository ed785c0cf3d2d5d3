/*
 * Drives AudioplayerActivity through its lifecycle and checks the grid it shows, the playlist file
 * it saves, the span count on two screen sizes, the download service a tap starts, and the tag
 * dialog or toast a long press gives. Titles and files come from the song_titles and song_files
 * resource arrays, matched by position. For the long-press tests, metadata or an exception is
 * registered on the retriever shadow before the activity starts.
 */
package com.lanmeno.roddyricch.popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Prefix shared by the playlist manager's broadcast actions, used to build the action names
     * the first test records.
     */
    private static final String PREFIX = Audioplayer_1581142822_fe54376a6b_PlaylistManager.getActionPrefix();

    private Host host;
    private String[] titles;
    private String[] files;

    @Before
    public void setUp() {
        host = new Host();
        titles = host.app.getResources().getStringArray(R.array.song_titles);
        files = host.app.getResources().getStringArray(R.array.song_files);
        // The current playlist is static, so it is cleared before each test to keep one test's
        // playlist from leaking into the next.
        Audioplayer_1581142822_fe54376a6b_PlaylistManager.setCurrentPlaylist(null);
    }

    private RecyclerView start(ActivityController<AudioplayerActivity> controller) {
        // setup() takes the activity through create, start and resume, and host.run() follows
        // before the grid is read.
        controller.setup();
        host.run();
        // The content view's first child is expected to be the RecyclerView itself.
        return (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private RecyclerView start() { return start(Robolectric.buildActivity(AudioplayerActivity.class)); }

    private String title(RecyclerView grid, int position) {
        // Each cell is a TextView, and the position must be laid out for findViewByPosition to
        // return it.
        return ((TextView) grid.getLayoutManager().findViewByPosition(position)).getText().toString();
    }

    @Test
    public void showsThePlaylistAndTheSavedOneOnTheNextStart() {
        List<Intent> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        ActivityController<AudioplayerActivity> first = Robolectric.buildActivity(AudioplayerActivity.class);
        RecyclerView grid = start(first);

        assertEquals(titles.length, grid.getAdapter().getItemCount());
        assertEquals(titles[0], title(grid, 0));
        // The first start writes PLAYLIST_FILENAME, which the second start then loads.
        assertTrue(host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
        first.pause().stop().destroy();

        grid = start();
        // Index 1 holds the second start's broadcast, which must be PLAYLIST_LOADED; index 0 comes
        // from the first start, whichever kind it was.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(1).getAction());
        assertEquals(titles[2], title(grid, 2));
    }

    @Test
    public void hasTwoColumnsUpright() {
        // The default test screen is upright and gets two columns.
        assertEquals(2, ((GridLayoutManager) start().getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void hasMoreColumnsOnAWideScreen() {
        RecyclerView grid = start();
        // A 640dp-wide landscape screen gets four columns.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        ViewGroup content = (ViewGroup) grid.getParent();
        // Detaching and reattaching the grid must leave the span count unchanged.
        content.removeView(grid);
        content.addView(grid);
        assertEquals("the same on attaching again", 4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingATrackDownloadsIt() {
        RecyclerView grid = start();

        // Tapping position 1 starts FileDownloader for files[1], targets a path inside the cache
        // folder, names CACHE_FILENAME as the cache file and marks the item QUEUED.
        grid.getLayoutManager().findViewByPosition(1).performClick();

        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(files[1], download.getStringExtra(AudioCacheService.extra_FROM_URI));
        assertTrue(download.getStringExtra(AudioCacheService.extra_TO_PATH).startsWith(host.cache.getCacheDirectory()));
        assertEquals(AudioplayerActivity.CACHE_FILENAME, download.getStringExtra("com.lanmeno.roddyricch.popularsong.extra.AUDIO_CACHE_FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, host.cache.getCacheItem(files[1]).status);
    }

    @Test
    public void showsATracksTags() {
        // The shadow matches metadata by data source, so the tags are registered for files[0] with
        // an empty header map before the activity starts.
        DataSource source = DataSource.toDataSource(files[0], new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        RecyclerView grid = start();

        // A long press on position 0 asks for that track's tags, and host.run() comes before the
        // dialog is checked.
        grid.getLayoutManager().findViewByPosition(0).performLongClick();
        host.run();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog lists title, artist, album, genre and path, one per line.
        assertEquals("Title: " + titles[0] + "\nArtist: The Band\nAlbum: First Album\nGenre: Pop\nPath: " + files[0],
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aTrackThatCannotBeReadShowsNoTags() {
        // An exception registered for this data source makes reading files[0] fail, so a toast
        // appears and neither dialog is shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[0], new HashMap<String, String>()), new IllegalArgumentException());
        RecyclerView grid = start();

        grid.getLayoutManager().findViewByPosition(0).performLongClick();
        host.run();

        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it
        AudioplayerActivity activity = (AudioplayerActivity) grid.getContext();
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull("no track info dialog", shadowOf(activity).getDialogById(2));
    }
}
