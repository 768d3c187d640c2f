package com.velriza.util;

import android.content.Context;

import java.io.File;

/**
 * The app's folder for downloaded images, picked photos and crops.
 */
public class FileCache {
    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    public File getCacheDir() {
        return cacheDir;
    }
}
