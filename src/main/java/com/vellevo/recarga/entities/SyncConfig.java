/*
 * Holds a sync interval as a long, which reads 0 until set.
 */
package com.vellevo.recarga.entities;

public class SyncConfig {

    private long intervalMillis;

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }
}
