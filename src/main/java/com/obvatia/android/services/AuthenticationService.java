/*
 * Signs a user in through Facebook, Google or the device's own Android identity, then hands a
 * token or a parameter map to the subclass's appLogin(url, params, deferred), which finishes the
 * login against the app's backend. Each public entry point returns a jdeferred Promise. Facebook
 * flows give FacebookHelper a FacebookStatusCallback, whose success path calls the private
 * appLogin that merges the backend parameters. Google flows park their Deferred in deferredGoogle
 * until the background token fetch or onActivityResult settles it. The shared State changes
 * through setState, which persists it and notifies Listeners, while onError fans failures out to
 * ErrorListeners; the owning activity must forward onActivityResult here.
 */
package com.obvatia.android.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;

import com.android.volley.AuthFailureError;
import com.obvatia.android.R;
import com.obvatia.android.facebook.FacebookHelper;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Several check-and-resolve helpers and login entry points lock on this instance, so reading the
 * state and resolving a Deferred happen under one monitor; the AsyncTask bodies and the promise
 * callbacks run outside that lock but touch the same fields.
 */
public abstract class AuthenticationService {
    private static final int GOOGLE_ERROR = 1545;
    /**
     * Request code used when the account chooser is launched; onActivityResult matches on it to
     * continue with appGoogleLogin for the chosen account.
     */
    private static final int GOOGLE_GET_ACCOUNT = 1543;
    /**
     * Request code that onActivityResult treats as the reply to an authorization request. On
     * RESULT_OK it retries appGoogleLogin with the returned account; otherwise it rejects
     * deferredGoogle, using UserCanceledException when the Error extra is UserCancel.
     */
    private static final int GOOGLE_REQUEST_AUTHORIZATION = 1544;
    /**
     * Held in milliseconds: 5 days × 86,400,000 ms per day gives 432,000,000.
     */
    protected long refreshLoginMillis = 432000000; // 5 days
    public final TrackingService trackingService;
    /**
     * Read permissions that every Facebook login asks for. The set starts empty, so
     * hasPermissions(facebookPermissions) is true for any session until entries are added.
     * loginWithFacebook unions caller permissions onto a copy and leaves this set as it is.
     */
    public Set<String> facebookPermissions;
    /**
     * The constructor sets this to an immutable one-element set; requestPublishPermissions passes
     * it to openForPublish.
     */
    protected Set<String> facebookPublishPermissions;
    /**
     * Set to true by the first promptLogin that actually starts a Facebook login. Nothing clears
     * it, so every later promptLogin resolves at once with the current state, even if that first
     * login failed.
     */
    private boolean loginPrompted;
    /**
     * Copy-on-write lists let onChange and onError iterate while listeners are added or removed
     * from other threads, or from inside a listener, without ConcurrentModificationException.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private List<ErrorListener> errorListeners =
            new CopyOnWriteArrayList<ErrorListener>();
    /**
     * Passed as the token type to GoogleAuthUtil.getToken in appGoogleLogin; the oauth2: prefix
     * asks for an OAuth2 access token for the listed scope.
     */
    public String googlePermissions = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
    /**
     * Set by the first promptPublishPermissions that goes on to ensurePublishPermissions; after
     * that, only force=true asks the user again.
     */
    private boolean publishPermissionsPrompted;
    /**
     * Writing this field directly skips storeState and the listeners; setState is the path that
     * persists and notifies.
     */
    public State state = State.UNCONNECTED;
    FacebookHelper facebookHelper;
    public final Context context;
    /**
     * Holds the single Google login in flight. Each loginWithGoogle overwrites it, and its
     * always-hook sets it back to null once it settles. appGoogleLogin's background task and
     * onActivityResult both read it, so only one Google login is tracked at a time.
     */
    Deferred<State, Throwable, Void> deferredGoogle;

    /**
     * Ordered from least to most connected. make() maps an int back through ordinal(), so
     * reordering the constants changes what a given int turns into.
     */
    public enum State {
        UNCONNECTED, LOGGED, LOGGED_WITH_PERMISSIONS, CONNECTED;

        /**
         * Linear scan over values(); any int outside 0..3, for example -1 or 7, falls through to
         * UNCONNECTED instead of throwing.
         */
        public static State make(int state) {
            for (State value : State.values()) {
                if (value.ordinal() == state) {
                    return value;
                }
            }

            return UNCONNECTED;
        }
    }

    /**
     * Starts with an empty read-permission set and state UNCONNECTED; loadState is not called
     * here, so the state stays UNCONNECTED until something restores it.
     */
    public AuthenticationService(
            Context context, TrackingService trackingService,
            FacebookHelper facebookHelper
    ) {
        this.context = context;
        this.trackingService = trackingService;
        facebookPermissions = new HashSet<String>();
        facebookPublishPermissions =
                Collections.singleton("publish_actions") ;
        this.facebookHelper = facebookHelper;
    }

    /**
     * CONNECTED does not count as logged here, although checkConnected accepts it; only LOGGED and
     * LOGGED_WITH_PERMISSIONS pass the login checks.
     */
    public boolean isLogged() {
        return state.equals(State.LOGGED) ||
                state.equals(State.LOGGED_WITH_PERMISSIONS);
    }

    public State getState() {
        return state;
    }

