/*
 * Decides whether the device can reach the internet and whether mobile data has credit, by probing
 * a Google page on a dedicated Volley queue and classifying the response. isOnline short-circuits
 * on a forced online preference or when Android reports no network. Only under the CheckInternet2
 * A/B test does it run checkInternet, and it caches that result for 20 seconds. checkInternet and
 * checkCredit both build on getGoogleStatus, and checkInternet may fall back to isApiOnline, which
 * fetches a status URL from the general context. None of these methods ever rejects the promise it
 * returns: failures are mapped to false or to a fallback status and reported through tracking
 * events and timings.
 */
package com.vellevo.recarga.services;

import android.content.Context;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.dataloader.OkHttpStack;
import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.util.Utils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import java.net.HttpURLConnection;

/**
 * Service which reports the current network status (connectivity, Google reachability, API status, credit).
 */
@Singleton
public class NetworkHealthService extends AbstractRefreshService {

    /**
     * Health probes go through their own queue rather than the injected RequestQueue handed to the
     * superclass.
     */
    private final RequestQueue healthQueue;
    private final ErrorService errorService;
    private final ContextService contextService;

    /**
     * Holds the last checkInternet outcome and the time it was stored; a null result means nothing
     * valid is cached. Both fields are read and written only through the synchronized getter and
     * setter pair, so the value and its time stay consistent.
     */
    private long lastCheckInternetResultTime;
    private Boolean lastCheckInternetResult;

    @Inject
    public NetworkHealthService(Context context, RequestQueue requestQueue,
                                CachedRequestService cachedRequestService,
                                PreferencesService preferencesService, TrackingService trackingService,
                                UiLifecycleHelper uiLifecycleHelper, ErrorService errorService,
                                ContextService contextService) {

        super(context, requestQueue, cachedRequestService, trackingService, preferencesService,
                uiLifecycleHelper);
        this.errorService= errorService;
        this.contextService = contextService;
        this.healthQueue = Volley.newRequestQueue(context, new OkHttpStack(false));
    }

    /**
     * Checks whether the device has internet access, reusing a recent result when available.
     */
    public Promise<Boolean, Throwable, Void> isOnline() {
       return isOnline(false);
    }

    /**
     * forceRefresh bypasses a cached value but still stores the fresh one. The checks run in a
     * fixed order. A forced online mode resolves true without any test. No Android network
     * resolves false. Outside the CheckInternet2 test, any available network resolves true.
     */
    public Promise<Boolean,Throwable,Void> isOnline(boolean forceRefresh) {
        final DeferredObject<Boolean, Throwable, Void> promise = new DeferredObject<>();
        if (isOnlineModeForced()) {
            promise.resolve(true);
        } else if (!isNetworkAvailable()) {
            promise.resolve(false);
            trackingService.event("Misc", "NetworkHealth", "AndroidOffline");
        } else {
            if (preferencesService.abTest("CheckInternet2")) {
                // Reading through the getter also discards an expired value, so a null here means
                // either nothing was cached or the cache is more than 20 seconds old.
                final Boolean lastCheckInternetResult = getLastCheckInternetResult();

                if (lastCheckInternetResult != null && !forceRefresh) {
                    promise.resolve(lastCheckInternetResult);
                } else {
                    checkInternet().always(new AlwaysCallback<Boolean, Throwable>() {
                        @Override
                        public void onAlways(Promise.State state, Boolean resolved, Throwable rejected) {
                            // A null resolved value counts as offline. checkInternet always
                            // resolves, so in practice this carries its boolean.
                            boolean result = resolved != null && resolved;
                            // The result is cached before the promise resolves, so a caller that
                            // reacts to the promise by calling isOnline again already hits the
                            // fresh cache.
                            setLastInternetCheckResult(result);
                            promise.resolve(result);
                        }
                    });
                }
            } else {
                promise.resolve(true);
            }
        }

        return promise;
    }

    /**
     * Synchronized together with the getter so that the result and its timestamp are always
     * written and read as a pair.
     */
    private synchronized void setLastInternetCheckResult(Boolean lastCheckInternetResult) {
        this.lastCheckInternetResult = lastCheckInternetResult;
        this.lastCheckInternetResultTime = System.currentTimeMillis();
    }

    private synchronized Boolean getLastCheckInternetResult() {
        if (lastCheckInternetResult != null) {
            // The cached result expires after 20 seconds.
            boolean resultExpired = (System.currentTimeMillis() > lastCheckInternetResultTime + 20 * 1000);
            if (resultExpired) {
                lastCheckInternetResult = null;
            }
        }

        return lastCheckInternetResult;
    }

