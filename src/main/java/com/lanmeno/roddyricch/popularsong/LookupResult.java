package com.lanmeno.roddyricch.popularsong;

/**
 * What a track info lookup found: its TrackInfo, null when nothing.
 */
public class LookupResult {
    /**
     * Null when the source could not be read or had no artist, album or genre.
     */
    public final TrackInfo trackInfo;

    LookupResult(TrackInfo trackInfo) { this.trackInfo = trackInfo; }
}
