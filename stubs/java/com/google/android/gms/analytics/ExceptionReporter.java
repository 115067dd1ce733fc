// Stand-in for Google Analytics (Play Services): com.google.android.gms.analytics.ExceptionReporter; not the real SDK.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Sends a fatal exception hit through its tracker, then hands the exception to the handler it
 * wraps.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = exceptionParser != null
                ? exceptionParser.getDescription(thread != null ? thread.getName() : null, throwable)
                : String.valueOf(throwable);
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
