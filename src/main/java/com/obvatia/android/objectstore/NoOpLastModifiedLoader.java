package com.obvatia.android.objectstore;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Never knows a last-modified time, so expired entries are dropped.
 */
public class NoOpLastModifiedLoader implements LastModifiedLoader {
    @Override
    public Promise<Long, Throwable, Void> getLastLoadTime(String key) {
        return new DeferredObject<Long, Throwable, Void>().resolve(null).promise();
    }
}
