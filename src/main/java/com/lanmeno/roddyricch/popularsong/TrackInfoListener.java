/*
 * Callback with a single method that is handed one TrackInfo, so a lambda can implement it.
 */
package com.lanmeno.roddyricch.popularsong;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
