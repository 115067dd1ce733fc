// Stand-in for Google Analytics (Play Services): com.google.android.gms.analytics.ExceptionParser; not the real SDK.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
