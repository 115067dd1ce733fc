package com.obvatia.android.objectstore;

/**
 * The time that load dates are taken and compared with, in milliseconds.
 */
public class Clock {
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
