/*
 * Serves typed GET results from a MaxAgeCachedObjectStore, falls back to the network through
 * PromiseRequestQueue, and returns jdeferred promises. getWithStrategy maps each
 * AbstractService.Strategy onto one of the fetch paths: local only, mark dirty then get, cache
 * then network, early local answer, local then network as two values, or network only when no
 * entry exists. Every network call here goes through getRemote, whose done callback writes the
 * result back to the store. It writes fully when populateObjectStore is set, otherwise to the
 * memory cache while updatedMemoryCacheInStore is set; with the initial field values, the memory
 * cache is the path taken. All calls on one instance share the same store and queue.
 */
package com.obvatia.android.cache;

import com.android.volley.Request;
import com.obvatia.android.cache.PromiseRequestQueue.RequestParameter;
import com.obvatia.android.objectstore.MaxAgeCachedObjectStore;
import com.obvatia.android.objectstore.ObjectEntry;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.DoubleDeferredObject;

import java.lang.reflect.Type;

import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.ProgressCallback;
import org.jdeferred.impl.DeferredObject;

public class CachedRequestService {

    private PromiseRequestQueue promiseRequestQueue;
    private MaxAgeCachedObjectStore objectStore;
    /**
     * When true, remote results are written with objectStore.set instead of setInCache, and it
     * takes precedence over updatedMemoryCacheInStore.
     */
    private boolean populateObjectStore = false;
    /**
     * Only consulted when populateObjectStore is false; if both are false, remote results are not
     * written back at all.
     */
    private boolean updatedMemoryCacheInStore = true;

    public CachedRequestService(PromiseRequestQueue promiseRequestQueue, MaxAgeCachedObjectStore objectStore) {
        this.promiseRequestQueue = promiseRequestQueue;
        this.objectStore = objectStore;
    }

    /**
     * Convenience overload that wraps url and type in a GET RequestParameter, so the method check
     * in the main overload always passes.
     */
    public <T> Promise<T, Throwable, Void> getWithStrategy(AbstractService.Strategy strategy, String url, Type type, final long maxAge) {
        return getWithStrategy(strategy, new RequestParameter(Request.Method.GET, url, type), maxAge);
    }