    public Promise<Boolean, Throwable, Void> checkInternet() {
        final DeferredObject<Boolean, Throwable, Void> promise = new DeferredObject<>();
        // The timing is ended on every path below, including the API fallback and the failure
        // callback.
        final com.obvatia.android.services.TrackingService.Timing timing = trackingService.startTiming("NetworkHealth", "Check");
        getGoogleStatus()
                .then(new DoneCallback<GoogleStatus>() {
                    @Override
                    public void onDone(GoogleStatus result) {
                        // Only a REDIRECT over mobile data, with the CheckInternetApi test on,
                        // gets a second check against the API. A redirect over WiFi, or with the
                        // test off, falls to the else branch and resolves false.
                        if (result.equals(GoogleStatus.REDIRECT) && !Utils.isWifiConnected(context)
                                && preferencesService.abTest("CheckInternetApi")) {
                            // On a redirect over mobile data, confirm connectivity against the API status URL.
                            isApiOnline().always(new AlwaysCallback<Boolean, Throwable>() {
                                @Override
                                public void onAlways(Promise.State state, Boolean result, Throwable rejected) {
                                    timing.end();
                                    promise.resolve((result != null && result));
                                }
                            });

                        } else {
                            timing.end();
                            // UNKNOWN counts as online, so only OFFLINE and REDIRECT give false.
                            // For example, an error that errorService does not classify as offline
                            // becomes UNKNOWN and resolves true.
                            promise.resolve(result.equals(GoogleStatus.ONLINE) || result.equals(GoogleStatus.UNKNOWN));
                        }
                    }
                })
                .fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable rejection) {
                        timing.end();
                        promise.resolve(false);
                    }
                });

        return promise;
    }

    public Promise<GoogleStatus, Throwable, Void> getGoogleStatus() {
        final DeferredObject<GoogleStatus, Throwable, Void> promise = new DeferredObject<>();
        final com.obvatia.android.services.TrackingService.Timing timing = trackingService.startTiming("NetworkHealth", "CheckGoogle");

        // Any successful response means ONLINE, whatever its body; only the error path inspects
        // status codes.
        StringRequest request = new StringRequest(Request.Method.GET, "http://www.google.com", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                timing.end();
                promise.resolve(GoogleStatus.ONLINE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                timing.end();
                GoogleStatus status;
                String event;
                // A 301 or 302 is judged by its Location header. A target containing "google."
                // counts as ONLINE. A missing header or any other target counts as REDIRECT.
                if (error.networkResponse != null && (error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM)) {
                    if (error.networkResponse.headers == null || error.networkResponse.headers.get("Location") == null ||
                            !error.networkResponse.headers.get("Location").contains("google.")) {
                        status = GoogleStatus.REDIRECT;
                        event = "GoogleRedirectError" + ": " + error.networkResponse.headers.get("Location");
                    } else {
                        status = GoogleStatus.ONLINE;
                        event = "GoogleRedirectSuccess";
                    }
                } else {
                    // Other failures, including non-redirect HTTP error codes, are OFFLINE only
                    // when errorService classifies the error as offline; otherwise they are
                    // UNKNOWN.
                    status = (errorService.isOfflineError(error) ? GoogleStatus.OFFLINE : GoogleStatus.UNKNOWN);
                    event = "GoogleError-" + error.getClass().getSimpleName();
                }
                promise.resolve(status);
                // The event is sent after resolving, and its name includes the Location value or
                // the Volley error class, for example GoogleError-TimeoutError.
                trackingService.event("Misc", "NetworkHealth", event);
            }
        });

        // With caching off, every probe goes to the network instead of returning a stored
        // response.
        request.setShouldCache(false);
        // Set maximum timeout to 30 seconds, without retries.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        healthQueue.add(request);

        return promise;
    }

    /**
     * Checks whether the API status URL from the general context responds.
     */
    public Promise<Boolean, Throwable, Void> isApiOnline() {
        final DeferredObject<Boolean, Throwable, Void> promise = new DeferredObject<>();
        final com.obvatia.android.services.TrackingService.Timing timing = trackingService.startTiming("NetworkHealth", "CheckApi");

        // The status URL comes from the general context's config. An empty or null URL resolves
        // false with a MissingHealthUrl event, and no request is sent.
        contextService.getGeneralContext(AbstractService.Strategy.LOCAL_XOR_REMOTE)
                .then(new DoneCallback<GeneralContext>() {
                    @Override
                    public void onDone(GeneralContext generalContext) {
                        if (!TextUtils.isEmpty(generalContext.getConfig().getStatusUrl())) {
                            StringRequest request = new StringRequest(Request.Method.GET, generalContext.getConfig().getStatusUrl(),
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            timing.end();
                                            promise.resolve(true);
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    timing.end();
                                    String event = "ApiError" + "-" + error.getClass().getSimpleName();
                                    promise.resolve(false);
                                    trackingService.event("Misc", "NetworkHealth", event);
                                }

                            });

                            request.setShouldCache(false);
                            // Set maximum timeout to 30 seconds, without retries.
                            request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
                            // Uses the same dedicated queue, no caching, and the 30 second
                            // single-attempt policy as the Google probe.
                            healthQueue.add(request);

                        } else {
                            timing.end();
                            promise.resolve(false);
                            trackingService.event("Misc", "NetworkHealth", "MissingHealthUrl");
                        }
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable rejection) {
                        // A failure to obtain the general context also resolves false, and it is
                        // reported as a tracking error instead of an event.
                        timing.end();
                        promise.resolve(false);
                        trackingService.error("NetworkHealth", rejection);
                    }
                });

        return promise;
    }



    /**
     * Outcome of one Google probe. checkInternet treats ONLINE and UNKNOWN as connected, while
     * checkCredit maps each value to a different CreditStatus.
     */
    public enum GoogleStatus {
        /**
         * There may be a chance we have internet on the device.
         */
        ONLINE,
        /**
         * The request failed with an error classified as offline.
         */
        OFFLINE,
        /**
         * Google redirected to a location outside Google.
         */
        REDIRECT,
        /**
         * For some other reason.
         */
        UNKNOWN
    }

    /**
     * CANT_CHECK_NOW has four sources: no network, a WiFi connection, an OFFLINE probe, or a
     * rejected status promise.
     */
    public enum CreditStatus {
        /**
         * The link is ok, which means there IS credit.
         */
        OK,
        /**
         * No credit.
         */
        NO_CREDIT,
        /**
         * Credit cannot be checked now, e.g. without network or over a WiFi link.
         */
        CANT_CHECK_NOW,
        /**
         * We could not check credit for any reason.
         */
        UNKNOWN,
    }

    /**
     * Ignores the network connection and force the health status to online.
     */
    public void forceOnlineMode() {
        trackingService.event("Misc", "NetworkHealth", "OnlineModeForced");
        // isOnline reads this preference on every call, so the forced mode takes effect on the
        // next check without touching the cached result.
        preferencesService.forceOnlineMode();
    }

    private boolean isOnlineModeForced() {
        return preferencesService.isOnlineModeForced();
    }

    /**
     * Checks the mobile credit by probing Google over the mobile data link.
     */
    public Promise<CreditStatus, Throwable, Void> checkCredit() {
        // A probe is sent only when a network is available and it is not WiFi; otherwise
        // CANT_CHECK_NOW resolves at once without a request. Over mobile data, a redirect away
        // from Google resolves NO_CREDIT.
        final DeferredObject<CreditStatus, Throwable, Void> promise = new DeferredObject<>();
        if (!isNetworkAvailable()) {
            trackingService.event("Misc", "Credit",
                    "NotNetworkAvailable");
            promise.resolve(CreditStatus.CANT_CHECK_NOW);
        } else if (Utils.isWifiConnected(context)) {
            trackingService.event("Misc", "Credit",
                    "WifiConnected");
            promise.resolve(CreditStatus.CANT_CHECK_NOW);
        } else {
            getGoogleStatus()
                    .then(new DoneCallback<GoogleStatus>() {
                        @Override
                        public void onDone(GoogleStatus status) {
                            CreditStatus creditStatus;
                            if (status.equals(GoogleStatus.REDIRECT)) {
                                creditStatus = CreditStatus.NO_CREDIT ;
                            } else if (status.equals(GoogleStatus.ONLINE)) {
                                creditStatus = CreditStatus.OK;
                            } else if (status.equals(GoogleStatus.OFFLINE)) {
                                creditStatus = CreditStatus.CANT_CHECK_NOW;
                            } else {
                                creditStatus = CreditStatus.UNKNOWN;
                            }
                            // The event label is the enum constant's name, for example NO_CREDIT.
                            trackingService.event("Misc", "Credit",
                                    creditStatus.name());
                            promise.resolve(creditStatus);
                        }
                    })
                    .fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable rejection) {
                            trackingService.event("Misc", "Credit",
                                    rejection.getMessage());
                            promise.resolve(CreditStatus.CANT_CHECK_NOW);
                        }
                    });
        }

        return promise;
    }
}
