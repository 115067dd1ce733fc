/*
 * Implements Storage on top of Volley's DiskBasedCache: each value is written as UTF-8 JSON from
 * Gson into a Cache.Entry, with the entry's lastLoadDate kept in serverDate. Every operation
 * builds a Deferred, queues a Runnable that settles it on the single disk thread, and returns that
 * deferred wrapped by AndroidDeferredManager.when, so callbacks are not run on the disk thread.
 * Pending get, remove, setDirty and clear promises are shared through inFlightPromises and dropped
 * once they settle. Read and dirty-marking failures resolve with null, while write, remove and
 * clear failures reject.
 */
package com.obvatia.android.objectstore;

import android.util.Log;

import com.android.volley.toolbox.DiskBasedCache;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.Deferred;

public class DiskBasedCacheStorage implements Storage {
    private DiskBasedCache diskBasedCache;
    /**
     * Holds the pending promise for each operation and key, so a repeated call (other than put,
     * which always queues its own job) while one is pending gets that same promise instead of
     * queuing another job. The "get-", "put-", "remove-"
     * and "dirty-" prefixes keep different operations on one key apart.
     */
    private Map<String, Promise<?, ?, ?>> inFlightPromises = Collections.synchronizedMap(new HashMap<String, Promise<?, ?, ?>>());
    /**
     * Wraps each disk promise so that done, fail and always callbacks are dispatched through
     * Android's deferred manager, by default on the main thread.
     */
    private AndroidDeferredManager dm = new AndroidDeferredManager();
    private Executor cacheExecutor;
    private Gson gson;


