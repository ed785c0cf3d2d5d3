/*
 * Immutable holder for the three tags TrackInfoLookup reads; any field may be null, but the lookup
 * only builds one when at least one tag was found.
 */
package com.lanmeno.roddyricch.popularsong;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
