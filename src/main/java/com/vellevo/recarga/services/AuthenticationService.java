/*
 * Every login goes through login, then appLogin, then requestToken. requestToken posts a form, and
 * storeTokens saves the answer's tokens before any caller hears of success. appLogin then sets the
 * parent's state field to LOGGED or CONNECTED. The state is read from preferences in the
 * constructor, and the user service and header injector are set later through setters, so code
 * using them checks for null. Two promise fields coordinate concurrent work: joining makes other
 * logins wait for a pending device join, and refreshing lets overlapping token refreshes share one
 * request. Both refreshToken and logout hold the instance lock.
 */
package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gson.reflect.TypeToken;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.dataloader.CookiesGsonRequest;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.AuthenticationException;
import com.obvatia.android.services.RequestHeadersInjector;
import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.WebViewActivity;
import com.vellevo.recarga.entities.LoginResponse;
import com.vellevo.recarga.facebook.FacebookHelper;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Logs in against the app's server. Every login answers with tokens, which are kept in
 * preferencesService and sent by RecargaRequestHeadersInjector. Joining with the device gives
 * CONNECTED (an anonymous account); every other login gives LOGGED.
 */
@Singleton
public class AuthenticationService extends com.obvatia.android.services.AuthenticationService {

    /**
     * Extras of the result WebViewActivity returns when the Google web authorization ends.
     */
    public static final String CODE = "com.vellevo.recarga.services.AuthenticationService.CODE";
    /**
     * EMAIL is also put on the request intent, so WebViewActivity can return the account name with
     * the code.
     */
    public static final String EMAIL = "com.vellevo.recarga.services.AuthenticationService.EMAIL";

    // Paths under baseUri.
    private static final String JOIN_PATH = "auth/join";
    private static final String ANDROID_LOGIN_PATH = "auth/login/android";
    private static final String PASSWORD_LOGIN_PATH = "auth/login/password";
    private static final String MAGIC_LINK_LOGIN_PATH = "auth/login/magic-link";
    private static final String FACEBOOK_LOGIN_PATH = "auth/login/facebook";
    private static final String GOOGLE_LOGIN_PATH = "auth/login/google";
    private static final String GOOGLE_WEB_AUTHORIZATION_PATH = "auth/login/google/web";
    private static final String SIGN_UP_PATH = "auth/signup";
    private static final String TOKEN_PATH = "auth/token";

    /**
     * The parent's request code for a Google authorization, and the result code WebViewActivity
     * sets when the web authorization gave a code.
     */
    private static final int GOOGLE_REQUEST_AUTHORIZATION = 1544;
    private static final int GOOGLE_WEB_AUTHORIZATION_RESULT = 2546;

    /**
     * Gson type used to parse every token answer into TokenResponse.
     */
    private static final Type TOKEN_TYPE = new TypeToken<TokenResponse>() {
    }.getType();

    private final PreferencesService preferencesService;
    private final RequestQueue requestQueue;
    private final UiLifecycleHelper uiLifecycleHelper;
    /**
     * Always ends with "/", so url(path) never needs a separator.
     */
    private final String baseUri;
    /**
     * Null until setRequestHeadersInjector is called, and then token requests carry no extra
     * headers.
     */
    private RequestHeadersInjector requestHeadersInjector;
    /**
     * Null until setUserService is called, and then logout leaves the user cache alone.
     */
    private UserService userService;
    /**
     * The refresh now in flight, or null. It is read and written only under the instance lock.
     */
    private Promise<Void, Throwable, Void> refreshing;
    /**
     * The promise of the latest join; login waits while it is pending.
     */
    private Promise<State, Throwable, Void> joining;

