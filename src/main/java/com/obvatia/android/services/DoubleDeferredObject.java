/*
 * A jdeferred DeferredObject that lets a promise settle twice instead of once. isPending counts
 * resolve and reject calls together, so the first two calls forward to DeferredObject and a third
 * or later one is dropped. The then overloads return DoubleFilteredPromise or DoublePipedPromise
 * objects. These subscribe to the parent and settle themselves with each parent result, so chained
 * promises keep the same two-settlement limit.
 */
package com.obvatia.android.services;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.FailFilter;
import org.jdeferred.FailPipe;
import org.jdeferred.ProgressCallback;
import org.jdeferred.ProgressFilter;
import org.jdeferred.ProgressPipe;

public class DoubleDeferredObject<D, F, P> extends DeferredObject<D, F, P> {
    /**
     * Both counters include dropped calls, so they keep growing after the limit is reached.
     */
    int resolvedCount;
    int rejectedCount;

    @Override
    public boolean isPending() {
        // Totals 0, 1 and 2 all report pending. After one resolve and one reject, the object is
        // still pending and both isResolved and isRejected return true.
        return (resolvedCount + rejectedCount) <= 2;
    }

    @Override
    public boolean isResolved() {
        return resolvedCount > 0;
    }

    @Override
    public boolean isRejected() {
        return rejectedCount > 0;
    }

    @Override
    public Deferred<D, F, P> resolve(final D resolve) {
        // Counted before the check, so the resolution that brings the total to 3 or more is
        // dropped.
        resolvedCount++;
        return isPending() ? super.resolve(resolve) : this;
    }

    @Override
    public Deferred<D, F, P> reject(final F reject) {
        rejectedCount++;
        return isPending() ? super.reject(reject) : this;
    }

    /**
     * Overridden so a chained promise is itself a DoubleDeferredObject and can pass on a second
     * parent result.
     */
    @Override
    public <D_OUT, F_OUT, P_OUT> Promise<D_OUT, F_OUT, P_OUT> then(final org.jdeferred.DoneFilter<D, D_OUT> doneFilter) {
        return new DoubleFilteredPromise<D, F, P, D_OUT, F_OUT, P_OUT>(this, doneFilter, null, null);
    }

    @Override
    public <D_OUT, F_OUT, P_OUT> Promise<D_OUT, F_OUT, P_OUT> then(final org.jdeferred.DoneFilter<D, D_OUT> doneFilter, final FailFilter<F, F_OUT> failFilter) {
        return new DoubleFilteredPromise<D, F, P, D_OUT, F_OUT, P_OUT>(this, doneFilter, failFilter, null);
    }

    @Override
    public <D_OUT, F_OUT, P_OUT> Promise<D_OUT, F_OUT, P_OUT> then(final DonePipe<D, D_OUT, F_OUT, P_OUT> doneFilter) {
        return new DoublePipedPromise<D, F, P, D_OUT, F_OUT, P_OUT>(this, doneFilter, null, null);
    }

    @Override
    public <D_OUT, F_OUT, P_OUT> Promise<D_OUT, F_OUT, P_OUT> then(
            final DonePipe<D, D_OUT, F_OUT, P_OUT> doneFilter,
            final FailPipe<F, D_OUT, F_OUT, P_OUT> failFilter) {
        return new DoublePipedPromise<D, F, P, D_OUT, F_OUT, P_OUT>(this, doneFilter, failFilter, null);
    }

