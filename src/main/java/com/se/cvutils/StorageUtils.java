package com.se.cvutils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * The app's external cache folder (its internal one when no external storage is mounted),
     * made if missing.
     */
    public static String getTempDirectoryPath(Context context) {
        File cache = context.getExternalCacheDir();
        if (cache == null)
            cache = context.getCacheDir();
        cache.mkdirs();
        return cache.getAbsolutePath();
    }
}