    @Inject
    public AuthenticationService(Context context, TrackingService trackingService, PreferencesService preferencesService,
                                 FacebookHelper facebookHelper, RequestQueue requestQueue,
                                 UiLifecycleHelper uiLifecycleHelper, @Named("baseUri") String baseUri) {
        super(context, trackingService, facebookHelper);
        this.preferencesService = preferencesService;
        this.requestQueue = requestQueue;
        this.uiLifecycleHelper = uiLifecycleHelper;
        // For example, a base of "/api" becomes "/api/", so url("auth/join") gives
        // "/api/auth/join".
        this.baseUri = baseUri.endsWith("/") ? baseUri : baseUri + "/";
        // Loaded here so isLogged and the state are right before any login runs in this process.
        loadState();
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setRequestHeadersInjector(RequestHeadersInjector requestHeadersInjector) {
        this.requestHeadersInjector = requestHeadersInjector;
    }

    /**
     * appLogin also uses these full URLs to recognise a join or a password login by string
     * equality.
     */
    private String url(String path) {
        return baseUri + path;
    }

    //region Log ins

    /**
     * The anonymous account of this device, made at first start. A device already joined gets
     * back its own account; a logged user stays LOGGED.
     */
    public Promise<State, Throwable, Void> joinWithAndroid() {
        // joining is set before the request goes out, so a login started meanwhile finds it
        // pending and waits.
        Deferred<State, Throwable, Void> deferred = new DeferredObject<State, Throwable, Void>();
        joining = deferred.promise();
        try {
            // The null passed to getAndroidLoginParams is handed straight to the parent's method.
            appLogin(url(JOIN_PATH), getAndroidLoginParams(null), deferred);
        } catch (Exception exception) {
            // Any exception raised while building the params or queuing the request is tracked and
            // turned into a rejection, and it does not reach the caller.
            trackingService.error("Join", exception);
            deferred.reject(exception);
        }
        return deferred.promise();
    }

    public Promise<State, Throwable, Void> loginWithRecarga(String user, String password) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", user);
        params.put("password", password);
        // This is the only path whose 401 is turned into error_login_msg in appLogin.
        return login("Recarga", PASSWORD_LOGIN_PATH, params);
    }

