/*
 * Compares the external storage state string with MEDIA_MOUNTED, so read-only media gives false.
 */
package com.dormevel.com;

import android.os.Environment;

/**
 * External storage checks.
 */
public class StorageUtils {
    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
