/*
 * Holds object entries in a plain map keyed by string, with every method synchronized on the
 * instance so the memory level can be read and changed from several threads.
 */
package com.obvatia.android.objectstore;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory level of CachedObjectStore: object entries by key.
 */
public class Cache {
    private final Map<String, ObjectEntry<?>> entries = new HashMap<String, ObjectEntry<?>>();

    public synchronized ObjectEntry<?> get(String key) {
        // Null for a key that was never put, or was removed or cleared.
        return entries.get(key);
    }

    public synchronized void put(String key, ObjectEntry<?> objectEntry) {
        entries.put(key, objectEntry);
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
