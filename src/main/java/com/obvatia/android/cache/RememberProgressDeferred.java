package com.obvatia.android.cache;

import org.jdeferred.Deferred;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * A deferred that hands its last progress to progress callbacks added after it was notified,
 * so a late listener still gets the stale value that was sent before the result.
 */
public class RememberProgressDeferred<D, F, P> extends DeferredObject<D, F, P> {
    private P lastProgress;
    private boolean hasProgress;

    @Override
    public Deferred<D, F, P> notify(P progress) {
        synchronized (this) {
            lastProgress = progress;
            hasProgress = true;
        }
        return super.notify(progress);
    }

    @Override
    public Promise<D, F, P> progress(ProgressCallback<P> callback) {
        P progress;
        boolean notified;
        synchronized (this) {
            progress = lastProgress;
            notified = hasProgress;
        }
        super.progress(callback);
        if (notified)
            callback.onProgress(progress);
        return this;
    }
}
