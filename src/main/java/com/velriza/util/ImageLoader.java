/*
 * Fetches images by URL on a shared pool of worker threads and saves the bytes to a file in
 * FileCache's folder. It then decodes the file, downsampled unless high quality is asked for, and
 * posts the bitmap to the main thread. imageViews keeps the last URL asked of each view, and an
 * answer is applied only if it still matches, so a reused row does not show an earlier row's
 * picture. getBitmap and saveBitmapToFile can also be called directly, the first only off the UI
 * thread.
 */
package com.velriza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews off the UI thread, with a disk cache (FileCache).
 */
public class ImageLoader {
    /**
     * Static, so every ImageLoader instance shares these four threads, and no more than four
     * downloads or decodes run at once.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Weak keys let a discarded ImageView be collected. The map is written by display and read in
     * the posted runnable, so it is wrapped as synchronized.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FileCache fileCache;

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    public void DisplayImage(String url, ImageView imageView) {
        display(url, imageView, false);
    }

    public void DisplayImageHighQuality(String url, ImageView imageView) {
        display(url, imageView, true);
    }

    private void display(final String url, final ImageView imageView, final boolean highQuality) {
        // The newest URL is recorded before any work starts, so a task still running for this
        // view's previous URL fails the check below. A null URL is stored as "", which cancels
        // such a pending image too.
        imageViews.put(imageView, url == null ? "" : url);
        // Clears whatever the view showed before, so it stays empty until this URL's bitmap
        // arrives or for good if the load fails.
        imageView.setImageDrawable(null);
        if (url == null)
            return;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url, highQuality, true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper. A null bitmap from a failed load, or a view
                        // that has since been given another URL, leaves the view unchanged.
                        if (bitmap != null && url.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Blocking: call off the UI thread. Full size when highQuality, else at most about 200 px a
     * side. With useCache the disk cache is read and filled. Null on failure.
     */
    public Bitmap getBitmap(String url, boolean highQuality, boolean useCache) {
        // The file is named by the URL's hashCode, so asking again for the same URL finds the same
        // file.
        File f = new File(fileCache.getCacheDir(), String.valueOf(url.hashCode()));
        try {
            // Without useCache the image is always downloaded again and overwrites the file.
            if (!useCache || !f.exists()) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                InputStream is = conn.getInputStream();
                OutputStream os = new FileOutputStream(f);
                Utils.CopyStream(is, os);
                os.close();
                is.close();
                conn.disconnect();
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the image's size into outWidth and outHeight, without
            // allocating pixels.
            o.inJustDecodeBounds = true;
            decode(f, o);
            int scale = 1;
            // Halves while both sides would stay at least 200 px. For 1000x800: 500x400 gives
            // scale 2; 250x200 gives scale 4; 125 fails, so the decode is 250x200. Images smaller
            // than 400 px on a side stay at scale 1.
            while (!highQuality && o.outWidth / (scale * 2) >= 200 && o.outHeight / (scale * 2) >= 200)
                scale *= 2;
            // New options so inJustDecodeBounds is off and the second decode returns real pixels.
            o = new BitmapFactory.Options();
            o.inSampleSize = scale;
            return decode(f, o);
        } catch (Exception e) {
            // Removes a partly written or undecodable file on any exception, so the next call
            // downloads it again rather than reading a bad cache entry.
            f.delete();
            return null;
        }
    }

    /**
     * The stream is closed in finally, whether the decode succeeds or throws.
     */
    private static Bitmap decode(File f, BitmapFactory.Options o) throws Exception {
        InputStream in = new FileInputStream(f);
        try {
            return BitmapFactory.decodeStream(in, null, o);
        } finally {
            in.close();
        }
    }

    /** Saves the bitmap as JPEG in the image folder and returns the file's plain path (or null). */
    public static String saveBitmapToFile(String fileName, Bitmap bitmap, Context context) {
        // Building a FileCache creates the images folder if needed. A repeated fileName overwrites
        // the earlier JPEG.
        File f = new File(new FileCache(context).getCacheDir(), fileName + ".jpg");
        try {
            OutputStream os = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.close();
            return f.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
