package com.obvavik.mohamedtablawi;

import android.os.Environment;

/**
 * The cache's settings. The app has no settings screen for them: downloaded files are always kept,
 * over any network.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    /**
     * The cache directory is on external storage, which must be mounted read-write.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSyncEnabled() {
        return true;
    }

    public static boolean isWifiOnly() {
        return false;
    }
}
