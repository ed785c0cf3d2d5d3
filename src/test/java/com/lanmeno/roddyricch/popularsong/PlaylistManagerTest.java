/*
 * Drives the playlist manager services through intents and checks what they broadcast and store.
 * Each test gets a fresh Host, records the manager's local broadcasts into one list, and seeds a
 * one-track playlist. Every action starts the service and then calls Host.run, so started services
 * and main-looper work finish before anything is asserted. The tests cover saving then loading, a
 * load rejected by maximum age, missing and foreign-format files, expanding from resource arrays,
 * an empty file name, a cancelled load, and the lesser manager reading a file the fuller one
 * saved.
 */
package com.lanmeno.roddyricch.popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audioplayer_1581142822_fe54376a6b_PlaylistManager.getActionPrefix();
    /**
     * A literal, so it must match the extra names the manager reads and writes.
     */
    private static final String EXTRA = "com.lanmeno.roddyricch.popularsong.PlaylistManager.extra.";

    private Host host;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new Host();
        // Registered before any action so the first broadcast of a test is at index 0; the Host
        // constructor resets LocalBroadcastManager, so receivers from earlier tests are gone.
        broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        // The seed has id "songs" and one track titled "A"; saves write it, and loads are checked
        // against those two values.
        Audioplayer_1581142822_fe54376a6b_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("songs", "Songs").setTracks(new String[] { "http://localhost/a.mp3" }, new String[] { "A" }, null, null).build());
    }

    private void handle(String action, Intent extras) {
        // The explicit component lets Robolectric route the intent; a bare Intent only carries the
        // extras, which are copied in.
        Intent intent = new Intent(PREFIX + action, null, host.app, Audioplayer_1581142822_fe54376a6b_PlaylistManager.class);
        start(intent.putExtras(extras));
    }

    private void start(Intent intent) {
        // Each call builds a new service instance rather than reusing Host's, then run drains
        // whatever that start posted or started.
        Robolectric.buildService(Audioplayer_1581142822_fe54376a6b_PlaylistManager.class, intent).create().startCommand(0, 1);
        host.run();
    }

    private Intent last(String broadcast) {
        // Only the latest broadcast is checked; with none recorded this throws
        // IndexOutOfBoundsException.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private void writeOtherFormat(String filename) throws IOException {
        // Mode 0 is MODE_PRIVATE; four bytes that are not a saved playlist, to see how a load
        // treats a file it cannot read.
        try (OutputStream out = host.app.openFileOutput(filename, 0)) { out.write(new byte[] { 1, 2, 3, 4 }); }
    }

    private PlaylistStatus status() { return Audioplayer_1581142822_fe54376a6b_PlaylistManager.getStatus(host.app); }

    @Test
    public void loadsASavedPlaylist() throws InterruptedException, IOException {
        // Saving first and then clearing the current playlist means the loaded tracks can only
        // come from the file.
        handle("action.SAVE", new Intent().putExtra(EXTRA + "FILENAME", "list.dat"));
        Audioplayer_1581142822_fe54376a6b_PlaylistManager.setCurrentPlaylist(null);

        start(Audioplayer_1581142822_fe54376a6b_PlaylistManager.createLoadIntent(host.app, "list.dat"));

        assertEquals("songs", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("A", Audioplayer_1581142822_fe54376a6b_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);

        // Waits so the file saved above is older than the 1 ms maximum age passed next, which must
        // give STALE.
        Thread.sleep(5);
        handle("action.LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Never written, so the manager must report NOT_FOUND.
        start(Audioplayer_1581142822_fe54376a6b_PlaylistManager.createLoadIntent(host.app, "none.dat"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        writeOtherFormat("other.dat");
        start(Audioplayer_1581142822_fe54376a6b_PlaylistManager.createLoadIntent(host.app, "other.dat"));
        // An unreadable file is reported as STALE, not as an error.
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsThePlaylistFromResourcesAndSavesIt() {
        // Expanding with SAVE_AFTER_EXPANDING should broadcast PLAYLIST_EXPANDED first and
        // PLAYLIST_SAVED last.
        handle("action.EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.song_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.dat")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        last("PLAYLIST_SAVED");
        String[] titles = host.app.getResources().getStringArray(R.array.song_titles);
        Playlist expanded = Audioplayer_1581142822_fe54376a6b_PlaylistManager.getCurrentPlaylist();
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(host.app.getResources().getStringArray(R.array.song_files)[1], expanded.tracks.get(1).path);
        // The same instance, not a copy, must reach the audio service's static field.
        assertSame("the audio service has the expanded playlist", expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        Audioplayer_1581142822_fe54376a6b_PlaylistManager.setCurrentPlaylist(null);
        // Reloading checks that titles and descriptions survive the save; index 3 needs the
        // resource arrays to hold at least four entries.
        start(Audioplayer_1581142822_fe54376a6b_PlaylistManager.createLoadIntent(host.app, "expanded.dat"));
        Playlist loaded = Audioplayer_1581142822_fe54376a6b_PlaylistManager.getCurrentPlaylist();
        assertEquals(titles[3], loaded.tracks.get(3).title);
        assertEquals(expanded.tracks.get(3).description, loaded.tracks.get(3).description);

        Audioplayer_1581142822_fe54376a6b_PlaylistManager.setCurrentPlaylist(null);
        // With no resource ids the expand must fail with ERROR_EXPANDING.
        handle("action.EXPAND", new Intent());
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savingNeedsAFileName() {
        handle("action.SAVE", new Intent().putExtra(EXTRA + "FILENAME", "saved.dat"));
        assertEquals("saved.dat", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // An empty name must fail, both in the broadcast and in the stored status.
        handle("action.SAVE", new Intent().putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsALoad() {
        handle("action.SAVE", new Intent().putExtra(EXTRA + "FILENAME", "list.dat"));
        // Created but not started, so both commands below can be queued on one instance before the
        // worker runs.
        ServiceController<Audioplayer_1581142822_fe54376a6b_PlaylistManager> manager =
                Robolectric.buildService(Audioplayer_1581142822_fe54376a6b_PlaylistManager.class).create();
        ShadowLooper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // If no looper has this thread name, worker stays null and pause throws
            // NullPointerException.
            if (looper.getThread().getName().equals("IntentService[Audioplayer_1581142822_fe54376a6b_PlaylistManager]")) { worker = shadowOf(looper); }
        }
        // Pausing the worker holds the load in its queue, so CANCEL arrives before the load
        // starts.
        worker.pause();

        manager.get().onStartCommand(Audioplayer_1581142822_fe54376a6b_PlaylistManager.createLoadIntent(host.app, "list.dat"), 0, 1);
        manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        // Resuming lets the queued load run and find the cancel already set.
        worker.unPause();
        host.run();

        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theLesserManagerLoadsWhatTheFullerOneSaved() throws IOException {
        handle("action.SAVE", new Intent().putExtra(EXTRA + "FILENAME", "list.dat"));
        // The lesser manager's own static playlist is cleared, so the load below must read the
        // file.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        Robolectric.buildService(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.createLoadIntent(host.app, "list.dat")).create().startCommand(0, 1);
        host.run();

        assertEquals("A", AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));

        writeOtherFormat("other.dat");
        Robolectric.buildService(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.createLoadIntent(host.app, "other.dat")).create().startCommand(0, 1);
        host.run();
        // The same four foreign bytes give STALE here too, as with the fuller manager.
        assertEquals(PlaylistStatus.STALE, AudioplayerPlaylistManager.readStatus(host.app));
    }
}
