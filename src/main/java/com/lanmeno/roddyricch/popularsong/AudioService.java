package com.lanmeno.roddyricch.popularsong;

/**
 * Told by the playlist managers of each playlist loaded or expanded. No player is part of this
 * app, so it keeps the playlist it was last given.
 */
public final class AudioService {
    /**
     * Volatile, so a playlist set on one thread is seen by others.
     */
    private static volatile Playlist playlist;

    private AudioService() { }

    static void onPlaylistLoaded(Playlist loaded) { playlist = loaded; }

    static void onPlaylistExpanded(Playlist expanded) { playlist = expanded; }
}