    /**
     * A non-GET parameter throws IllegalArgumentException synchronously, before any promise
     * exists, instead of producing a rejected promise.
     */
    public <T> Promise<T, Throwable, Void> getWithStrategy(AbstractService.Strategy strategy, final PromiseRequestQueue.RequestParameter request, final long maxAge) {
        validateMethodGet(request);
        Promise<T, Throwable, Void> promise;
        switch (strategy) {
            case LOCAL:
                // LOCAL ignores maxAge and never contacts the network; it resolves with null when
                // the store has no entry.
                promise = getLocal(request.getUrl(), request.getType());
                break;
            case REFRESH:
                // get runs only after the store has finished marking the entry dirty; if marking
                // fails, the failure propagates through the pipe and no request is made.
                promise = setCacheDirty(request.getUrl()).then(new DonePipe<Void, T, Throwable, Void>() {
                    @Override
                    public Promise<T, Throwable, Void> pipeDone(Void result) {
                        return get(request, maxAge);
                    }
                });
                break;
            case REMOTE:
                promise = get(request, maxAge);
                break;
            case LOCAL_OR_REMOTE:
                // Resolves with the first value the store reports, even one delivered as progress;
                // see getLocalAndRefreshCacheIfExpired.
                promise = getLocalAndRefreshCacheIfExpired(request, maxAge);
                break;
            case LOCAL_AND_REMOTE:
                // The wrapper's listener fires for each progress value and again for the final
                // value, so resolve may be called more than once on this object; a plain
                // DeferredObject throws IllegalStateException on a second resolve.
                final DoubleDeferredObject<T, Throwable, Void> someDeferredObject = new DoubleDeferredObject<T, Throwable, Void>();
                this.<T>getLocalWithRefresh(request, maxAge).data(new RefreshPromiseWrapper.Listener<T>() {
                    @Override
                    public void onData(T data) {
                        someDeferredObject.resolve(data);
                    }
                }).done(new DoneCallback<T>() {
                    @Override
                    public void onDone(T data) {

                    }
                }).fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable throwable) {
                        // A failure of either the store read or the remote fetch arrives here,
                        // since getWithProgress rejects on both.
                        someDeferredObject.reject(throwable);
                    }
                });
                promise = someDeferredObject.promise();
                break;
            case LOCAL_XOR_REMOTE:
                // Takes any stored entry regardless of its age and goes to the network only when
                // no entry exists.
                promise = getLocalAndRefreshCacheIfMissing(request, maxAge);
                break;
            default:
                // A null strategy never gets this far: switching on a null enum throws
                // NullPointerException.
                throw new RuntimeException("Unhandled strategy: " + strategy);
        }
        return promise;
    }

    /**
     * Reads the store's cache synchronously, with no promise involved, and returns null on a miss.
     * The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller uses
     * the value, not here.
     */
    public <T> T getFromMemoryCache(String key) {
        ObjectEntry entry = objectStore.getFromCache(key);
        return entry == null ? null : (T) entry.getData();
    }

    /**
     * Uses the same objectStore.set call that getRemote uses when populateObjectStore is set.
     */
    public <T> void set(String url, T value, Type type) {
        objectStore.set(url, value, type);
    }

    public <T> Promise<T, Throwable, Void> get(String url, Type type, long maxAge) {
        return get(new RequestParameter(Request.Method.GET, url, type), maxAge);
    }

    /**
     * Bridges the store's promise into a fresh deferred so that a null store result can be
     * replaced by a remote fetch. A non-null value resolves at once, null triggers getRemote, and
     * a store failure rejects without trying the network.
     */
    public <T> Promise<T, Throwable, Void> get(final RequestParameter request, long maxAge) {
        validateMethodGet(request);
        final Deferred<T, Throwable, Void> deferred = new DeferredObject<>();
        final String url = request.getUrl();
        final Type type = request.getType();
        objectStore.<T>get(url, type, maxAge).then(new DoneCallback<T>() {
            @Override
            public void onDone(T result) {
                // A null store result is treated as a miss, and the network is asked with the
                // original parameter.
                if (result == null) {
                    CachedRequestService.this.<T>getRemote(request).done(new DoneCallback<T>() {
                        @Override
                        public void onDone(T result) {
                            deferred.resolve(result);
                        }
                    }).fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable throwable) {
                            deferred.reject(throwable);
                        }
                    });
                } else {
                    deferred.resolve(result);
                }
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                deferred.reject(throwable);
            }
        });
        return deferred.promise();
    }

    public <T> Promise<T, Throwable, Void> getRemote(String url, Type type) {
        return getRemote(new RequestParameter(Request.Method.GET, url, type));
    }

    /**
     * Returns the queue's own promise with the cache write attached as a done callback, so callers
     * see the same resolution or failure. When the queue hands out one shared promise for
     * identical concurrent requests, each call still adds its own write callback.
     */
    public <T> Promise<T, Throwable, Void> getRemote(PromiseRequestQueue.RequestParameter parameter) {
        validateMethodGet(parameter);
        final String url = parameter.getUrl();
        final Type type = parameter.getType();
        return promiseRequestQueue.<T>runRequest(parameter).<T>done(new DoneCallback<T>() {
            @Override
            public void onDone(T result) {
                // A failed request reaches neither branch, so nothing is written.
                if (populateObjectStore) {
                    objectStore.set(url, result, type);
                } else if (updatedMemoryCacheInStore) {
                    objectStore.setInCache(url, result, type);
                }
            }
        });
    }

    /**
     * Reads the whole ObjectEntry with no age limit and unwraps its data, mapping a missing entry
     * to null instead of failing.
     */
    public <T> Promise<T, Throwable, Void> getLocal(String url, final Type type) {
        return objectStore.<T>get(url, type).then(new DoneFilter<ObjectEntry<T>, T>() {
            @Override
            public T filterDone(ObjectEntry<T> result) {
                return result == null ? null : result.getData();
            }
        });
    }

    /**
     * Works like get, but relays every progress value of the store read to the returned promise
     * before that promise settles; getLocalWithRefresh builds on this.
     */
    public <T> Promise<T, Throwable, T> getWithProgress(final RequestParameter request, long maxAge) {
        validateMethodGet(request);
        final Deferred<T, Throwable, T> deferred = new RememberProgressDeferred<>();
        final String url = request.getUrl();
        final Type type = request.getType();
        objectStore.<T>get(url, type, maxAge).progress(new ProgressCallback<T>() {
            @Override
            public void onProgress(T progress) {
                deferred.notify(progress);
            }
        }).then(new DoneCallback<T>() {
            @Override
            public void onDone(T result) {
                if (result == null) {
                    CachedRequestService.this.<T>getRemote(request).done(new DoneCallback<T>() {
                        @Override
                        public void onDone(T result) {
                            deferred.resolve(result);
                        }
                    }).fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable throwable) {
                            deferred.reject(throwable);
                        }
                    });
                } else {
                    deferred.resolve(result);
                }
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                deferred.reject(throwable);
            }
        });
        return deferred.promise();
    }

    public <T> Promise<T, Throwable, Void> getLocalAndRefreshCacheIfExpired(String url, final Type type, final long maxAge) {
        return getLocalAndRefreshCacheIfExpired(new RequestParameter(Request.Method.GET, url, type), maxAge);
    }


    /**
     * Answers the caller as early as possible: the first progress value from the store resolves
     * the promise immediately, and the done value resolves it only if it is still pending. A null
     * done value still starts getRemote, so a value already delivered through progress can be
     * followed by a network fetch whose result only updates the cache.
     */
    public <T> Promise<T, Throwable, Void> getLocalAndRefreshCacheIfExpired(final RequestParameter requestParameter, long maxAge) {
        final Deferred<T, Throwable, Void> deferred = new DeferredObject<>();
        final String url = requestParameter.getUrl();
        final Type type = requestParameter.getType();
        objectStore.<T>get(url, type, maxAge).progress(new ProgressCallback<T>() {
            @Override
            public void onProgress(T progress) {
                // This depends on the store emitting at most one progress value, because resolve
                // on a settled DeferredObject throws IllegalStateException.
                deferred.resolve(progress);
            }
        }).then(new DoneCallback<T>() {
            @Override
            public void onDone(T result) {
                boolean resultAvailableFromCache = result != null;
                if (resultAvailableFromCache) {
                    // The isPending checks stop a second resolve after progress has already
                    // answered the caller, which DeferredObject would reject with an exception.
                    if (deferred.isPending()) {
                        deferred.resolve(result);
                    }
                } else {
                    // Runs even when progress has already answered the caller; in that case the
                    // result is dropped here, but getRemote still writes it to the cache.
                    CachedRequestService.this.<T>getRemote(requestParameter).then(new DoneCallback<T>() {
                        @Override
                        public void onDone(T result) {
                            if (deferred.isPending()) {
                                deferred.resolve(result);
                            }
                        }
                    }, new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable throwable) {
                            if (deferred.isPending()) {
                                deferred.reject(throwable);
                            }
                        }
                    });

                }
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                if (deferred.isPending()) {
                    deferred.reject(throwable);
                }
            }
        });
        return deferred.promise();
    }

    public <T> Promise<T, Throwable, Void> getLocalAndRefreshCacheIfMissing(final RequestParameter parameter, final long maxAge) {
        validateMethodGet(parameter);
        final Deferred<T, Throwable, Void> deferred = new DeferredObject<>();
        final String url = parameter.getUrl();
        final Type type = parameter.getType();
        // Reads the entry with no age limit, so an expired entry is still returned; only a missing
        // entry leads to the network.
        objectStore.<T>get(url, type).then(new DoneCallback<ObjectEntry<T>>() {
            @Override
            public void onDone(ObjectEntry<T> result) {
                if (result == null) {
                    // This overload builds a new GET RequestParameter from url and type alone, so
                    // a retry policy or Gson set on parameter does not reach the request.
                    CachedRequestService.this.<T>getRemote(url, type).done(new DoneCallback<T>() {
                        @Override
                        public void onDone(T result) {
                            deferred.resolve(result);
                        }
                    }).fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable throwable) {
                            deferred.reject(throwable);
                        }
                    });
                } else {
                    deferred.resolve(result.getData());
                }
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                deferred.reject(throwable);
            }
        });
        return deferred.promise();
    }

    /**
     * Wraps getWithProgress so that callers can register one listener for both the progress value
     * and the final value.
     */
    public <T> RefreshPromiseWrapper<T, Throwable> getLocalWithRefresh(final RequestParameter parameter, final long maxAge) {
        Promise<T, Throwable, T> promise = getWithProgress(parameter, maxAge);
        return new RefreshPromiseWrapper<T, Throwable>(promise);
    }

    /**
     * REFRESH in getWithStrategy waits for this promise before fetching.
     */
    public Promise<Void, Throwable, Void> setCacheDirty(String url) {
        return objectStore.setDirty(url);
    }

    public Promise<Void, Throwable, Void> clearCache(String url) {
        return objectStore.remove(url);
    }

    public Promise<Void, Throwable, Void> clearAllCache() {
        return objectStore.clear();
    }

    public void clearMemoryCache() {
        objectStore.clearMemoryCache();
    }

    /**
     * Called on entry by getWithStrategy, get, getRemote, getWithProgress and
     * getLocalAndRefreshCacheIfMissing, so a bad method fails as a thrown exception rather than
     * through a promise.
     */
    private void validateMethodGet(RequestParameter parameter) {
        if (parameter.getMethod() != Request.Method.GET) {
            throw new IllegalArgumentException("Invalid method, expected GET");
        }
    }

}