    /**
     * Tries a login without asking the user. If already logged, it resolves at once; if the open
     * Facebook session already holds facebookPermissions, it goes straight to the backend;
     * otherwise it asks FacebookHelper to open the session for read. The work runs on an AsyncTask
     * background thread, so the promise settles from that thread or from FacebookHelper's
     * callback. That callback gets batch=true, which makes its appLogin skip startProgress.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public Promise<State, Throwable, Void> autoLogin(final Activity activity) {
        final Deferred<State, Throwable, Void> deferred = new DeferredObject<State,
                        Throwable,
                        Void>();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (checkLogged(deferred)) {
                    return null;
                }

                FacebookHelper.Session activeSession =
                        getActiveSession();

                if (activeSession.isOpened() &&
                        hasPermissions(facebookPermissions)) {
                    // Checked again because another login may have finished since the first check;
                    // jdeferred rejects a second resolve on the same Deferred with
                    // IllegalStateException.
                    if (checkLogged(deferred)) {
                        return null;
                    }

                    appLogin(activeSession, deferred, true,
                            new HashMap<String, String>());
                } else {
                    facebookHelper.openForRead(
                            activity,
                            activeSession,
                            facebookPermissions, new FacebookStatusCallback(deferred, "AutoLogin", true, new HashMap<String, String>())
                    );
                }

                return null;
            }
        }.execute();

        return deferred.promise();
    }

    /**
     * Resolve-if-true helper: when logged, it resolves the given Deferred with the current state
     * and returns true so the caller can stop. It uses the same monitor as the other check helpers
     * and setPublishPermissionsState, which keeps the isLogged read and the resolve together.
     */
    private boolean checkLogged(Deferred<State, Throwable, Void> deferred) {
        synchronized (this) {
            boolean rc;
            if (isLogged()) {
                deferred.resolve(state);
                rc = true;
            } else {
                rc = false;
            }

            return rc;
        }
    }

    /**
     * Same pattern as checkLogged, but any state other than UNCONNECTED qualifies, CONNECTED
     * included.
     */
    final boolean checkConnected(Deferred<State, Throwable, Void> deferred) {
        synchronized (this) {
            boolean rc;
            if (state != State.UNCONNECTED) {
                deferred.resolve(state);
                rc = true;
            } else {
                rc = false;
            }

            return rc;
        }
    }

    /**
     * Prompts at most once per instance. If a prompt already happened, or the user is logged, it
     * returns a promise already resolved with the current state, which can be UNCONNECTED. Callers
     * must therefore inspect the resolved state rather than treat resolution as a successful
     * login.
     */
    public Promise<State, Throwable, Void> promptLogin(
            Activity activity, String origin
    ) {
        Promise<State, Throwable, Void> promise;
        if (loginPrompted || isLogged()) {
            Deferred<State, Throwable, Void> deferred = new DeferredObject<State,
                            Throwable,
                            Void>();
            deferred.resolve(state);
            promise = deferred.promise();
        } else {
            loginPrompted = true;
            promise = loginWithFacebook(activity, origin);
        }

        return promise;
    }

    /**
     * Reads only the cached state, not the session; setPublishPermissionsState is what brings the
     * two into line.
     */
    public boolean hasPublishPermissions() {
        return state.equals(State.LOGGED_WITH_PERMISSIONS);
    }

    public FacebookHelper.Session getActiveSession() {
        return facebookHelper.getOrCreateActiveSession();
    }

    /**
     * After the first prompt, and without force, no UI opens. It re-derives the state from the
     * current session and resolves with whatever that gives, for example LOGGED when the user had
     * refused publish rights. Otherwise it records the prompt and delegates to
     * ensurePublishPermissions.
     */
    public Promise<State, Throwable, Void> promptPublishPermissions(
            final Activity activity, final String source, boolean
                                                                            force
    ) {
        Promise<State, Throwable, Void> promise;
        if (publishPermissionsPrompted && !force) {
            Deferred<State, Throwable, Void> deferred = new DeferredObject<State,
                            Throwable,
                            Void>();

            if (!checkPublishPermissions(deferred)) {
                // Re-reads the session's permissions, because the cached state may lag behind what
                // the Facebook session actually holds.
                setPublishPermissionsState(getActiveSession());
                if (!checkPublishPermissions(deferred)) {
                    deferred.resolve(state);
                }
            }

            promise = deferred.promise();
        } else {
            publishPermissionsPrompted = true;
            promise = ensurePublishPermissions(activity, source);
        }

        return promise;
    }

    /**
     * Makes sure a publish request is attempted. If the state still lacks publish rights after it
     * is resynced from the session, it asks for them directly when logged. When not logged, it
     * first runs a Facebook read login and then asks. If that login ends without the user logged
     * in, the promise resolves with the current state instead of rejecting.
     */
    public Promise<State, Throwable, Void> ensurePublishPermissions(
            final Activity activity, final String source
    ) {
        synchronized (this) {
            final Deferred<State, Throwable, Void> deferred = new DeferredObject<State,
                            Throwable,
                            Void>();

            if (!checkPublishPermissions(deferred)) {
                // In case state is not synced
                setPublishPermissionsState(getActiveSession());
                if (!checkPublishPermissions(deferred)) {
                    if (isLogged()) {
                        requestPublishPermissions(activity, source, deferred);
                    } else {
                        loginWithFacebook(activity, source)
                                .then(
                                        new DoneCallback<State>() {
                                            @Override
                                            public void onDone(State result) {
                                                // Runs when the login promise settles, after the
                                                // synchronized block has returned, so it checks
                                                // isLogged and the publish rights again instead of
                                                // trusting the earlier checks.
                                                if (isLogged()) {
                                                    if (!checkPublishPermissions(
                                                            deferred)) {
                                                        requestPublishPermissions(
                                                                activity, source, deferred);
                                                    }
                                                } else {
                                                    deferred.resolve(state);
                                                }
                                            }
                                        }
                                )
                                .fail(
                                        new FailCallback<Throwable>() {
                                            @Override
                                            public void onFail(
                                                    Throwable result
                                            ) {
                                                // Guarded because the deferred may already be
                                                // settled by an earlier path; rejecting a finished
                                                // Deferred would throw.
                                                if (deferred.isPending()) {
                                                    deferred.reject(result);
                                                }
                                            }
                                        }
                                );
                    }
                }
            }

            return deferred.promise();
        }
    }

