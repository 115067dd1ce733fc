/*
 * Holds a stored value with its Type and the time it was loaded, all in final fields; that time
 * drives the max-age expiry check.
 */
package com.obvatia.android.objectstore;

import java.lang.reflect.Type;

public class ObjectEntry<T> {
    final T data;
    final Type type;
    final long lastLoadDate;

    public ObjectEntry(T data, Type type, long lastLoadDate) {
        this.data = data;
        this.type = type;
        this.lastLoadDate = lastLoadDate;
    }

    public T getData() {
        return data;
    }

    public long getLastLoadDate() {
        return lastLoadDate;
    }
}
