/*
 * Adapts a promise whose progress and done values share type D so that one Listener sees both.
 * data registers the listener for every progress value and for the final value, then returns the
 * promise for chaining further callbacks such as fail.
 */
package com.obvatia.android.cache;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.ProgressCallback;

public class RefreshPromiseWrapper<D, F> {

    private final Promise<D, F, D> promise;

    public RefreshPromiseWrapper(Promise<D, F, D> promise) {
        this.promise = promise;
    }

    public Promise<D, F, D> data(final Listener<D> listener) {
        return promise.progress(new ProgressCallback<D>() {
            @Override
            public void onProgress(D data) {
                listener.onData(data);
            }
        }).done(new DoneCallback<D>() {
            @Override
            public void onDone(D data) {
                listener.onData(data);
            }
        });
    }

    public interface Listener<D> {
        void onData(D data);
    }

}
