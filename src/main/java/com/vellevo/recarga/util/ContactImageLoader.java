/*
 * Loads contact photos from content URIs on the AsyncTask thread pool, downsampled toward
 * imageSize, into ImageViews or promises. Each request checks the optional memory cache first; on
 * a miss a BitmapTask waits while work is paused, decodes through processBitmap, stores the bitmap
 * in the cache and delivers it on the main thread. setPauseWork and the tasks share pauseWork
 * under pauseLock.
 */
package com.vellevo.recarga.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.vellevo.recarga.R;

import java.io.IOException;
import java.io.InputStream;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Loads contact photos (content URIs) off the main thread, scaled to the given size, into
 * ImageViews or promises, through an optional memory cache.
 */
public class ContactImageLoader {

    private final Context context;
    /**
     * Target edge length in pixels; zero or less turns downsampling off.
     */
    private final int imageSize;
    /**
     * Guards pauseWork and is the monitor paused tasks wait on.
     */
    private final Object pauseLock = new Object();
    /**
     * Null means no caching, so every request decodes again.
     */
    private ImageCache imageCache;
    private Bitmap loadingBitmap;
    private boolean pauseWork = false;

    public ContactImageLoader(Context context) {
        this(context, context.getResources().getDimensionPixelSize(R.dimen.list_item_height));
    }

    public ContactImageLoader(Context context, int imageSize) {
        // The application context lets tasks outlive the screen that started them without holding
        // on to it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.imageSize = imageSize;
    }

    public void addImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        this.imageCache = ImageCache.findOrCreateCache(fragmentManager, memCacheSizePercent);
    }

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * While paused (e.g. during a fling) background loads wait before decoding.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                // Waking every waiting task on resume lets each recheck pauseWork and go on
                // decoding.
                pauseLock.notifyAll();
            }
        }
    }

    public int getRandomDefaultContactImageId() {
        return Utils.getDefaultRandomBkg();
    }

    /**
     * Shows the cached bitmap at once, or the loading image until the photo is decoded. A view
     * reused for another photo in the meantime is left alone.
     */
    public void loadImage(final String uri, final ImageView imageView) {
        if (uri == null || imageView == null) {
            return;
        }
        Bitmap cached = imageCache != null ? imageCache.getBitmapFromMemCache(uri) : null;
        // The URI is tagged before either return, so a task still running for the view's previous
        // URI sees a mismatch and cannot overwrite this photo.
        imageView.setTag(R.id.contact_image_loader_uri, uri);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (loadingBitmap != null) {
            imageView.setImageBitmap(loadingBitmap);
        }
        new BitmapTask(uri) {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Runs on the main thread; the tag check drops the result when the view, such as a
                // recycled row, now shows another URI, though the bitmap was still cached.
                if (bitmap != null && uri.equals(imageView.getTag(R.id.contact_image_loader_uri))) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resolves with the photo, or null when it cannot be read.
     */
    public Promise<Bitmap, Throwable, Void> getImage(final String uri) {
        final DeferredObject<Bitmap, Throwable, Void> deferred = new DeferredObject<>();
        Bitmap cached = imageCache != null ? imageCache.getBitmapFromMemCache(uri) : null;
        if (cached != null) {
            return deferred.resolve(cached);
        }
        new BitmapTask(uri) {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Resolves on the main thread, with null when processBitmap could not read the
                // photo.
                deferred.resolve(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return deferred.promise();
    }

    /**
     * Decodes the photo at the URI, downsampled to about imageSize; null when it cannot be read.
     * Subclasses may skip work by returning null.
     */
    protected Bitmap processBitmap(Object data) {
        Uri uri = Uri.parse(String.valueOf(data));
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only width and height and allocates no pixels.
            options.inJustDecodeBounds = true;
            decode(uri, options);
            int sampleSize = 1;
            // Doubles the sample size while one more halving still leaves both sides at least
            // imageSize. For 800x600 and imageSize 100: 2 gives 400x300, 4 gives 200x150, 8 would
            // give 100x75, so 4 is kept.
            while (imageSize > 0 && options.outWidth / (sampleSize * 2) >= imageSize && options.outHeight / (sampleSize * 2) >= imageSize) {
                sampleSize *= 2;
            }
            // Fresh options turn inJustDecodeBounds off, so this second pass returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return decode(uri, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        // openInputStream may return null; that is treated as an unreadable photo.
        if (stream == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            // Closed even when decoding throws.
            stream.close();
        }
    }

    /**
     * An inner class, so it reads the loader's pause state, cache and any processBitmap override.
     */
    private abstract class BitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private final String uri;

        BitmapTask(String uri) {
            this.uri = uri;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (pauseLock) {
                // isCancelled lets a canceled task leave the wait without a resume; an interrupt
                // ends the task with no bitmap.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            Bitmap bitmap = processBitmap(uri);
            // Caching here in the background keeps the bitmap even when the requesting view has
            // moved on.
            if (bitmap != null && imageCache != null) {
                imageCache.addBitmapToCache(uri, bitmap);
            }
            return bitmap;
        }
    }
}
