package com.obvatia.android.dataloader;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded images for Volley's ImageLoader, bounded in bytes.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    /**
     * Room for the given number of full screens of ARGB_8888 pixels.
     */
    public static LruBitmapCache fromDisplayMetrics(DisplayMetrics displayMetrics, int screens) {
        return new LruBitmapCache(displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * screens);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