    public Promise<State, Throwable, Void> directSignUp(String email, String password, String phone, String source) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        params.put("phone", phone);
        params.put("source", source);
        // source is both a form field and the action name in the tracking events.
        return login(source, SIGN_UP_PATH, params);
    }

    public Promise<State, Throwable, Void> loginWithMagicLinkToken(Activity activity, String token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        return login("MagicLink", MAGIC_LINK_LOGIN_PATH, params);
    }

    /**
     * Adds Facebook to the current account, even when already logged in.
     */
    public Promise<State, Throwable, Void> connectWithFacebook(Activity activity, String source) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("connect", "true");
        return loginWithFacebook(activity, null, source, params);
    }

    private Promise<State, Throwable, Void> login(final String action, final String path, final Map<String, String> params) {
        trackingService.event("Login", action, "try");
        Deferred<State, Throwable, Void> deferred = new DeferredObject<State, Throwable, Void>();
        // Each attempt gives one "try" event, then exactly one "success" or "error" event, as the
        // deferred settles only once.
        deferred.then(new DoneCallback<State>() {
            @Override
            public void onDone(State result) {
                trackingService.event("Login", action, "success");
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                trackingService.event("Login", action, "error");
            }
        });
        // On success appLogin calls stopProgress; on failure it hands the error to onError
        // instead.
        startProgress();
        // joining is null when no join has run since this instance was made.
        if (joining != null && joining.isPending()) {
            // A log in waits for the device's join: it goes out as the device's account, and the
            // join's tokens, stored on its answer, can't replace its own.
            final Deferred<State, Throwable, Void> login = deferred;
            // always, not done, so the login still goes out after a failed join.
            joining.always(new AlwaysCallback<State, Throwable>() {
                @Override
                public void onAlways(Promise.State state, State resolved, Throwable rejected) {
                    // The login waits on joining but does not take its result; it settles only
                    // from its own request.
                    appLogin(url(path), params, login);
                }
            });
        } else {
            appLogin(url(path), params, deferred);
        }
        return deferred.promise();
    }

    /**
     * Posts the login form; the tokens of the answer are stored before the deferred resolves. A
     * 409 means the account or device belongs to another account (error_join_msg), and a 401 on
     * the password login means a wrong user or password.
     */
    @Override
    public void appLogin(final String url, Map<String, String> params, Deferred<State, Throwable, Void> deferred) {
        // Null only when a Google web authorization ends after the Google login was dropped.
        final Deferred<State, Throwable, Void> login = deferred != null ? deferred : new DeferredObject<State, Throwable, Void>();
        // Decides below whether an answer may set LOGGED.
        final boolean join = url.equals(url(JOIN_PATH));

        requestToken(url, params).then(new DoneCallback<TokenResponse>() {
            @Override
            public void onDone(TokenResponse result) {
                // A real login clears the logout flag that logout set and moves to LOGGED, even
                // from CONNECTED.
                if (!join) {
                    preferencesService.setLogout(false);
                    setState(State.LOGGED);
                } else if (!isLogged()) {
                    setState(State.CONNECTED);
                }
                stopProgress();
                // Resolves with the state after the update: LOGGED, CONNECTED, or the unchanged
                // LOGGED for a join made by a logged user.
                login.resolve(state);
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable error) {
                trackingService.error("Login", error);
                Throwable result = error;
                // Errors without a network response, such as a timeout, pass through unchanged. A
                // 401 on any path but the password login also stays a plain VolleyError.
                if (error instanceof VolleyError && ((VolleyError) error).networkResponse != null) {
                    int statusCode = ((VolleyError) error).networkResponse.statusCode;
                    // A 409 maps to error_join_msg on every login path, the join included.
                    if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
                        result = new AuthenticationException(context.getString(R.string.error_join_msg));
                    } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && url.equals(url(PASSWORD_LOGIN_PATH))) {
                        result = new AuthenticationException(context.getString(R.string.error_login_msg));
                    }
                }
                // Only a still-pending login is rejected and reported, so onError runs at most
                // once for it.
                if (login.isPending()) {
                    login.reject(result);
                    onError(result);
                }
            }
        });
    }

    @Override
    public String getAndroidLoginUrl() {
        return url(ANDROID_LOGIN_PATH);
    }

    @Override
    public String getFacebookLoginUrl(Map<String, String> params) {
        return url(FACEBOOK_LOGIN_PATH);
    }

    @Override
    public Map<String, String> getFacebookLoginParams(String accessToken) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("facebook_access_token", accessToken);
        return params;
    }

    @Override
    public String getGoogleLoginUrl() {
        return url(GOOGLE_LOGIN_PATH);
    }

    /**
     * After a web authorization the token is the code the web page gave.
     */
    @Override
    public Map<String, String> getGoogleLoginParams(String accountName, String token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("google_account", accountName);
        params.put("google_access_token", token);
        return params;
    }

    /**
     * Google needs the user's consent: the server's authorization page opens in WebViewActivity,
     * which comes back with GOOGLE_WEB_AUTHORIZATION_RESULT and the CODE and EMAIL extras.
     */
    @Override
    public void useWebAuthorization(UserRecoverableAuthException exception, String accountName, final Activity activity) {
        final Intent intent = new Intent(activity, WebViewActivity.class);
        // The server's web authorization page gets the chosen account as its login_hint query
        // parameter.
        intent.setData(Uri.parse(url(GOOGLE_WEB_AUTHORIZATION_PATH)).buildUpon()
                .appendQueryParameter("login_hint", accountName).build());
        intent.putExtra(EMAIL, accountName);
        // Called from a background task.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result comes back to onActivityResult under GOOGLE_REQUEST_AUTHORIZATION.
                activity.startActivityForResult(intent, GOOGLE_REQUEST_AUTHORIZATION);
            }
        });
    }

    /**
     * A finished web authorization logs in with its code; any other result goes to the parent,
     * which rejects the Google login when the authorization was cancelled.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A null data intent, or any other request or result code, is left to the parent.
        if (requestCode == GOOGLE_REQUEST_AUTHORIZATION && resultCode == GOOGLE_WEB_AUTHORIZATION_RESULT && data != null) {
            // EMAIL comes back as it was put on the request intent; CODE is the code the web page
            // gave.
            appLogin(data.getStringExtra(EMAIL), data.getStringExtra(CODE));
        } else {
            super.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void logout(Activity activity) {
        // Takes the same lock as refreshToken, so a logout is not interleaved with starting or
        // clearing a refresh.
        synchronized (this) {
            facebookLogout(activity);
            // With the tokens cleared, the next login or join starts without the old account's
            // tokens.
            preferencesService.setAccessToken(null);
            preferencesService.setRefreshToken(null);
            preferencesService.setUserId(null);
            preferencesService.setUserData(null);
            // Stays true until a non-join login succeeds in appLogin.
            preferencesService.setLogout(true);
            setState(State.UNCONNECTED);
            // The user cache is cleared only once setUserService has been called.
            if (userService != null) {
                userService.clearCache();
            }
        }
    }

    //endregion

    //region Tokens

    public Promise<Void, Throwable, Void> refreshToken() {
        // Non-silent, so a failure also reaches onError.
        return refreshToken(false);
    }

    /**
     * Trades the refresh token for new tokens. Calls made while a refresh is in flight share it. A
     * silent refresh, as RefreshTokenPolicy makes from a network thread, reports a failure only
     * through the promise; otherwise onError hears of it too.
     */
    public synchronized Promise<Void, Throwable, Void> refreshToken(boolean silent) {
        // Only the first caller builds a request; later callers get the same promise until it
        // settles.
        if (refreshing == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("grant_type", "refresh_token");
            // If no refresh token is stored, requestToken drops the null value, and the form goes
            // without refresh_token.
            params.put("refresh_token", preferencesService.getRefreshToken());
            // The filter only drops the answer, since requestToken has already stored the tokens.
            final Promise<Void, Throwable, Void> promise = requestToken(url(TOKEN_PATH), params)
                    .then(new DoneFilter<TokenResponse, Void>() {
                        @Override
                        public Void filterDone(TokenResponse result) {
                            return null;
                        }
                    });
            refreshing = promise;
            promise.always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State promiseState, Void resolved, Throwable rejected) {
                    synchronized (AuthenticationService.this) {
                        // The field is cleared only while it still holds this refresh, so a newer
                        // one already in flight is kept.
                        if (refreshing == promise) {
                            refreshing = null;
                        }
                    }
                }
            });
        }

        Promise<Void, Throwable, Void> promise = refreshing != null ? refreshing
                : new DeferredObject<Void, Throwable, Void>().resolve(null);
        // Each non-silent caller adds its own fail callback to the shared promise.
        if (!silent) {
            promise.fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    onError(result);
                }
            });
        }
        return promise;
    }

    /**
     * True once the tokens are older than refreshLoginMillis and can be refreshed.
     */
    public boolean shouldRefreshAccessToken() {
        // For example, with refreshLoginMillis at 3 600 000, tokens stored 61 minutes ago give
        // true and 59 minutes ago give false. Without a refresh token the result is always false.
        return preferencesService.getRefreshToken() != null
                && System.currentTimeMillis() - getLastLoginTime() > refreshLoginMillis;
    }

    /**
     * Posts the form (null values left out) and stores the tokens of the answer.
     */
    private Promise<TokenResponse, Throwable, Void> requestToken(final String url, Map<String, String> params) {
        final DeferredObject<TokenResponse, Throwable, Void> deferred = new DeferredObject<TokenResponse, Throwable, Void>();
        // Null values are left out; for example, directSignUp with a null phone sends no phone
        // field at all.
        final Map<String, String> form = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                form.put(entry.getKey(), entry.getValue());
            }
        }

        CookiesGsonRequest<TokenResponse> request = new CookiesGsonRequest<TokenResponse>(Request.Method.POST, url, TOKEN_TYPE,
                new Response.Listener<TokenResponse>() {
                    @Override
                    public void onResponse(TokenResponse response) {
                        // A successful answer without an access token still rejects, with the
                        // generic error_msg, and nothing is stored.
                        if (response == null || response.access_token == null) {
                            deferred.reject(new AuthenticationException(context.getString(R.string.error_msg)));
                        } else {
                            // The tokens are stored before resolving, so the callbacks of a login
                            // or refresh already see the new tokens.
                            storeTokens(response);
                            deferred.resolve(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A request that has already settled is not rejected a second time.
                        if (deferred.isPending()) {
                            deferred.reject(error);
                        }
                    }
                }, preferencesService.getGson()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes these params as the POST body.
                return form;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                // Only the language code is sent, for example "es" for a Spanish locale.
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                if (requestHeadersInjector != null) {
                    // This request bypasses AbstractRefreshService, so the injector's headers are
                    // added here directly.
                    requestHeadersInjector.addHeadersForUrl(headers, url);
                }
                return headers;
            }
        };
        // The plain policy, not RefreshTokenPolicy, so a failing token request cannot start
        // another refresh.
        request.setRetryPolicy(new AbstractService.RetryPolicy());
        request.setPreferencesService(preferencesService);
        request.setContext(context);
        // Never cached: every login or refresh reaches the server.
        request.setShouldCache(false);
        requestQueue.add(request);
        return deferred.promise();
    }

    private void storeTokens(TokenResponse response) {
        preferencesService.setAccessToken(response.access_token);
        // A missing refresh token, user id or user data keeps the stored value. The access token
        // and login time are always replaced.
        if (response.refresh_token != null) {
            preferencesService.setRefreshToken(response.refresh_token);
        }
        if (response.user_id != null) {
            preferencesService.setUserId(response.user_id);
        }
        if (response.user_data != null) {
            preferencesService.setUserData(response.user_data);
        }
        // shouldRefreshAccessToken measures the token age from this time.
        preferencesService.setLastLoginTime(System.currentTimeMillis());
    }

    @Override
    public long getLastLoginTime() {
        return preferencesService.getLastLoginTime();
    }

    //endregion

    //region State and progress

    @Override
    public void loadState() {
        // Fills the parent's state field, which login answers then update and storeState writes
        // back.
        state = preferencesService.getState();
    }

    @Override
    public void storeState() {
        preferencesService.setState(state);
    }

    @Override
    public void startProgress() {
        uiLifecycleHelper.startProgress();
    }

    @Override
    public void stopProgress() {
        uiLifecycleHelper.stopProgress();
    }

    //endregion

    /**
     * The server's answer to every login and refresh; field names are those of the JSON.
     */
    private static class TokenResponse {
        /**
         * The field names match the JSON keys, so Gson fills them without annotations.
         */
        String access_token;
        String refresh_token;
        String user_id;
        LoginResponse.UserData user_data;
    }
}
