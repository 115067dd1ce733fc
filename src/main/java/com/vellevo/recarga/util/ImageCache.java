/*
 * Keeps bitmaps in an in-memory LRU cache keyed by strings, sized as a share of the maximum heap
 * and counted in kilobytes. Screens can get a cache held by a retained fragment with no view, so
 * it survives configuration changes; the injected singleton is a separate cache with the default
 * share.
 */
package com.vellevo.recarga.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bitmaps kept in memory by key, up to a share of the app's heap; the least recently used go
 * first.
 */
@Singleton
public class ImageCache {

    /**
     * Ten percent of the maximum heap.
     */
    private static final float DEFAULT_MEM_CACHE_PERCENT = 0.1f;
    private static final String RETAIN_FRAGMENT_TAG = "ImageCache";

    private final LruCache<String, Bitmap> memoryCache;

    @Inject
    public ImageCache() {
        this(DEFAULT_MEM_CACHE_PERCENT);
    }

    /**
     * @param memCacheSizePercent share of the maximum heap, from 0.01 to 0.8
     */
    public ImageCache(float memCacheSizePercent) {
        // Clamps the share, so 0 becomes 0.01 and 1 becomes 0.8.
        float percent = Math.max(0.01f, Math.min(0.8f, memCacheSizePercent));
        // Capacity in KB: with a 64 MB heap and the default share, 0.1 * 67108864 / 1024 = 6553.6,
        // rounded to 6554.
        int sizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        memoryCache = new LruCache<String, Bitmap>(sizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries count their pixel bytes in KB, at least 1, so a bitmap of 120000 bytes
                // counts 117 and a tiny one still counts 1.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * The cache kept by a retained fragment, so it outlives the activity's configuration changes.
     */
    public static ImageCache findOrCreateCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(RETAIN_FRAGMENT_TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // commitAllowingStateLoss lets the fragment be added even after the activity saved its
            // state.
            fragmentManager.beginTransaction().add(retainFragment, RETAIN_FRAGMENT_TAG).commitAllowingStateLoss();
        }
        // A retained fragment that already has a cache keeps it, and the given share is then
        // ignored.
        if (retainFragment.imageCache == null) {
            retainFragment.imageCache = new ImageCache(memCacheSizePercent);
        }
        return retainFragment.imageCache;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    public static class RetainFragment extends Fragment {
        ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this fragment instance, and so its cache, across activity recreation.
            setRetainInstance(true);
        }
    }
}
