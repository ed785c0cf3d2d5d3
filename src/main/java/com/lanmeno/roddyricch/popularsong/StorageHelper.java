package com.lanmeno.roddyricch.popularsong;

import android.os.Environment;

public final class StorageHelper {
    private StorageHelper() { }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        // A read-only mount reports a different state, so it returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
