package com.lanmeno.roddyricch.popularsong;

/**
 * The audio cache that AudioCacheService implements.
 */
public interface AudioCache {
    /**
     * Told the key and the new status whenever an item's status is set.
     */
    interface StatusListener {
        /**
         * Called from AudioCacheMap after its lock is released, on whichever thread set the
         * status.
         */
        void onItemStatusChanged(String key, CacheItem.Status status);
    }
}
