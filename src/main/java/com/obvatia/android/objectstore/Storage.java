package com.obvatia.android.objectstore;

import java.lang.reflect.Type;

import org.jdeferred.Promise;

/**
 * Asynchronous level of CachedObjectStore. A key with nothing stored resolves null.
 */
public interface Storage {
    <T> Promise<ObjectEntry<T>, Throwable, Void> get(String key, Type type);

    <T> Promise<Void, Throwable, Void> put(String key, ObjectEntry<T> objectEntry);

    Promise<Void, Throwable, Void> remove(String key);

    /**
     * Keeps the data but marks it as loaded long ago, so any max-age check finds it expired.
     */
    Promise<Void, Throwable, Void> setDirty(String key);

    Promise<Void, Throwable, Void> clear();
}
