/*
 * Launches the audio player activity inside a Host, which mounts storage and binds the cache
 * service. It then runs the started services and main looper until they are quiet, and prints the
 * app name, the grid's column count and the text of each grid child.
 */
package com.lanmeno.roddyricch.popularsong;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        Host host = new Host();
        AudioplayerActivity activity = Robolectric.setupActivity(AudioplayerActivity.class);
        // Without this the services the activity started and its posted main-looper work have not
        // run, so the grid may still be empty.
        host.run();
        // The cast assumes the activity's root view is the RecyclerView itself; any other root
        // throws ClassCastException here.
        RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(activity.getString(R.string.app_name) + ": "
                + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns");
        for (int i = 0; i < grid.getChildCount(); i++) {
            // getChildCount covers only the item views currently attached, not the whole adapter,
            // and each one must be a TextView.
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }
    }
}
