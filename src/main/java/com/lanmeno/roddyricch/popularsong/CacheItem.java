package com.lanmeno.roddyricch.popularsong;

/**
 * One item of the audio cache: the source URI it is keyed by, the path of its file, whether that
 * file is downloaded, the download progress and the item's status.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public boolean downloaded;
    public int progress;
    /**
     * A new item is READY, not downloaded, at progress 0, with an empty path.
     */
    public Status status = Status.READY;

    CacheItem(String key) { this.key = key; }

    /**
     * A new object on every call, so changing it never touches a map.
     */
    public static CacheItem empty() { return new CacheItem(""); }
}
