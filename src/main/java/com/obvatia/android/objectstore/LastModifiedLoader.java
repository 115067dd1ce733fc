package com.obvatia.android.objectstore;

import org.jdeferred.Promise;

/**
 * Tells when the data under a key last changed at its source, or null when that is unknown.
 */
public interface LastModifiedLoader {
    Promise<Long, Throwable, Void> getLastLoadTime(String key);
}
