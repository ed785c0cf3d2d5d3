package com.lanmeno.roddyricch.popularsong;

/**
 * One track of a playlist: its file (a URL or a path), title, description and track type.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String trackType;

    /**
     * Fields are set once. The path is what the activity hands the cache service for this track.
     */
    AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
