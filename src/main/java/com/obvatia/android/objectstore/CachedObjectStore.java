/*
 * Keeps objects in a two-level store: an in-memory Cache sits in front of a persistent Storage,
 * and each value is wrapped in an ObjectEntry stamped by Clock when it is written. Reads check
 * memory first and fall back to storage, copying any non-null result into memory. Writes go to
 * both levels. Removal and clearing drop the memory copy at once and return the storage promise,
 * while setDirty drops it only after storage reports done.
 */
package com.obvatia.android.objectstore;

import java.lang.reflect.Type;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.DoneCallback;

public class CachedObjectStore {
    private Clock clock;
    private Cache cache;
    private Storage storage;

    public CachedObjectStore(Cache cache, Storage storage) {
        clock = new Clock();
        this.cache = cache;
        this.storage = storage;
    }

    public <T> Promise<ObjectEntry<T>, Throwable, Void> get(final String key, final Type type) {
        final ObjectEntry<T> fromCache = getFromCache(key);

        if (fromCache == null) {
            return storage.<T>get(key, type)
                    .then(new DoneCallback<ObjectEntry<T>>() {
                        @Override
                        public void onDone(ObjectEntry<T> objectEntry) {
                            // A null result means storage had no entry, so nothing is cached and
                            // the next get asks storage again.
                            if (objectEntry != null)
                                cache.put(key, objectEntry);
                        }
                    });
        }

        return new DeferredObject<ObjectEntry<T>, Throwable, Void>().resolve(fromCache).promise();
    }

    public <T> void set(String key, T data, Type type) {
        ObjectEntry<T> objectEntry = new ObjectEntry<T>(data, type, clock.getCurrentTime());

        cache.put(key, objectEntry);
        storage.put(key, objectEntry);
    }

    public Promise<Void, Throwable, Void> setDirty(final String key) {
        return storage
                .setDirty(key)
                .then(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                        // Dropping the memory copy forces the next get to reload from storage; if
                        // storage rejects, the memory copy stays.
                        cache.remove(key);
                    }
                });
    }

    public Promise<Void, Throwable, Void> remove(String key) {
        cache.remove(key);
        return storage.remove(key);
    }

    public Promise<Void, Throwable, Void> clear() {
        cache.clear();
        return storage.clear();
    }

    public void clearMemoryCache() {
        cache.clear();
    }

    public <T> ObjectEntry<T> getFromCache(String key) {
        return (ObjectEntry<T>) cache.get(key);
    }

    public <T> void setInCache(String key, T data, Type type) {
        cache.put(key, new ObjectEntry<T>(data, type, clock.getCurrentTime()));
    }

    protected <T> void setInCache(String key, ObjectEntry<T> objectEntry) {
        cache.put(key, objectEntry);
    }
}