    /**
     * For each parent result it either passes the value on with an unchecked cast or runs the pipe
     * and adopts the promise the pipe returns.
     */
    static class DoublePipedPromise<D, F, P, D_OUT, F_OUT, P_OUT> extends DoubleDeferredObject<D_OUT, F_OUT, P_OUT> implements
            Promise<D_OUT, F_OUT, P_OUT> {

        public DoublePipedPromise(
                final Promise<D, F, P> parent,
                final DonePipe<D, D_OUT, F_OUT, P_OUT> doneFilter,
                final FailPipe<F, D_OUT, F_OUT, P_OUT> failFilter,
                final ProgressPipe<P, D_OUT, F_OUT, P_OUT> progressFilter) {

            super();

            parent.done(new DoneCallback<D>() {

                @Override
                public void onDone(final D result) {
                    // A null doneFilter means no conversion: the parent's value is cast to D_OUT
                    // and resolved as is.
                    if (doneFilter != null) {
                        pipe(doneFilter.pipeDone(result));
                    } else {
                        resolve((D_OUT) result);
                    }
                }
            }).fail(new FailCallback<F>() {

                @Override
                public void onFail(final F result) {
                    if (failFilter != null) {
                        pipe(failFilter.pipeFail(result));
                    } else {
                        reject((F_OUT) result);
                    }
                }
            }).progress(new ProgressCallback<P>() {

                @Override
                public void onProgress(final P progress) {
                    if (progressFilter != null) {
                        pipe(progressFilter.pipeProgress(progress));
                    } else {
                        // Progress is notified on this object directly, since it is not counted
                        // against the settlement limit.
                        DoublePipedPromise.this.notify((P_OUT) progress);
                    }
                }
            });
        }

        /**
         * The piped promise's outcomes call this object's resolve and reject, so they count toward
         * the same limit of two. The inner promise is returned to the caller.
         */
        protected Promise<D_OUT, F_OUT, P_OUT> pipe(final Promise<D_OUT, F_OUT, P_OUT> pipePromise) {
            pipePromise.done(new DoneCallback<D_OUT>() {

                @Override
                public void onDone(final D_OUT result) {
                    resolve(result);
                }
            }).fail(new FailCallback<F_OUT>() {

                @Override
                public void onFail(final F_OUT result) {
                    reject(result);
                }
            }).progress(new ProgressCallback<P_OUT>() {

                @Override
                public void onProgress(final P_OUT progress) {
                    DoublePipedPromise.this.notify(progress);
                }
            });

            return pipePromise;
        }

    }

    /**
     * Null filters are replaced by jdeferred's no-op filters, which pass values through. Each
     * parent result is therefore filtered and then resolved, rejected or notified here.
     */
    static class DoubleFilteredPromise<D, F, P, D_OUT, F_OUT, P_OUT> extends DoubleDeferredObject<D_OUT, F_OUT, P_OUT>
            implements
            Promise<D_OUT, F_OUT, P_OUT> {

        @SuppressWarnings("unchecked")
        protected static final org.jdeferred.impl.FilteredPromise.NoOpDoneFilter NO_OP_DONE_FILTER = new org.jdeferred.impl.FilteredPromise.NoOpDoneFilter();
        @SuppressWarnings("unchecked")
        protected static final org.jdeferred.impl.FilteredPromise.NoOpFailFilter NO_OP_FAIL_FILTER = new org.jdeferred.impl.FilteredPromise.NoOpFailFilter();
        @SuppressWarnings("unchecked")
        protected static final org.jdeferred.impl.FilteredPromise.NoOpProgressFilter NO_OP_PROGRESS_FILTER = new org.jdeferred.impl.FilteredPromise.NoOpProgressFilter();

        private final org.jdeferred.DoneFilter<D, D_OUT> doneFilter;

        private final FailFilter<F, F_OUT> failFilter;

        private final ProgressFilter<P, P_OUT> progressFilter;

        public DoubleFilteredPromise(
                final Promise<D, F, P> parent,
                final org.jdeferred.DoneFilter<D, D_OUT> doneFilter,
                final FailFilter<F, F_OUT> failFilter,
                final ProgressFilter<P, P_OUT> progressFilter) {
            super();

            this.doneFilter = doneFilter == null ? NO_OP_DONE_FILTER : doneFilter;
            this.failFilter = failFilter == null ? NO_OP_FAIL_FILTER : failFilter;
            this.progressFilter = progressFilter == null ? NO_OP_PROGRESS_FILTER : progressFilter;

            parent.done(new DoneCallback<D>() {

                @Override
                public void onDone(final D result) {
                    resolve(DoubleFilteredPromise.this.doneFilter.filterDone(result));
                }
            }).fail(new FailCallback<F>() {

                @Override
                public void onFail(final F result) {
                    reject(DoubleFilteredPromise.this.failFilter.filterFail(result));
                }
            }).progress(new ProgressCallback<P>() {

                @Override
                public void onProgress(final P progress) {
                    DoubleFilteredPromise.this.notify(DoubleFilteredPromise.this.progressFilter.filterProgress(progress));
                }
            });
        }
    }

}
