/*
 * Adds age-limited reads on top of CachedObjectStore. The maxAge get resolves with the stored data
 * when the entry's lastLoadDate is recent enough. For a stale entry it first notifies the stale
 * data as progress, then asks LastModifiedLoader for the key's last load time and resolves with
 * the data only if that time is within maxAge, refreshing the memory entry's date. Missing
 * entries, stale ones the loader cannot vouch for, and failure of either promise all resolve with
 * null; this method never calls reject.
 */
package com.obvatia.android.objectstore;

import com.obvatia.android.cache.RememberProgressDeferred;

import java.lang.reflect.Type;

import org.jdeferred.Promise;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class MaxAgeCachedObjectStore extends CachedObjectStore {
    /**
     * This is a separate Clock from the parent's private one, and it supplies the current time for
     * expiry checks.
     */
    private Clock clock;
    private LastModifiedLoader lastModifiedLoader;

    public MaxAgeCachedObjectStore(Cache cache, Storage storage, LastModifiedLoader lastModifiedLoader) {
        super(cache, storage);
        clock = new Clock();
        this.lastModifiedLoader = lastModifiedLoader;
    }

    public <T> Promise<T, Throwable, T> get(final String key, final Type type, final long maxAge) {
        final Deferred<T, Throwable, T> deferred = new RememberProgressDeferred<T, Throwable, T>();

        this.<T>get(key, type)
                .done(new DoneCallback<ObjectEntry<T>>() {
                    @Override
                    public void onDone(final ObjectEntry<T> objectEntry) {
                        // there's no entry, return no result
                        if (objectEntry == null) {
                            deferred.resolve(null);
                        }
                        // the entry has not expired
                        else if (isLastDateStillValid(objectEntry.getLastLoadDate(), maxAge)) {
                            deferred.resolve(objectEntry.getData());
                        }
                        // we have out of date data -- go resolve via progress chain
                        else {
                            // Progress lets a listener show the stale value at once while the
                            // final result is still pending.
                            deferred.notify(objectEntry.getData());

                            // fetch the last load time; if it is still within maxAge, keep the data
                            lastModifiedLoader.getLastLoadTime(key)
                                    .done(new DoneCallback<Long>() {
                                        @Override
                                        public void onDone(final Long lastModifiedDate) {
                                            if (lastModifiedDate == null) {
                                                deferred.resolve(null);
                                            } else if (isLastDateStillValid(lastModifiedDate, maxAge)) {
                                                // Only the memory copy gets the new date; storage
                                                // keeps the old one, so after clearMemoryCache the
                                                // entry reads as stale again.
                                                setInCache(key, new ObjectEntry<T>(objectEntry.getData(), type, System.currentTimeMillis()));
                                                deferred.resolve(objectEntry.getData());
                                            } else {
                                                deferred.resolve(null);
                                            }
                                        }
                                    })
                                    .fail(new FailCallback<Throwable>() {
                                        @Override
                                        public void onFail(Throwable throwable) {
                                            deferred.resolve(null);
                                        }
                                    });
                        }
                    }
                })
                .fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable throwable) {
                        deferred.resolve(null);
                    }
                });

        return deferred.promise();
    }

    private boolean isLastDateStillValid(long lastLoadDate, long maxAge) {
        // The bound is inclusive: with lastLoadDate 10000 and maxAge 5000, a current time of 15000
        // is still valid and 15001 is expired.
        return clock.getCurrentTime() <= (lastLoadDate + maxAge);
    }
}
