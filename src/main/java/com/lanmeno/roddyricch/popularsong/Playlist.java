/*
 * Holds a playlist with an unmodifiable track list, and the two ways to get one. PlaylistBuilder
 * zips parallel string arrays into tracks. PlaylistStorage writes and reads a binary file of a
 * format int, the save time, six playlist strings, a track count and four strings for each track.
 * Both can be cancelled from another thread through volatile fields; storage changes state only
 * through advance, where CANCELLED is final, so a cancelled load keeps neither its playlist nor
 * its time, and a cancelled save keeps its old time.
 */
package com.lanmeno.roddyricch.popularsong;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, author, description, artwork, category and tracks. Made by a
 * PlaylistBuilder, or read back by a PlaylistStorage.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String author;
    public final String description;
    public final String artwork;
    public final String category;
    public final List<AudioItem> tracks;

    private Playlist(String id, String name, String author, String description, String artwork,
                     String category, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.description = description;
        this.artwork = artwork;
        this.category = category;
        // build hands over a fresh copy of its list, so later builder changes do not reach a built
        // playlist.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Builds a playlist; cancel() stops a build under way, which then gives no playlist.
     */
    public static class PlaylistBuilder {
        public String author;
        public String description;
        public String artwork;
        public String category;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so a cancel() or a state read from another thread is seen by the building
         * thread.
         */
        private volatile boolean expanding;
        private volatile boolean expanded;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track per file, with the title, description and track type at the same index, empty
         * where an array is shorter.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each call replaces the tracks built so far.
            expanding = true;
            tracks.clear();
            // A cancel stops the loop part way; build then returns null anyway.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                // With three files and two titles, the third track's title is "".
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        public Playlist build() {
            expanding = false;
            // expanding is cleared even when cancelled, but expanded is set only when a playlist
            // is returned.
            if (cancelled) { return null; }
            expanded = true;
            return new Playlist(id, name, author, description, artwork, category, new ArrayList<>(tracks));
        }

        public void cancel() { cancelled = true; }

        public boolean isCancelled() { return cancelled; }

        public boolean isExpanding() { return expanding; }

        public boolean isExpanded() { return expanded; }

        private static String at(String[] values, int index) {
            return ((values != null) && (index < values.length)) ? values[index] : "";
        }
    }

    /**
     * Saves a playlist to, and loads one from, a private file of the app, with the time it was
     * saved. Setting state to CANCELLED stops a load or save under way.
     */
    public static class PlaylistStorage {
        public enum State { READY, LOADING, LOADED, EXPIRED, SAVING, SAVED, CANCELLED }

        /**
         * Written first in every file, and compared on load to reject files of another format.
         */
        private static final int FORMAT = 0x504c5331;

        /**
         * Volatile, so a cancel set from another thread is seen between tracks; changed only
         * through advance, apart from an outside write of CANCELLED.
         */
        public volatile State state = State.READY;
        public long savedMillis;
        private Playlist playlist;

        public PlaylistStorage() { }

        public PlaylistStorage(Playlist playlist) { this.playlist = playlist; }

        /**
         * A file of another format leaves the storage expired.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void loadPlaylistFromInternalStorage(Context context, String filename) throws IOException {
            // A cancelled storage returns at once with nothing read and no exception.
            if (!advance(State.LOADING)) { return; }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != FORMAT) {
                    // The playlist and savedMillis stay as they were.
                    advance(State.EXPIRED);
                    return;
                }
                long saved = in.readLong();
                String id = in.readUTF();
                String name = in.readUTF();
                String author = in.readUTF();
                String description = in.readUTF();
                String artwork = in.readUTF();
                String category = in.readUTF();
                List<AudioItem> tracks = new ArrayList<>();
                // The count comes from the file; a cancel stops the loop early, and then advance
                // to LOADED fails, so the partial list is not kept.
                for (int i = in.readInt(); (i > 0) && !isCancelled(); i--) {
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (advance(State.LOADED)) {
                    savedMillis = saved;
                    playlist = new Playlist(id, name, author, description, artwork, category, tracks);
                }
            }
        }

        public void savePlaylistToInternalStorage(Context context, String filename) throws IOException {
            if (!advance(State.SAVING)) { return; }
            // Taken before writing; savedMillis gets it only if the state reaches SAVED.
            long now = System.currentTimeMillis();
            // Needs a playlist, from the constructor or an earlier load; the write is not stopped
            // part way by a cancel.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeInt(FORMAT);
                out.writeLong(now);
                for (String value : new String[] { playlist.id, playlist.name, playlist.author, playlist.description, playlist.artwork, playlist.category }) {
                    // writeUTF cannot take null, so null fields are written as "", and a loaded
                    // playlist has "" where the saved one had null.
                    out.writeUTF(text(value));
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    for (String value : new String[] { track.path, track.title, track.description, track.trackType }) {
                        out.writeUTF(text(value));
                    }
                }
            }
            if (advance(State.SAVED)) { savedMillis = now; }
        }

        /**
         * The context is not used; the result is null until a playlist is given or loaded.
         */
        public Playlist getPlaylist(Context context) { return playlist; }

        public boolean isLoading() { return state == State.LOADING; }

        public boolean isLoaded() { return state == State.LOADED; }

        public boolean isCancelled() { return state == State.CANCELLED; }

        public boolean isExpired() { return state == State.EXPIRED; }

        /**
         * Moves to the next state unless cancelled.
         */
        private synchronized boolean advance(State next) {
            if (state == State.CANCELLED) { return false; }
            state = next;
            return true;
        }

        private static String text(String value) { return (value != null) ? value : ""; }
    }
}