    private boolean checkPublishPermissions(
            Deferred<State, Throwable, Void> deferred
    ) {
        synchronized (this) {
            boolean rc;
            if (hasPublishPermissions()) {
                deferred.resolve(state);
                rc = true;
            } else {
                rc = false;
            }

            return rc;
        }
    }

    /**
     * Opens the Facebook session for publishing through a FacebookStatusCallback whose call is
     * overridden. Unlike the base callback, it never runs the backend appLogin: it only re-derives
     * the state from the granted permissions and resolves with it. A refusal therefore still
     * resolves, with LOGGED, and is tracked as refuse. Exceptions thrown synchronously by
     * openForPublish are tracked and reject the deferred.
     */
    private void requestPublishPermissions(
            final Activity activity,
            final String source, final Deferred<State, Throwable, Void> deferred
    ) {
        trackingService.event("Login", "Source", source);

        final FacebookHelper.Session activeSession = getActiveSession();
        FacebookHelper.StatusCallback callback = new FacebookStatusCallback(deferred,
                "RequestPublishPermissions") {
            // When the session is not open and exception is null, this call leaves the deferred
            // untouched, so it waits for a later status call.
            @Override
            public void call(FacebookHelper.Session session, Exception exception) {
                if (session.isOpened()) {
                    setPublishPermissionsState(session);
                    if (State.LOGGED_WITH_PERMISSIONS.equals(state)) {
                        trackingService.event("Login", action, "success");
                        trackingService.trackLogin("Success", action);
                    } else {
                        trackingService.event("Login", action, "refuse");
                        trackingService.trackLogin("Refuse", action);
                    }

                    deferred.resolve(state);
                } else if (exception != null) {
                    if (deferred.isPending()) {
                        trackingService.event("Login", action, "refuse");
                        trackingService.trackLogin("Refuse", action);

                        deferred.reject(exception);
                        onError(exception);
                    }
                }
            }
        };

        // stopProgress runs only from onChange, after a real state change, and from onError.
        startProgress();

        try {
            facebookHelper.openForPublish(activity, activeSession,
                    facebookPublishPermissions, callback);
        } catch (Throwable exception) {
            trackingService.error("Login", exception);
            if (deferred.isPending()) {
                trackingService.event("Login", "RequestPublishPermissions",
                        "error");
                trackingService.trackLoginError("RequestPublishPermissions",
                        exception);
                deferred.reject(exception);
                onError(exception);
            }
        }
    }

    /**
     * A null permission set means only facebookPermissions is requested.
     */
    public Promise<State, Throwable, Void> loginWithFacebook(
            Activity activity,
            String source
    ) {
        return loginWithFacebook(activity, null, source);
    }

    /**
     * Resolves at once when the session already holds every requested permission. Otherwise it
     * asks for them on top of the existing session when logged, or runs a full Facebook login that
     * includes them, and forwards that promise's outcome to the one returned here. The fail side
     * is guarded by isPending because the inner promise may settle after another path.
     */
    public Promise<State, Throwable, Void> ensureFacebookPermissions(
            final Activity activity, final Set<String> permissions,
            final String source
    ) {
        synchronized (this) {
            Deferred<State, Throwable, Void> deferred = new DeferredObject<State,
                            Throwable,
                            Void>();

            if (!checkPermissions(permissions, deferred)) {
                // The anonymous callbacks need a final reference; the outer variable is not
                // declared final.
                final Deferred<State, Throwable, Void> finalDeferred = deferred;
                DoneCallback<State> doneCallback = new DoneCallback<State>() {
                    @Override
                    public void onDone(State result) {
                        finalDeferred.resolve(result);
                    }
                };

                FailCallback<Throwable> failCallback = new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        if (finalDeferred.isPending()) {
                            finalDeferred.reject(result);
                        }
                    }
                };

                if (isLogged()) {
                    requestPermissions(activity, permissions, source)
                            .then(doneCallback, failCallback);
                } else {
                    loginWithFacebook(activity, permissions, source)
                            .then(doneCallback, failCallback);
                }
            }

