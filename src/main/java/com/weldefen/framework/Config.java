/*
 * Builds cache directories under the external storage root: a settable root folder, then image,
 * voice or video beneath it. Each directory is created on demand and returned with a trailing
 * separator.
 */
package com.weldefen.framework;

import android.os.Environment;

import java.io.File;

/**
 * 缓存目录配置（外部存储下）
 */
public class Config {

    private static String cacheRootFolder = ".Venus";

    /**
     * Affects only later lookups; directories already made stay where they are.
     */
    public static void setCacheRootFolder(String folder) {
        cacheRootFolder = folder;
    }

    public static String getCacheImagePath() {
        return getCachePath("image");
    }

    public static String getCacheVoicePath() {
        return getCachePath("voice");
    }

    public static String getCacheVideoPath() {
        return getCachePath("video");
    }

    private static String getCachePath(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), cacheRootFolder + File.separator + name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing separator lets callers append a file name directly, as in
        // <storage>/.Venus/image/ plus the name.
        return dir.getAbsolutePath() + File.separator;
    }
}
