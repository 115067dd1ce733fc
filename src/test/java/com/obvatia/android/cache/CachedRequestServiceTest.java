/*
 * Tests the cache strategies of CachedRequestService and the max-age rule of
 * MaxAgeCachedObjectStore over a real Volley RequestQueue. The queue's Network answers every
 * request with a JSON object whose n is the running request count. So a returned value tells which
 * request produced it, and the requests counter tells how many reached the network. The store
 * keeps objects in a memory Cache in front of a DiskBasedCache in a temporary folder, and
 * storeOnDisk ages entries by giving them a chosen load date. await idles the main looper until a
 * promise settles.
 */
package com.obvatia.android.cache;

import android.os.Looper;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;
import com.obvatia.android.dataloader.GsonRequest;
import com.obvatia.android.objectstore.Cache;
import com.obvatia.android.objectstore.DiskBasedCacheStorage;
import com.obvatia.android.objectstore.MaxAgeCachedObjectStore;
import com.obvatia.android.objectstore.NoOpLastModifiedLoader;
import com.obvatia.android.objectstore.ObjectEntry;
import com.obvatia.android.services.AbstractService.Strategy;

import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache strategies and the max-age rule, through a real Volley queue whose network counts the
 * requests it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class CachedRequestServiceTest {
    /**
     * Serves as the store key and the request URL; the Network here answers without opening any
     * connection.
     */
    private static final String URL = "http://127.0.0.1/items";
    /**
     * Milliseconds, one minute, passed with every get: a value fetched during the test is fresh,
     * while one loaded at 1 ms after the epoch is long expired.
     */
    private static final long MAX_AGE = 60000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Incremented once per request the Network answers; the new value becomes that answer's n, so
     * the third request answers {"n":3}.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private RequestQueue queue;
    private DiskBasedCacheStorage storage;
    private MaxAgeCachedObjectStore store;
    private CachedRequestService service;

    @Before
    public void setUp() {
        Network network = new Network() {
            @Override
            public NetworkResponse performRequest(Request<?> request) {
                String json = "{\"n\":" + requests.incrementAndGet() + "}";
                return new NetworkResponse(200, json.getBytes(), Collections.<String, String>emptyMap(), false);
            }
        };
        // With NoCache, Volley caches nothing itself, so every cache hit seen comes from the
        // store; one network thread answers requests in turn.
        queue = new RequestQueue(new NoCache(), network, 1);
        queue.start();
        // Every request becomes a GsonRequest that parses the body into the parameter's type, here
        // Counter.
        RequestFactory factory = new RequestFactory() {
            @Override
            public <T> Request<T> build(PromiseRequestQueue.RequestParameter parameter, Response.Listener<T> listener, Response.ErrorListener errorListener) {
                return new GsonRequest<T>(parameter.getMethod(), parameter.getUrl(), parameter.getType(), listener, errorListener);
            }
        };
        // The queue's cache dispatcher initializes only its own NoCache, so this disk cache is
        // initialized here before the storage reads or writes it.
        DiskBasedCache diskBasedCache = new DiskBasedCache(folder.getRoot());
        diskBasedCache.initialize();
        storage = new DiskBasedCacheStorage(diskBasedCache, new Gson());
        // The memory Cache sits in front of the disk storage; clearMemoryCache in the last test
        // empties only this front layer.
        store = new MaxAgeCachedObjectStore(new Cache(), storage, new NoOpLastModifiedLoader());
        service = new CachedRequestService(new PromiseRequestQueue(queue, factory), store);
    }

    @After
    public void tearDown() {
        // Stops the dispatcher threads started in setUp.
        queue.stop();
    }

    /**
     * Target type of the JSON; n holds the number of the request that produced it, or the number
     * storeOnDisk wrote.
     */
    static class Counter {
        int n;
    }

    /**
     * Volley delivers responses on the main looper, so the loop idles it every 5 ms until the
     * promise resolves or fails, or 10 seconds pass. A failure is rethrown as an AssertionError
     * around the error, and a timeout fails with "not resolved".
     */
    private static <T> T await(Promise<T, Throwable, ?> promise) {
        final List<T> result = new ArrayList<T>();
        final List<Throwable> error = new ArrayList<Throwable>();
        promise.done(result::add).fail(error::add);
        long end = System.currentTimeMillis() + 10000;
        while (result.isEmpty() && error.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (!error.isEmpty()) throw new AssertionError(error.get(0));
        if (result.isEmpty()) throw new AssertionError("not resolved");
        return result.get(0);
    }

    /**
     * Returns n of the Counter fetched for URL with the given strategy and MAX_AGE.
     */
    private int get(Strategy strategy) {
        Counter counter = await(service.<Counter>getWithStrategy(strategy, URL, Counter.class, MAX_AGE));
        return counter.n;
    }

    /**
     * Writes straight to the disk storage, past the memory cache and the network. loadDate is the
     * millisecond time the entry counts as loaded, which against the max age decides whether it
     * has expired.
     */
    private void storeOnDisk(int n, long loadDate) {
        Counter counter = new Counter();
        counter.n = n;
        await(storage.put(URL, new ObjectEntry<Counter>(counter, Counter.class, loadDate)));
    }

    @Test
    public void localOrRemoteAnswersFromTheCacheAndRefreshOrADirtyMarkRequestsAgain() {
        // The first call is request 1 and fills the store; the second is answered from the store,
        // so the counter stays at 1.
        assertEquals(1, get(Strategy.LOCAL_OR_REMOTE));
        assertEquals(1, get(Strategy.LOCAL_OR_REMOTE));
        assertEquals(1, requests.get());

        // REFRESH requests again even with a fresh stored value, and answers with request 2.
        assertEquals(2, get(Strategy.REFRESH));
        assertEquals(2, requests.get());

        // A dirty mark makes the next LOCAL_OR_REMOTE request again though the stored value is
        // still fresh, so it returns 3.
        await(service.setCacheDirty(URL));
        assertEquals(3, get(Strategy.LOCAL_OR_REMOTE));
    }

    @Test
    public void localXorRemoteKeepsAnyStoredValueWhileMaxAgeStrategiesRefreshAnExpiredOne() {
        // Load date 1 ms after the epoch, far past MAX_AGE.
        storeOnDisk(7, 1L);
        // LOCAL_XOR_REMOTE returns the stored 7 despite its age and sends no request.
        assertEquals(7, get(Strategy.LOCAL_XOR_REMOTE));
        assertEquals(0, requests.get());

        // An expired value is handed out at once, and the store is refreshed behind it.
        assertEquals(7, get(Strategy.LOCAL_OR_REMOTE));
        // The previous call's background refresh was request 1; REMOTE then returns that 1, and
        // the counter shows that no second request was made.
        assertEquals(1, get(Strategy.REMOTE));
        assertEquals(1, requests.get());
    }

    @Test
    public void maxAgeSendsStaleDataAsProgressAndThenNoResult() {
        // Loaded one second ago: fresh against a 5000 ms max age, expired against 500 ms.
        storeOnDisk(5, System.currentTimeMillis() - 1000);
        assertEquals(5, await(store.<Counter>get(URL, Counter.class, 5000)).n);

        // Drops the copy the previous get put in memory, so the next get reads the entry from disk
        // again.
        store.clearMemoryCache();
        final List<Counter> progress = new ArrayList<Counter>();
        // The promise's progress type is Counter, so the stale value can be handed out before the
        // outcome.
        Promise<Counter, Throwable, Counter> expired = store.get(URL, Counter.class, 500);
        expired.progress(new ProgressCallback<Counter>() {
            @Override
            public void onProgress(Counter counter) {
                progress.add(counter);
            }
        });
        // For the expired entry the promise resolves with null, after the stale value arrived as
        // progress.
        assertNull(await(expired));
        assertEquals(5, progress.get(0).n);
    }
}
