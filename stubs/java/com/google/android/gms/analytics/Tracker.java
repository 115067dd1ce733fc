// Stand-in for Google Analytics (Play Services): com.google.android.gms.analytics.Tracker; not the real SDK.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the parameters set on it; hits are sent nowhere.
 */
public class Tracker {

    private final Map<String, String> params = new HashMap<>();

    Tracker() {
    }

    public void set(String key, String value) {
        synchronized (params) {
            params.put(key, value);
        }
    }

    public void send(Map<String, String> params) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&ate", enabled ? "1" : "0");
    }
}
