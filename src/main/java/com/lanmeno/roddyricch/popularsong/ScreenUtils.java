/*
 * Static helpers that read screen facts through a Context's resources: a boolean resource that
 * switches column sizing on or off, and the smaller display dimension in pixels, which stays the
 * same when the device rotates.
 */
package com.lanmeno.roddyricch.popularsong;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    private ScreenUtils() { }

    public static boolean isColumnSizingEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_sizing_enabled);
    }

    /**
     * The screen's smaller side in pixels: its width when upright.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