    public DiskBasedCacheStorage(DiskBasedCache diskBasedCache, Gson gson) {
        this.diskBasedCache = diskBasedCache;
        this.gson = gson;

        // One thread, so disk jobs run one at a time and finish in the order they were submitted.
        this.cacheExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            // Counts the threads this factory has made, so the first is named DiskStorage[1] and
            // any later replacement gets the next number.
            private int num = 0;

            @Override
            public Thread newThread(Runnable runnable) {
                num++;
                Thread rv = new Thread(runnable);
                rv.setName("DiskStorage[" + num + "]");
                return rv;
            }
        });
    }

    @Override
    public <T> Promise<ObjectEntry<T>, Throwable, Void> get(final String key, final Type type) {
        final String inFlightKey = "get-" + key;
        // A hit means the same read is still queued or running; the caller shares its promise and
        // no second disk read is queued.
        Promise<?, ?, ?> promise = inFlightPromises.get(inFlightKey);

        if (promise == null) {
            synchronized (this) {
                final Deferred<ObjectEntry<T>, Throwable, Void> deferred = new DeferredObject<>();
                // The single thread runs this after any disk jobs submitted earlier, so a get
                // queued after a put for the same key reads the data that put wrote.
                cacheExecutor.execute(buildGetRunnable(key, type, deferred));
                Promise<ObjectEntry<T>, Throwable, Void> whenPromise = dm.when(deferred.promise());
                // The promise is registered before returning so that a call arriving while the job
                // is pending finds it.
                inFlightPromises.put(inFlightKey, whenPromise);
                promise =
                        whenPromise
                                .always(new AlwaysCallback<ObjectEntry<T>, Throwable>() {
                                    @Override
                                    public void onAlways(Promise.State state, ObjectEntry<T> resolved, Throwable rejected) {
                                        // This runs on settle whatever the outcome, so the next
                                        // get for this key queues a fresh read instead of
                                        // receiving an old result.
                                        inFlightPromises.remove(inFlightKey);
                                    }
                                });
            }
        }

        return (Promise<ObjectEntry<T>, Throwable, Void>) promise;
    }

    @Override
    public <T> Promise<Void, Throwable, Void> put(final String key, final ObjectEntry<T> objectEntry) {
        final String inFlightKey = "put-" + key;
        // Each put carries its own data, so it always queues a new job.
        Promise<?, ?, ?> promise = null;

        if (promise == null) {
            synchronized (this) {
                Deferred<Void, Throwable, Void> deferred = new DeferredObject<>();
                cacheExecutor.execute(buildSetRunnable(key, objectEntry, deferred));
                Promise<Void, Throwable, Void> whenPromise = dm.when(deferred.promise());
                inFlightPromises.put(inFlightKey, whenPromise);
                promise =
                        whenPromise
                                .always(new AlwaysCallback<Void, Throwable>() {
                                    @Override
                                    public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                                        inFlightPromises.remove(inFlightKey);
                                    }
                                });
            }
        }

        return (Promise<Void, Throwable, Void>) promise;
    }

    @Override
    public Promise<Void, Throwable, Void> remove(String key) {
        final String inFlightKey = "remove-" + key;
        Promise<?, ?, ?> promise = inFlightPromises.get(inFlightKey);

        if (promise == null) {
            synchronized (this) {
                Deferred<Void, Throwable, Void> deferred = new DeferredObject<>();
                cacheExecutor.execute(buildRemoveRunnable(key, deferred));
                Promise<Void, Throwable, Void> whenPromise = dm.when(deferred.promise());
                inFlightPromises.put(inFlightKey, whenPromise);
                promise =
                        whenPromise
                                .always(new AlwaysCallback<Void, Throwable>() {
                                    @Override
                                    public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                                        inFlightPromises.remove(inFlightKey);
                                    }
                                });
            }
        }

        return (Promise<Void, Throwable, Void>) promise;
    }

    @Override
    public Promise<Void, Throwable, Void> setDirty(String key) {
        final String inFlightKey = "dirty-" + key;
        Promise<?, ?, ?> promise = inFlightPromises.get(inFlightKey);

        if (promise == null) {
            synchronized (this) {
                Deferred<Void, Throwable, Void> deferred = new DeferredObject<>();
                cacheExecutor.execute(buildSetDirtyRunnable(key, deferred));
                Promise<Void, Throwable, Void> whenPromise = dm.when(deferred.promise());
                inFlightPromises.put(inFlightKey, whenPromise);
                promise =
                        whenPromise
                                .always(new AlwaysCallback<Void, Throwable>() {
                                    @Override
                                    public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                                        inFlightPromises.remove(inFlightKey);
                                    }
                                });
            }
        }

        return (Promise<Void, Throwable, Void>) promise;
    }

    @Override
    public Promise<Void, Throwable, Void> clear() {
        // This is a single key with no prefix, so a clear call made while another clear is pending
        // gets that pending promise.
        final String inFlightKey = "clear";
        Promise<?, ?, ?> promise = inFlightPromises.get(inFlightKey);

        if (promise == null) {
            synchronized (this) {
                Deferred<Void, Throwable, Void> deferred = new DeferredObject<>();
                cacheExecutor.execute(buildClearRunnable(deferred));
                Promise<Void, Throwable, Void> whenPromise = dm.when(deferred.promise());
                inFlightPromises.put(inFlightKey, whenPromise);
                promise =
                        whenPromise
                                .always(new AlwaysCallback<Void, Throwable>() {
                                    @Override
                                    public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                                        inFlightPromises.remove(inFlightKey);
                                    }
                                });
            }
        }

        return (Promise<Void, Throwable, Void>) promise;
    }

    /**
     * Reads the key's Volley entry on the disk thread, decodes its bytes as UTF-8 JSON into the
     * requested type, and rebuilds an ObjectEntry whose lastLoadDate is the stored serverDate.
     */
    private <T> Runnable buildGetRunnable(final String key, final Type type, final Deferred<ObjectEntry<T>, Throwable, Void> deferred) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    com.android.volley.Cache.Entry envelope = diskBasedCache.get(key);
                    if (envelope == null) {
                        // No file for the key resolves with null, which callers treat as a miss
                        // rather than an error.
                        deferred.resolve(null);
                    } else {
                        T result = gson.fromJson(new String(envelope.data, "UTF-8"), type);
                        deferred.resolve(new ObjectEntry<T>(result, type, envelope.serverDate));
                    }
                } catch (OutOfMemoryError t) {
                    Log.e("DiskStorage", "OOM during read " + key, t);
                    deferred.reject(t);
                } catch (Throwable t) {
                    Log.e("DiskStorage", "Failed reading " + key, t);
                    deferred.resolve(null);
                }
            }
        };
    }

    /**
     * Serializes on the disk thread. Gson works from the data's runtime class and the Type is not
     * stored, so a later get must be given a type that the JSON fits.
     */
    private <T> Runnable buildSetRunnable(final String key, final ObjectEntry<T> objectEntry, final Deferred<Void, Throwable, Void> deferred) {
        return new Runnable() {
            @Override
            public void run() {
                com.android.volley.Cache.Entry wrapper = new com.android.volley.Cache.Entry();
                // serverDate carries the entry's load time, which buildGetRunnable hands back as
                // lastLoadDate.
                wrapper.serverDate = objectEntry.getLastLoadDate();
                try {
                    wrapper.data = gson.toJson((Object) objectEntry.getData()).getBytes("UTF-8");
                    diskBasedCache.put(key, wrapper);
                    deferred.resolve(null);
                } catch (Exception e) {
                    // Unlike reads, encoding or disk errors reject, so the caller of put sees the
                    // failure.
                    deferred.reject(e);
                }
            }
        };
    }

    private Runnable buildRemoveRunnable(final String key, final Deferred<Void, Throwable, Void> deferred) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    diskBasedCache.remove(key);
                    deferred.resolve(null);
                } catch (Exception e) {
                    deferred.reject(e);
                }
            }
        };
    }

    private Runnable buildClearRunnable(final Deferred<Void, Throwable, Void> deferred) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    diskBasedCache.clear();
                    deferred.resolve(null);
                } catch (Exception e) {
                    deferred.reject(e);
                }
            }
        };
    }

    /**
     * Marks an entry stale without deleting its data: serverDate becomes 1, so a later get returns
     * the old value with lastLoadDate 1. With maxAge 60000 and a clock at 1000000, 1 + 60000 is
     * below the current time, so the entry reads as expired.
     */
    private Runnable buildSetDirtyRunnable(final String key, final Deferred<Void, Throwable, Void> deferred) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    com.android.volley.Cache.Entry cacheEntry = diskBasedCache.get(key);
                    if (cacheEntry == null) {
                        // With no stored entry there is nothing to mark, and the promise resolves
                        // rather than rejects.
                        deferred.resolve(null);
                    } else {
                        cacheEntry.serverDate = 1L;
                        diskBasedCache.put(key, cacheEntry);
                        deferred.resolve(null);
                    }
                } catch (Exception e) {
                    Log.e("DiskStorage", "Failed setting dirty " + key, e);
                    // Exceptions are logged and resolved rather than rejected, so
                    // CachedObjectStore still drops its memory copy even when the disk entry kept
                    // its old date.
                    deferred.resolve(null);
                }
            }
        };
    }
}