            return deferred.promise();
        }
    }

    private boolean checkPermissions(
            Set<String> permissions,
            Deferred<State, Throwable, Void> deferred
    ) {
        synchronized (this) {
            boolean rc;
            if (hasPermissions(permissions)) {
                deferred.resolve(state);
                rc = true;
            } else {
                rc = false;
            }

            return rc;
        }
    }

    /**
     * True when every name in permissions appears among the active session's grants, so an empty
     * set always yields true. It stops at the first missing entry: for {email, user_friends}
     * against a session holding only email, it returns false when it reaches user_friends. It goes
     * through getOrCreateActiveSession on each call.
     */
    public boolean hasPermissions(Set<String> permissions) {
        Set<String> sessionPermissions = getActiveSession().getPermissions();

        boolean rc = true;
        for (String permission : permissions) {
            if (!sessionPermissions.contains(permission)) {
                rc = false;
                break;
            }
        }

        return rc;
    }

    /**
     * Asks for extra read permissions on the existing session. Like requestPublishPermissions, it
     * overrides call, so no backend appLogin happens. The promise resolves with the unchanged
     * state whether or not the user granted the permissions; only the tracking events tell success
     * from refuse.
     */
    private Promise<State, Throwable, Void> requestPermissions(
            final Activity activity, final Set<String> permissions,
            final String source
    ) {
        trackingService.event("Login", "Source", source);

        final FacebookHelper.Session activeSession = getActiveSession();
        final Deferred<State, Throwable, Void> deferred = new DeferredObject<State,
                        Throwable,
                        Void>();
        FacebookHelper.StatusCallback callback = new FacebookStatusCallback(deferred,
                "RequestReadPermissions") {
            @Override
            public void call(FacebookHelper.Session session, Exception exception) {
                if (session.isOpened()) {
                    if (hasPermissions(permissions)) {
                        trackingService.event("Login", action, "success");
                        trackingService.trackLogin("Success", action);
                    } else {
                        trackingService.event("Login", action, "refuse");
                        trackingService.trackLogin("Refuse", action);
                    }

                    // The state is not recomputed here, so a caller learns whether the grant
                    // happened only by calling hasPermissions afterwards.
                    deferred.resolve(state);
                } else if (exception != null) {
                    if (deferred.isPending()) {
                        trackingService.event("Login", action, "refuse");
                        trackingService.trackLogin("Refuse", action);

                        deferred.reject(exception);
                        onError(exception);
                    }
                }
            }
        };

        startProgress();

        try {
            facebookHelper.openForRead(activity, activeSession, permissions, callback);
        } catch (Throwable exception) {
            trackingService.error("Login", exception);
            if (deferred.isPending()) {
                trackingService.event("Login", "RequestReadPermissions",
                        "error");
                trackingService.trackLoginError("RequestReadPermissions",
                        exception);
                deferred.reject(exception);
                onError(exception);
            }
        }

        return deferred.promise();
    }

    public Promise<State, Throwable, Void> loginWithFacebook(
            Activity activity,
            Set<String> permissions, String source
    ) {
        return loginWithFacebook(activity, permissions, source, null);
    }

    /**
     * Main Facebook entry point. If the user is logged, the session holds the union of
     * facebookPermissions and the caller's permissions, and params lacks connect=true, it resolves
     * with the current state. If the session is open with those permissions, it goes straight to
     * the backend appLogin. Otherwise it reopens the session for read, and FacebookStatusCallback
     * runs the backend login on success. connect=true forces the backend login even when already
     * logged.
     */
    public Promise<State, Throwable, Void> loginWithFacebook(
            final Activity activity,
            Set<String> permissions,
            final String source,
            Map<String, String> params
    ) {
        synchronized (this) {
            final Deferred<State, Throwable, Void> deferred = new DeferredObject<State,
                            Throwable,
                            Void>();

            Set<String> newPermissions;
            if (permissions == null) {
                newPermissions = facebookPermissions;
            } else {
                // Copied so that adding the caller's permissions never grows facebookPermissions
                // itself.
                newPermissions = new HashSet<String>(facebookPermissions);
                newPermissions.addAll(permissions);
            }

            boolean hasPermissions = hasPermissions(newPermissions);
            boolean skipLogged = false;
            if (params != null) {
                String connect = params.get("connect");
                // Boolean.valueOf is true only for a case-insensitive "true"; a missing key gives
                // null and therefore false, and so do values such as "1" or "yes".
                skipLogged = Boolean.valueOf(connect);
            }

            // Order matters: checkLogged resolves the deferred as a side effect, so it is
            // evaluated last, and only when neither skipLogged nor a missing permission already
            // forces a new login.
            if (skipLogged || !hasPermissions || !checkLogged(deferred)) {
                FacebookHelper.Session activeSession =
                        getActiveSession();

                // An open session that already has the permissions needs no dialog; appLogin with
                // silent=false shows progress while the backend call runs.
                if (hasPermissions && activeSession.isOpened()) {
                    appLogin(activeSession, deferred, false, params);
                } else {
                    trackingService.event("Login", "Source", source);

                    FacebookHelper.StatusCallback callback = new FacebookStatusCallback
                            (deferred,
                            "LoginWithFacebook", params);
                    try {
                        facebookHelper.reopenForRead(
                                activity,
                                activeSession,
                                newPermissions, callback
                        );
                    } catch (Throwable exception) {
                        trackingService.error("Login", exception);
                        if (deferred.isPending()) {
                            trackingService.event(
                                    "Login", "LoginWithFacebook", "error"
                            );
                            trackingService
                                    .trackLoginError(
                                            "LoginWithFacebook",
                                            exception
                                    );
                            deferred.reject(exception);
                            onError(exception);
                        }
                    }
                }
            }

            return deferred.promise();
        }
    }

    /**
     * Only closes the Facebook session and clears its token; the state and the listeners are left
     * unchanged.
     */
    public void facebookLogout(Activity activity) {
        synchronized (this) {
            FacebookHelper.Session session = getActiveSession();
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Connects an open Facebook session to the backend. It builds parameters from the access token
     * via getFacebookLoginParams, overlays the caller's params, adds the raw access_token when
     * connect=true, and calls the abstract appLogin with getFacebookLoginUrl. The fail hook is
     * registered first: when the backend rejects with Volley's AuthFailureError, it closes and
     * clears the session so the same token is not reused.
     */
    private void appLogin(
            final FacebookHelper.Session session, Deferred<State, Throwable, Void> deferred,
            boolean silent, Map<String, String> params
    ) {
        if (!silent) {
            startProgress();
        }

        // jdeferred also runs a fail callback added to an already-rejected Deferred, so the hook
        // fires whenever the rejection happens.
        deferred.fail(
                new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        if (result instanceof AuthFailureError) {
                            session.closeAndClearTokenInformation();
                        }
                    }
                }
        );

        Map<String, String> appParams =
                getFacebookLoginParams(session.getAccessToken());

        Map<String, String> join = join(appParams, params);
        // join is null only when both getFacebookLoginParams and params returned null; the backend
        // call then gets a null map.
        if (join != null) {
            if (Boolean.valueOf(join.get("connect"))) {
                join.put("access_token", session.getAccessToken());
            }
        }

        appLogin(getFacebookLoginUrl(join), join, deferred);
    }

    /**
     * Merges two maps, with params winning on duplicate keys: {a=1, b=2} and {b=3} give {a=1,
     * b=3}. When one side is null, the other map is returned itself, not copied, so a later put,
     * such as access_token in appLogin, writes into that map.
     */
    private Map<String, String> join(
            Map<String, String> appParams,
            Map<String, String> params
    ) {
        Map<String, String> join;
        if (appParams == null) {
            join = params;
        } else if (params == null) {
            join = appParams;
        } else {
            join = new HashMap<String, String>(appParams);
            join.putAll(params);
        }

        return join;
    }

    public Promise<State, Throwable, Void> loginWithAndroid() {
        return loginWithAndroid(null);
    }

    /**
     * Creates the Deferred and returns its promise; the overload below does the work.
     */
    public Promise<State, Throwable, Void> loginWithAndroid(
            Map<String, String> params
    ) {
        Deferred<State, Throwable, Void> deferred = new DeferredObject<State,
                        Throwable,
                        Void>();
        loginWithAndroid(params, deferred);
        return deferred.promise();
    }

    /**
     * Device-identity login with no external UI. It sends the device id, a hash bound to the
     * signing certificate, and contact-derived fields to getAndroidLoginUrl through appLogin. The
     * always-hook tracks success or error whichever path settles the deferred. Exceptions while
     * building the parameters, such as the RuntimeException from getAndroidHash, are caught and
     * reject it. Accepting a Deferred lets callers supply one they already listen to.
     */
    public void loginWithAndroid(
            Map<String, String> params,
            Deferred<State, Throwable, Void> deferred
    ) {
        trackingService.event("Login", "Android", "try");
        trackingService.trackLogin("Try", "Android");

        try {
            deferred.always(
                    new AlwaysCallback<State, Throwable>() {
                        @Override
                        public void onAlways(
                                Promise.State state,
                                State result, Throwable throwable
                        ) {
                            if (throwable == null) {
                                trackingService.event(
                                        "Login", "Android", "success"
                                );
                                trackingService
                                        .trackLogin("Success", "Android");
                            } else {
                                trackingService.event(
                                        "Login", "Android", "error"
                                );
                                trackingService
                                        .trackLoginError(
                                                "Android",
                                                throwable
                                        );
                            }
                        }
                    }
            );

            appLogin(getAndroidLoginUrl(), getAndroidLoginParams(params),
                    deferred);
        } catch (Exception exception) {
            trackingService.error("Login", exception);
            if (deferred.isPending()) {
                trackingService.event("Login", "Android", "error");
                trackingService.trackLoginError("Android", exception);
                deferred.reject(exception);
                onError(exception);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public String getAndroidUuid() {
        return Settings.Secure
                .getString(context.getContentResolver(), Settings.Secure
                        .ANDROID_ID);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void loadParams(
            Account account, Map<String, String> params,
            boolean overwrite
    ) {
        if (account.name != null && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
            String email = account.name;
            if (!params.containsKey("email")) {
                params.put("email", email);
            } else if (overwrite) {
                String secondary = params.get("email") + ";" + email;
                params.put("email", secondary);
            }

            // The contacts lookup runs only on API 14 and later; older devices contribute only the
            // email.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES
                    .ICE_CREAM_SANDWICH) {
                Cursor emailCur = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Email
                                .CONTACT_ID},
                        ContactsContract.CommonDataKinds.Email.ADDRESS + " =" +
                                " ?",
                        new String[]{account.name}, null
                );
                if (emailCur != null) {
                    // Only the first contact row matching the address is used.
                    if (emailCur.moveToNext()) {
                        // Get the contact id
                        String emailId =
                                emailCur.getString(
                                        emailCur.getColumnIndex(
                                                ContactsContract
                                                        .CommonDataKinds
                                                        .Email.CONTACT_ID
                                        )
                                );

                        // Look up the structured name of that contact.
                        Cursor emailName =
                                context.getContentResolver()
                                        .query(
                                                ContactsContract.Data
                                                        .CONTENT_URI,
                                                new String[]{
                                                        ContactsContract
                                                                .CommonDataKinds
                                                                .StructuredName
                                                                .GIVEN_NAME,
                                                        ContactsContract
                                                                .CommonDataKinds
                                                                .StructuredName
                                                                .FAMILY_NAME,
                                                },
                                                ContactsContract.Data
                                                        .MIMETYPE + " = ? AND"
                                                        + " " + ContactsContract
                                                        .Data.CONTACT_ID
                                                        + " = " + "?",
                                                new String[]{
                                                        ContactsContract
                                                                .CommonDataKinds
                                                                .StructuredName
                                                                .CONTENT_ITEM_TYPE,
                                                        emailId
                                                },
                                                ContactsContract
                                                        .CommonDataKinds
                                                        .StructuredName
                                                        .GIVEN_NAME
                                        );
                        if (emailName != null) {
                            // Each row is one structured-name entry of that contact, sorted by
                            // given name. Because of the containsKey checks, the first non-blank
                            // value of each field wins and later rows cannot replace it.
                            while (emailName.moveToNext()) {
                                String cellFirstName;
                                if (!params.containsKey("firstName")) {
                                    int columnIndex =
                                            emailName.getColumnIndex(
                                                    ContactsContract
                                                            .CommonDataKinds
                                                            .StructuredName
                                                            .GIVEN_NAME
                                            );
                                    cellFirstName =
                                            emailName.getString(columnIndex);
                                    if (cellFirstName != null && cellFirstName
                                            .trim().length() > 0) {
                                        params.put("firstName", cellFirstName);
                                    }
                                }

                                if (!params.containsKey("lastName")) {
                                    String cellSecondName =
                                            emailName
                                                    .getString(
                                                            emailName
                                                                    .getColumnIndex(
                                                                            ContactsContract
                                                                                    .CommonDataKinds
                                                                                    .StructuredName
                                                                                    .FAMILY_NAME
                                                                    )
                                                    );
                                    if (cellSecondName != null && cellSecondName
                                            .trim().length() > 0) {
                                        params.put("lastName", cellSecondName);
                                    }
                                }
                            }

                            emailName.close();
                        }
                    }

                    emailCur.close();
                }
            }
        }
    }

    /**
     * Starts with uuid and hash, then adds contact-derived fields until the map holds five keys:
     * uuid, hash, email, firstName and lastName. The Facebook account is tried first, then the
     * other account types except Google. Caller params are merged last and override any of these
     * keys.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public Map<String, String> getAndroidLoginParams(
            Map<String, String> params
    ) {
        Map<String, String> appParams = new HashMap<String, String>();
        String uuid = getAndroidUuid();
        appParams.put("uuid", uuid);
        appParams.put("hash", getAndroidHash(uuid));

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();

        Map<String, Account> accountsMap = new HashMap<String, Account>();
        for (int i = 0; i < accounts.length; i++) {
            // Keyed by account type, so when several accounts share a type only the last one in
            // getAccounts order is considered.
            accountsMap.put(accounts[i].type, accounts[i]);
        }

        Account key = accountsMap.remove("com.facebook.auth.login");
        if (key != null) {
            loadParams(key, appParams, false);
        }

        if (appParams.size() < 5) {
            accountsMap.remove("com.google"); // Exclude Google account

            if (appParams.size() < 5) {
                for (Account account : accountsMap.values()) {
                    loadParams(account, appParams, false);
                    // Equality works as the stop because loadParams with overwrite=false adds only
                    // email, firstName and lastName, so the map cannot go past five before the
                    // caller params are merged.
                    if (appParams.size() == 5) {
                        break;
                    }
                }
            }
        }

        // Applied after the device-derived values, so a caller can replace uuid, hash or any
        // contact field.
        if (params != null) {
            appParams.putAll(params);
        }

        return appParams;
    }

    /**
     * Binds the device id to the app's signing certificate. The SHA-1 ("SHA") digest of the first
     * signature is Base64-encoded without line breaks and appended to uuid, and that UTF-8 string
     * is hashed with SHA-512. The result is encoded URL-safe with no padding or line breaks, which
     * gives 86 characters for the 64-byte digest. Any failure is rethrown unchecked.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private String getAndroidHash(String uuid) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(),
                            PackageManager.GET_SIGNATURES
                    );
            // Only the first certificate is hashed; further signatures do not change the result.
            Signature signature = packageInfo.signatures[0];
            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update(signature.toByteArray());
            String hash =
                    Base64.encodeToString(
                            digest.digest(),
                            Base64.NO_WRAP
                    );

            digest = MessageDigest.getInstance("SHA-512");
            digest.update((uuid + hash).getBytes("utf-8"));

            return Base64.encodeToString(digest.digest(), Base64.URL_SAFE |
                    Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Derives LOGGED or LOGGED_WITH_PERMISSIONS from the session, and a single permission that
     * FacebookHelper classifies as publish is enough for the second. A closed session leaves the
     * state as it is rather than downgrading it, and a null permission set counts as no publish
     * rights.
     */
    protected void setPublishPermissionsState(FacebookHelper.Session activeSession) {
        synchronized (this) {
            boolean hasPublishPermissions = false;
            Set<String> permissions = activeSession.getPermissions();
            if (permissions != null) {
                for (String permission : permissions) {
                    if (facebookHelper.isPublishPermission(permission)) {
                        hasPublishPermissions = true;
                        break;
                    }
                }
            }

            if (activeSession.isOpened()) {
                if (hasPublishPermissions) {
                    setState(State.LOGGED_WITH_PERMISSIONS);
                } else {
                    setState(State.LOGGED);
                }
            }
        }
    }

    /**
     * Does nothing when the state is unchanged, so storeState and the listeners run only on real
     * transitions; this method takes no lock itself.
     */
    public void setState(State s) {
        if (!s.equals(this.state)) {
            this.state = s;
            storeState();
            onChange();
        }
    }

    /**
     * Starts the Google flow with the Play services account chooser. After the Play services
     * check, it launches the chooser with GOOGLE_GET_ACCOUNT, limited to com.google accounts. The
     * promise settles later, once onActivityResult passes the chosen account to appGoogleLogin. A
     * missing chooser activity is reported with the localized not-installed message instead of the
     * raw exception.
     */
    public Promise<State, Throwable, Void> loginWithGoogle(
            Activity activity,
            String source
    ) {
        trackingService.event("Login", "Google", source);
        trackingService.event("Login", "Google", "try");
        trackingService.trackLogin("Try", "Google");

        final DeferredObject<State, Throwable, Void> deferred = new DeferredObject<State,
                        Throwable,
                        Void>();
        // Made visible to onActivityResult and appGoogleLogin, which settle it; the always-hook
        // clears it afterwards so that a late activity result is ignored.
        deferredGoogle = deferred;

        deferred.always(
                new AlwaysCallback<State, Throwable>() {
                    @Override
                    public void onAlways(
                            Promise.State state,
                            State state1, Throwable throwable
                    ) {
                        deferredGoogle = null;
                    }
                }
        );

        if (checkGoogleLogin(activity, deferred)) {
            try {
                String[] accountTypes = new String[]{"com.google"};
                Intent intent = new Intent();

                com.google.android.gms.common.internal.Preconditions.checkArgument(
                        true,
                        "We only support hostedDomain filter for account chip "
                                + "styled account picker"
                );
                intent.setAction(
                        "com.google.android.gms.common.account.CHOOSE_ACCOUNT"
                );
                intent.setPackage("com.google.android.gms");
                // The chooser extras are all set explicitly; every one except
                // allowableAccountTypes is null, false or 0.
                intent.putExtra("allowableAccounts", (Serializable) null);
                intent.putExtra("allowableAccountTypes", accountTypes);
                intent.putExtra("addAccountOptions", (Bundle) null);
                intent.putExtra("selectedAccount", (Parcelable) null);
                intent.putExtra("alwaysPromptForAccount", false);
                intent.putExtra("descriptionTextOverride", (String) null);
                intent.putExtra("authTokenType", (String) null);
                intent.putExtra("addAccountRequiredFeatures", (String[]) null);
                intent.putExtra("setGmsCoreAccount", false);
                intent.putExtra("overrideTheme", 0);
                intent.putExtra("overrideCustomTheme", 0);
                intent.putExtra("hostedDomainFilter", (String) null);
                activity.startActivityForResult(intent, GOOGLE_GET_ACCOUNT);
            } catch (final Exception exception) {
                trackingService.error("Login", exception);
                if (deferred.isPending()) {
                    trackingService.event("Login", "Google", "error");
                    trackingService.trackLoginError("Google", exception);

                    Throwable result;
                    if (exception instanceof ActivityNotFoundException) {
                        result = new AuthenticationException(
                                context.getString(
                                        R.string.error_google_not_installed
                                )
                        );
                    } else {
                        result = exception;
                    }

                    deferred.reject(result);
                    onError(result);
                }
            }
        }

        return deferred.promise();
    }

    /**
     * Same setup as the chooser variant, but with a known account name it skips the chooser and
     * goes straight to the token fetch.
     */
    public Promise<State, Throwable, Void> loginWithGoogle(
            Activity activity, String source, String accountName
    ) {
        trackingService.event("Login", "Google", source);
        trackingService.event("Login", "Google", "try");
        trackingService.trackLogin("Try", "Google");

        final DeferredObject<State, Throwable, Void> deferred = new DeferredObject<State,
                        Throwable,
                        Void>();
        deferredGoogle = deferred;

        deferred.always(
                new AlwaysCallback<State, Throwable>() {
                    @Override
                    public void onAlways(
                            Promise.State state,
                            State state1, Throwable throwable
                    ) {
                        deferredGoogle = null;
                    }
                }
        );

        if (checkGoogleLogin(activity, deferred)) {
            appGoogleLogin(activity, accountName, false);
        }

        return deferred.promise();
    }

    /**
     * Returns true only when Play services reports status 0. Otherwise, if the activity is
     * finishing, it rejects at once with UserCanceledException; if not, it shows the Play services
     * error dialog. Only that dialog's cancel listener settles the deferred, and the caller gets
     * false in both cases.
     */
    public boolean checkGoogleLogin(
            Activity activity,
            final DeferredObject<State, Throwable, Void> deferred
    ) {
        int errorCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        boolean rc;
        if (errorCode != 0) {
            final String errorString = com.google.android.gms.common.GooglePlayServicesUtil.getErrorString(errorCode);
            if (activity.isFinishing()) {
                if (deferred.isPending()) {
                    trackingService.event("Login", "Google", "error");
                    trackingService
                            .trackLoginError(
                                    "Google",
                                    errorString
                            );

                    Exception exception = new UserCanceledException();
                    deferred.reject(exception);
                    onError(exception);
                }
            } else {
                Dialog errorDialog =
                        com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(
                                errorCode,
                                activity,
                                0,
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface
                                                                 dialog) {
                                        // The message joins "Google error" and the status string
                                        // with no separator. This RuntimeException goes to
                                        // tracking and the error listeners, while the deferred
                                        // itself receives UserCanceledException.
                                        CharSequence message = "Google error" +
                                                errorString;
                                        final RuntimeException exception =
                                                new RuntimeException(
                                                        (String) message);
                                        trackingService.error(
                                                "Login",
                                                exception
                                        );
                                        if (deferred.isPending()) {
                                            trackingService.event(
                                                    "Login", "Google", "error"
                                            );
                                            trackingService
                                                    .trackLoginError(
                                                            "Google",
                                                            errorString
                                                    );
                                            deferred
                                                    .reject(
                                                            new UserCanceledException
                                                                    ()
                                                    );
                                            onError(exception);
                                        }
                                    }
                                }
                        );

                errorDialog.show();
            }

            rc = false;
        } else {
            rc = true;
        }

        return rc;
    }

    /**
     * Fetches an OAuth2 token for the account on a background thread, because
     * GoogleAuthUtil.getToken blocks. It then attaches the success-tracking and token-invalidation
     * callbacks to deferredGoogle and calls the backend through appLogin(accountName, token).
     * Other exceptions reject deferredGoogle when it is pending. The timing ends in finally,
     * whatever path was taken.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    protected void appGoogleLogin(
            final Activity activity, final String accountName,
            boolean silent
    ) {
        final TrackingService.Timing timing = trackingService.startTiming(
                "Login", "GoogleLogin", "GetToken");

        if (!silent) {
            startProgress();
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Reads deferredGoogle later in this task, so a Google login must be pending
                    // when this runs; getToken may wait on the network.
                    String token = com.google.android.gms.auth.GoogleAuthUtil.getToken(
                            context, accountName,
                            googlePermissions
                    );

                    // Attached only once the token exists, so the fail callback can invalidate
                    // exactly this token if the backend rejects it.
                    deferredGoogle.fail(new GoogleLoginFailCallback(
                            AuthenticationService.this, activity, token));
                    deferredGoogle.done(new GoogleLoginDoneCallback(
                            AuthenticationService.this));

                    appLogin(accountName, token);
                } catch (UserRecoverableAuthException exception) {
                    // After tracking, useWebAuthorization receives the exception; this path leaves
                    // deferredGoogle pending.
                    trackingService.error("Login", exception);

                    useWebAuthorization(
                            exception, accountName,
                            activity
                    );
                } catch (Exception exception) {
                    trackingService.error("Login", exception);

                    if (deferredGoogle.isPending()) {
                        trackingService.event("Login", "Google", "error");
                        trackingService
                                .trackLoginError(
                                        "Google",
                                        exception
                                );

                        deferredGoogle.reject(exception);
                        onError(exception);
                    }
                } finally {
                    timing.end();
                }

                return null;
            }
        }.execute();
    }

    public abstract void logout(Activity activity);

    public abstract String getFacebookLoginUrl(Map<String, String> params);

    public abstract String getGoogleLoginUrl();

    public abstract Map<String, String> getGoogleLoginParams(
            String accountName, String token
    );

    public abstract void useWebAuthorization(
            UserRecoverableAuthException exception, String accountName,
            Activity activity
    );

    public abstract Map<String, String> getFacebookLoginParams(
            String accessToken
    );

    public abstract long getLastLoginTime();

    public abstract String getAndroidLoginUrl();

    public abstract void loadState();

    /**
     * Passes deferredGoogle as the Deferred, so it is meant to run while a Google login is
     * pending; appGoogleLogin calls it from its background task.
     */
    public void appLogin(String accountName, String token) {
        appLogin(getGoogleLoginUrl(), getGoogleLoginParams(accountName, token),
                deferredGoogle);
    }

    /**
     * Every provider path ends here with a URL, a parameter map and the Deferred behind the
     * caller's promise; that promise settles only when this Deferred does.
     */
    public abstract void appLogin(
            String url, Map<String, String> map,
            Deferred<State, Throwable, Void> deferred
    );

    public abstract void startProgress();

    public abstract void stopProgress();

    public final void addListener(Listener listener) {
        listeners.add(listener);
    }

    public final void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    public final void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public final void removeErrorListener(ErrorListener listener) {
        errorListeners.remove(listener);
    }

    /**
     * Notifies with the current state on the thread that changed it; progress is stopped before
     * any listener runs.
     */
    protected void onChange() {
        stopProgress();

        for (Listener listener : listeners) {
            listener.onChange(state);
        }
    }

    /**
     * Stops progress first, then passes the same throwable to each error listener in registration
     * order.
     */
    public void onError(Throwable exception) {
        stopProgress();

        for (ErrorListener listener : errorListeners) {
            listener.onError(exception);
        }
    }

    public abstract void storeState();

    /**
     * Every result goes to FacebookHelper first, whatever the request code. The Google codes are
     * handled only while deferredGoogle is set. For the chooser, RESULT_OK continues with the
     * returned authAccount, and any other result rejects with the generic error message when the
     * deferred is still pending.
     */
    public void onActivityResult(
            Activity activity, int requestCode,
            int resultCode, Intent data
    ) {
        facebookHelper.onActivityResult(activity, requestCode, resultCode, data);

        if (deferredGoogle != null && requestCode == GOOGLE_GET_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                String email = data.getStringExtra("authAccount");

                appGoogleLogin(activity, email, false);
            } else if (deferredGoogle.isPending()) {
                deferredGoogle.reject(new AuthenticationException(context.getString(R
                        .string.error_msg)));
            }
        }

        if (deferredGoogle != null && requestCode == GOOGLE_REQUEST_AUTHORIZATION) {
            if (resultCode == Activity.RESULT_OK) {
                String email = data.getStringExtra("authAccount");

                appGoogleLogin(activity, email, false);
            } else {
                Exception exception = new AuthenticationException(
                        context.getString(R.string.error_msg));

                // data can be null on a cancelled result, so it is checked before reading the
                // Error extra.
                if (data != null) {
                    String errorMessage = data.getStringExtra("Error");
                    if (errorMessage != null &&
                            errorMessage.equals("UserCancel")) {
                        exception = new UserCanceledException();
                    }
                }

                if (deferredGoogle.isPending()) {
                    deferredGoogle.reject(exception);
                }
            }
        }
    }

    public interface Listener {
        void onChange(State state);
    }

    public interface ErrorListener {
        void onError(Throwable exception);
    }

    /**
     * Default Facebook status handler. Building it records a try event and starts a timer, so it
     * is created right before it is handed to FacebookHelper. On an open session it records
     * success and runs the backend appLogin with the stored params, using batch as the silent
     * flag. On an exception it rejects once and reports. A call with a closed session and no
     * exception does nothing, leaving the timer running and the deferred pending.
     */
    private class FacebookStatusCallback implements FacebookHelper.StatusCallback {
        final Deferred<State, Throwable, Void> deferred;
        private final Map<String, String> extraParams;
        String action;
        /**
         * Passed to appLogin as the silent flag; autoLogin is the only caller that sets it to
         * true.
         */
        private boolean batch;
        private final TrackingService.Timing timing;

        private FacebookStatusCallback(
                Deferred<State, Throwable, Void> deferred,
                String action, boolean batch, Map<String, String> extraParams
        ) {
            this.deferred = deferred;
            this.action = action;
            this.batch = batch;
            trackingService.event("Login", action, "try");
            trackingService.trackLogin("Try", action);

            timing =
                    trackingService.startTiming("Login", "FacebookLogin");
            this.extraParams = extraParams;
        }

        private FacebookStatusCallback(
                Deferred<State, Throwable, Void> deferred,
                String action
        ) {
            this(deferred, action, false, null);
        }

        private FacebookStatusCallback(
                Deferred<State, Throwable, Void> deferred, String action,
                Map<String, String> params
        ) {
            this(deferred, action, false, params);
        }

        @Override
        public void call(FacebookHelper.Session session, Exception exception) {
            if (session.isOpened()) {
                timing.end();

                trackingService.event("Login", action, "success");
                trackingService.trackLogin("Success", action);

                appLogin(session, deferred, batch, extraParams);
            } else if (exception != null) {
                // The isPending guard keeps a repeated error callback from rejecting twice or
                // reporting the same failure again.
                if (deferred.isPending()) {
                    timing.end();

                    trackingService.event("Login", action, "refuse");
                    trackingService.trackLogin("Refuse", action);

                    deferred.reject(exception);
                    onError(exception);
                }
            }
        }
    }
}
