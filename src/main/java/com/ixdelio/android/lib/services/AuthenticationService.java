/*
 * Authentication service that extends a base authentication service with password login, e-mail
 * auto-login, account creation, user-profile lookup and Google and Facebook token logins. Each
 * login path builds a form map with getAndroidLoginParams. appLogin or createAccount then sends
 * the map through doConnect, which posts it with Volley, stores the returned access token and user
 * in PreferencesService, updates the inherited state field and settles a jdeferred promise.
 * Connection state, last login time and the connected method live in PreferencesService. The
 * constructor loads state from there, and logout resets it and clears the caches of the services
 * supplied through the setters. Each request is bracketed by startProgress and stopProgress, with
 * stopProgress called from always callbacks.
 */
package com.ixdelio.android.lib.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdelio.android.lib.R;
import com.ixdelio.android.lib.entities.LoginResponse;
import com.ixdelio.android.lib.entities.User;
import com.ixdelio.android.lib.entities.UserProfile;
import com.ixdelio.android.lib.util.UriHelper;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.dataloader.CookiesGsonRequest;
import com.obvatia.android.facebook.FacebookHelper;
import com.obvatia.android.services.AuthenticationException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gson.reflect.TypeToken;
import com.vellevo.payments.android.service.CardsService;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Declared a singleton, so the state field and the progress bracketing belong to one shared
 * instance per object graph.
 */
@Singleton
public class AuthenticationService extends com.obvatia.android.services.AuthenticationService {

    /**
     * One of these values is stored through setConnectedMethod after a successful login, recording
     * which path was used.
     */
    public static final String CONNECTED_GOOGLE = "google";
    public static final String CONNECTED_FACEBOOK = "facebook";
    public static final String CONNECTED_IXDELIO = "ixdelio";

    /**
     * Gson type tokens that capture the response types CookiesGsonRequest deserializes into:
     * LOGIN_TYPE for doConnect and USER_PROFILE_TYPE for getUserProfile.
     */
    private static Type LOGIN_TYPE = new TypeToken<LoginResponse>() {
    }.getType();

    private static Type USER_PROFILE_TYPE = new TypeToken<UserProfile>() {
    }.getType();

    /**
     * Injected fields are set only after the constructor returns, so they are null inside it and
     * in anything it calls.
     */
    @Inject
    RequestQueue requestQueue;

    @Inject
    ErrorService errorService;

    @Inject
    UiLifecycleHelper uiLifecycleHelper;

    @Inject
    String clientId;

    @Inject
    String clientSecret;

    @Inject
    ApiRouter apiRouter;

    /**
     * Passed through the constructor instead of being injected into a field, because loadState in
     * the constructor already needs it.
     */
    private PreferencesService preferencesService;

    /**
     * These three services are not injected and must be supplied through the setters first. logout
     * dereferences usersService and ordersService without a null check, and updateMe uses
     * usersService.
     */
    private UsersService usersService;

    private OrdersService ordersService;

    private CardsService cardsService;

    @Inject
    public AuthenticationService(Context context,
                                 TrackingService trackingService,
                                 PreferencesService preferencesService,
                                 FacebookHelper facebookHelper) {
        super(context, trackingService, facebookHelper);
        // Must be assigned before loadState below, which reads the persisted state from it.
        this.preferencesService = preferencesService;
        // Overrides the inherited permission fields: the email permission for Facebook, and the
        // e-mail and profile OAuth2 scopes for Google.
        facebookPermissions = Collections.singleton("email");
        googlePermissions = "oauth2: https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
        // Copies the persisted connection state into the inherited state field.
        loadState();
    }

    public void setUsersService(UsersService usersService) {
        this.usersService = usersService;
    }

    public void setOrdersService(OrdersService ordersService) {
        this.ordersService = ordersService;
    }

    public void setCardsService(CardsService cardsService) {
        this.cardsService = cardsService;
    }

    @Override
    public void logout(Activity activity) {
        // Takes this instance's lock, so the state reset and cache clearing cannot interleave with
        // other blocks synchronized on the same instance.
        synchronized (this) {
            setState(State.UNCONNECTED);
            // Re-reads state from PreferencesService, so the field ends up holding whatever value
            // is persisted there.
            loadState();
            getActiveSession().closeAndClearTokenInformation();
            usersService.clearCache();
            ordersService.clearCache();
            // The cards cache is cleared only when the cards service is an AbstractService; any
            // other implementation keeps its cache.
            if (cardsService instanceof AbstractService) {
                ((AbstractService) cardsService).clearCache();
            }
            preferencesService.logout();
        }
    }

    //region Log ins

    @Override
    public Map<String, String> getFacebookLoginParams(String facebookToken) {
        // Uses the Facebook token grant, so no username or password is set. For example, token
        // "abc" yields the default client, country, city and device fields plus
        // facebook_access_token=abc.
        Map<String, String> params = getAndroidLoginParams(null, null, null, null, null, "https://api.coupons.example/facebook_access_token");
        params.put("facebook_access_token", facebookToken);
        return params;
    }

    @Override
    public String getFacebookLoginUrl(Map<String, String> params) {
        // Facebook logins go to the same relative login path as password logins.
        return getIxdelioLoginUrl();
    }

    @Override
    public String getAndroidLoginUrl() {
        return null;
    }

    @Override
    public Promise<State, Throwable, Void> loginWithGoogle(Activity activity, String scope) {
        // The connected method is recorded only when the base login resolves, so a failed login
        // keeps the earlier value.
        return super.loginWithGoogle(activity, scope).done(new DoneCallback<State>() {
            @Override
            public void onDone(State result) {
                preferencesService.setConnectedMethod(CONNECTED_GOOGLE);
            }
        });
    }

    @Override
    public Promise<State, Throwable, Void> loginWithGoogle(Activity activity, String googleAccountName, String previousToken) {
        return super.loginWithGoogle(activity, googleAccountName, previousToken).done(new DoneCallback<State>() {

            @Override
            public void onDone(State result) {
                preferencesService.setConnectedMethod(CONNECTED_GOOGLE);
            }
        });
    }

    @Override
    public Promise<State, Throwable, Void> loginWithFacebook(Activity activity, String permissions) {
        // As with Google, CONNECTED_FACEBOOK is stored only on success.
        return super.loginWithFacebook(activity, permissions).done(new DoneCallback<State>() {
            @Override
            public void onDone(State result) {
                preferencesService.setConnectedMethod(CONNECTED_FACEBOOK);
            }
        });
    }

    public Promise<State, Throwable, Void> loginWithIxdelio(String username, final String password) {
        trackingService.event("Login", "Ixdelio", "try");
        final Deferred<State, Throwable, Void> deferred = new DeferredObject<State, Throwable, Void>();
        try {
            // The always callback is attached before the request starts, so tracking and
            // stopProgress run exactly once whichever way the promise settles.
            deferred.always(new AlwaysCallback<State, Throwable>() {
                @Override
                public void onAlways(
                        Promise.State state,
                        State resolve,
                        Throwable reject) {
                    if (reject == null) {
                        trackingService.event("Login", "Ixdelio", "success");
                        preferencesService.setConnectedMethod(CONNECTED_IXDELIO);
                    } else {
                        trackingService.event("Login", "Ixdelio", "error");
                    }
                    stopProgress();
                }
            });

            startProgress();
            // appLogin prefixes the relative path with the base API URL, and because that path is
            // not "connect" the login targets State.LOGGED.
            appLogin(getIxdelioLoginUrl(), getAndroidLoginParams(username, password, null, null, null, "password"),
                    deferred);
        } catch (Exception ex) {
            trackingService.event("Login", "Ixdelio", "error");
            trackingService.error("Login", ex);
            // The isPending check stops a promise that the request callbacks already settled from
            // being rejected a second time.
            if (deferred.isPending()) {
                deferred.reject(ex);
                onError(ex);
            }
        }
        return deferred;
    }

    //endregion

    //region Autlogin

    public Promise<State, Throwable, Void> autoLoginFromUrl(Uri uri) {
        String user = apiRouter.getEmail(uri);
        // Returns null instead of a promise when the link has no e-mail, so callers must check for
        // null.
        if (user == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        // Copies each query parameter of the link into the extra login parameters.
        forwardQueryParameters(uri, params);
        return autoLoginEmail(user, params);
    }

    public Promise<State, Throwable, Void> autoLoginEmail(final String email) {
        return autoLoginEmail(email, new HashMap<String, String>());
    }

    public Promise<State, Throwable, Void> autoLoginEmail(final String email, Map<String, String> params) {
        trackingService.event("AutoLogin", "Ixdelio", "try");
        final Deferred<State, Throwable, Void> deferred = new DeferredObject<State, Throwable, Void>();
        try {
            deferred.always(new AlwaysCallback<State, Throwable>() {
                @Override
                public void onAlways(
                        Promise.State state,
                        State resolve,
                        Throwable reject) {
                    if (reject == null) {
                        trackingService.event("AutoLogin", "Ixdelio", "success");
                        preferencesService.setConnectedMethod(CONNECTED_IXDELIO);
                    } else {
                        trackingService.event("AutoLogin", "Ixdelio", "error");
                        // Unlike the password login, auto-login failures are also passed to
                        // errorService.
                        errorService.onError(reject);
                    }
                    stopProgress();
                }
            });
            startProgress();
            // With the auto-login grant type, getAndroidLoginParams puts the hash in the password
            // field and sets no username, so the e-mail is added on its own line below.
            Map<String, String> loginParams = getAndroidLoginParams(null, null, null, null, getAutoLoginHash(email), "https://api.coupons.example/autologin");
            loginParams.put("email", email);
            // Caller parameters are added last, so they overwrite any default with the same key,
            // email included.
            loginParams.putAll(params);
            appLogin(getIxdelioLoginUrl(), loginParams, deferred);
        } catch (Exception ex) {
            trackingService.event("AutoLogin", "Ixdelio", "error");
            trackingService.error("AutoLogin", ex);
            if (deferred.isPending()) {
                deferred.reject(ex);
                onError(ex);
            }
        }
        return deferred;
    }

    private void forwardQueryParameters(Uri uri, Map<String, String> params) {
        Iterable<String> queryParameterNames;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            queryParameterNames = uri.getQueryParameterNames();
        } else {
            // Uri.getQueryParameterNames() is not available before API 11
            queryParameterNames = UriHelper.getQueryParameterNames(uri);
        }
        // A key repeated in the query becomes one map entry, holding the value that
        // getQueryParameter returns for that key.
        for (String key : queryParameterNames) {
            params.put(key, uri.getQueryParameter(key));
        }
    }

    /**
     * The token is a SHA-1 digest of clientSecret followed by the e-mail, UTF-8 encoded, then
     * Base64-encoded. Any failure is rethrown unchecked, and autoLoginEmail's catch block turns it
     * into a rejection.
     */
    private String getAutoLoginHash(String email) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update((clientSecret + email).getBytes("utf-8"));
            return Base64.encodeToString(digest.digest(), 3);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //endregion

    //region User profile

    public Promise<UserProfile, Throwable, Void> getUserProfile(final String email) {
        final Deferred<UserProfile, Throwable, Void> deferred = new DeferredObject<UserProfile, Throwable, Void>();

        try {
            String url = getIxdelioUserProfileUrl(email);
            final com.obvatia.android.services.TrackingService.Timing timing = trackingService.startTiming("api", url);
            CookiesGsonRequest<UserProfile> jsObjRequest = new CookiesGsonRequest<UserProfile>(Request.Method.GET, url, USER_PROFILE_TYPE, new Response.Listener<UserProfile>() {
                @Override
                public void onResponse(UserProfile response) {
                    timing.end();
                    // Marks whether the requested e-mail matches one of the device's e-mail
                    // account names.
                    response.setEmailOnDevice(getEmailsFromDevice().contains(email));
                    deferred.resolve(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    timing.end();
                    if (deferred.isPending()) {
                        deferred.reject(error);
                        // A 404 rejects the promise without tracking or onError, so a missing
                        // profile reaches only the promise's fail callbacks.
                        if (error.networkResponse == null || error.networkResponse.statusCode != 404) {
                            trackingService.error("Profile", error);
                            onError(error);
                        }
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = super.getHeaders();
                    if (headers == null) {
                        headers = new HashMap<String, String>();
                    }
                    headers.put("Accept-Language", Locale.getDefault().getLanguage());
                    headers.put("Accept-Encoding", "gzip");
                    // Unlike the login requests, this request sends the client credentials as
                    // headers, not as form parameters.
                    headers.put("x-client-id", clientId);
                    headers.put("x-client-secret", clientSecret);
                    return headers;
                }
            };
            jsObjRequest.setRetryPolicy(new RetryPolicy());
            jsObjRequest.setPreferencesService(preferencesService);
            requestQueue.add(jsObjRequest);

        } catch (Exception ex) {
            trackingService.event("Profile", "Ixdelio", "error");
            trackingService.error("Profile", ex);
            if (deferred.isPending()) {
                deferred.reject(ex);
                onError(ex);
            }
        }
        return deferred.promise();
    }

    //endregion

    //region Ixdelio accounts

    public Promise<State, Throwable, Void> createAccount(String firstName, String lastName, String email,
                                                         String password) {
        // A null grant type leaves grant_type, username and password out of the base map, which is
        // why email and password are put explicitly below.
        Map<String, String> params =
                getAndroidLoginParams(email, password, firstName, lastName, null, null);
        params.put("email", email);
        params.put("password", password);
        // Registration posts to the full users URL directly and targets State.LOGGED.
        return doConnect(getIxdelioRegisterUrl(), params, State.LOGGED, "Register").done(new DoneCallback<State>() {
            @Override
            public void onDone(State result) {
                preferencesService.setConnectedMethod(CONNECTED_IXDELIO);
            }
        });
    }

    /**
     * Builds a token tied to the app's signing certificate. The first signature is hashed with
     * SHA-1 and Base64-encoded without line wraps, appended to androidToken, and the result is
     * hashed with SHA-512 and encoded as URL-safe Base64 without padding or wraps. Any exception
     * is rethrown as a RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public String getAndroidHash(String androidToken) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            Signature sig = packageInfo.signatures[0];
            MessageDigest msgDigest = MessageDigest.getInstance("SHA");
            msgDigest.update(sig.toByteArray());
            final String androidSignature = Base64.encodeToString(msgDigest.digest(), Base64.NO_WRAP);
            msgDigest = MessageDigest.getInstance("SHA-512");
            msgDigest.update((androidToken + androidSignature).getBytes("utf-8"));
            return Base64.encodeToString(msgDigest.digest(), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Promise<State, Throwable, Void> doConnect(String url, Map<String, String> params, final State newState,
                                                      final String trackingName) {
        // Creates a fresh deferred. appLogin uses the other overload instead, to settle a deferred
        // its caller already holds.
        return doConnect(new DeferredObject<State, Throwable, Void>(), url, params, newState, trackingName);
    }

    private Promise<State, Throwable, Void> doConnect(final Deferred<State, Throwable, Void> deferred, String url, final Map<String, String> params,
                                                      final State newState, final String trackingName) {
        startProgress();
        trackingService.event(trackingName, "Ixdelio", "try");
        // A stored cid is written into the caller's map, so the map passed in is modified.
        if (preferencesService.getCid() != null) {
            params.put("cid", preferencesService.getCid());
        }
        try {
            // Registered before the request so the tracking event and stopProgress match the
            // startProgress above on both success and failure.
            deferred.always(new AlwaysCallback<State, Throwable>() {
                @Override
                public void onAlways(
                        Promise.State promiseState,
                        State resolve,
                        Throwable reject) {
                    if (reject == null) {
                        trackingService.event(trackingName, "Ixdelio", "success");
                    } else {
                        trackingService.event(trackingName, "Ixdelio", "error");
                    }
                    stopProgress();
                }

            });
            final com.obvatia.android.services.TrackingService.Timing timing = trackingService.startTiming("api", url);
            CookiesGsonRequest<LoginResponse> req = new CookiesGsonRequest<LoginResponse>(Request.Method.POST, url,
                    LOGIN_TYPE, new Response.Listener<LoginResponse>() {

                @Override
                public void onResponse(LoginResponse response) {
                    try {
                        timing.end();
                        String accessToken = response.getAccess_token();
                        // A response without a token becomes an AuthenticationException, which the
                        // catch below turns into a rejection.
                        if (accessToken == null) {
                            throw new AuthenticationException(context.getResources().getString(R.string.error_msg));
                        }
                        preferencesService.setAccessToken(accessToken);
                        User user = response.getUserData();
                        if (user != null) {
                            preferencesService.setUser(user);
                        }
                        setState(newState);
                        setLastLoginTime();
                        trackingService.event(trackingName, "Ixdelio", "gottoken");
                        preferencesService.registerForNotifications();
                        // With no stored user id, the /me profile is fetched before resolving. A
                        // failure of that fetch goes to errorService, but the login still
                        // resolves.
                        if (shouldUpdateMe()) {
                            trackingService.event(trackingName, "Ixdelio", "shouldUpdateMe");
                            updateMe().fail(errorService).always(new AlwaysCallback<User, Throwable>() {
                                @Override
                                public void onAlways(
                                        Promise.State promiseState,
                                        User resolve,
                                        Throwable reject) {
                                    // Resolves with the inherited state field, which setState
                                    // above has just changed to newState.
                                    deferred.resolve(state);
                                }
                            });
                        } else {
                            trackingService.event(trackingName, "Ixdelio", "shouldNotUpdateMe");
                            deferred.resolve(state);
                        }
                    } catch (Exception ex) {
                        trackingService.error(trackingName, ex);
                        // Only the first settlement counts: if the promise has already settled,
                        // the exception is tracked but not rejected or reported again.
                        if (deferred.isPending()) {
                            timing.end();
                            deferred.reject(ex);
                            onError(ex);
                        }
                    }
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    trackingService.error(trackingName, error);
                    if (deferred.isPending()) {
                        timing.end();
                        deferred.reject(error);
                        onError(error);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = super.getHeaders();

                    if (headers == null) {
                        headers = new HashMap<String, String>();
                    }
                    headers.put("Accept-Language", Locale.getDefault().getLanguage());
                    headers.put("Accept-Encoding", "gzip");
                    return headers;
                }

            };

            // Each login request times out after 30 s and retries once. Client errors fail at
            // once, as RetryPolicy below describes.
            req.setRetryPolicy(new RetryPolicy());
            req.setPreferencesService(preferencesService);
            req.setContext(context);
            requestQueue.add(req);
        } catch (Exception ex) {
            trackingService.event(trackingName, "Ixdelio", "error");
            trackingService.error(trackingName, ex);
            if (deferred.isPending()) {
                deferred.reject(ex);
                onError(ex);
            }
        }
        return deferred.promise();
    }

    @Override
    public Map<String, String> getAndroidLoginParams(Map<String, String> customParams) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        String accountString = null;
        for (Account account : accounts) {
            String accountName = account.name;
            if (Patterns.EMAIL_ADDRESS.matcher(accountName).matches()) {
                if (accountString != null) {
                    accountName = accountString + ";" + accountName;
                }
                accountString = accountName;
            }
        }

        if (accountString == null) {
            // When no account looks like an e-mail address, a synthetic address is built from the
            // device UUID.
            accountString = getAndroidUuid() + "@android.coupons.example";
        }

        Map<String, String> loginParams = getAndroidLoginParams(accountString, "XXX", "", "", null, "password");
        if (customParams != null) {
            // Custom entries overwrite computed defaults that share their key.
            loginParams.putAll(customParams);
        }
        return loginParams;
    }

    public String getAndroidEmail() {
        return TextUtils.join(";", getEmailsFromDevice());
    }

    /**
     * Returns the distinct e-mail-shaped account names in the order the AccountManager lists them.
     * The list is empty when there are none.
     */
    private List<String> getEmailsFromDevice() {
        List<String> result = new LinkedList<String>();
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                String email = account.name;
                if (!result.contains(email)) {
                    result.add(email);
                }
            }
        }
        return result;
    }

    /**
     * Shared form builder for login and registration. Client credentials, the current country
     * code, the current city id as a string and the device id are always added. grant_type is
     * added only when given, and the name fields only when neither null nor empty. The password
     * grant sets username and password, and the auto-login grant puts autoLoginToken in the
     * password field.
     */
    protected Map<String, String> getAndroidLoginParams(String email, String password, String firstName,
                                                        String lastName, String autoLoginToken, String grantType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        if (grantType != null) {
            params.put("grant_type", grantType);
        }
        if ("password".equals(grantType)) {
            params.put("username", email);
            params.put("password", password);
        }
        if (!TextUtils.isEmpty(firstName)) {
            params.put("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            params.put("last_name", lastName);
        }
        params.put("country_code", preferencesService.getCurrentCountry().getCode());
        params.put("city_id", preferencesService.getCurrentCity().getId() + "");
        params.put("device_id", getAndroidUuid());

        if ("https://api.coupons.example/autologin".equals(grantType)) {
            params.put("password", autoLoginToken);
        }
        return params;
    }

    @Override
    public void appLogin(String url, final Map<String, String> params, final Deferred<State, Throwable, Void> deferred) {
        // Only the relative path "connect" gives State.CONNECTED; the login path passed in from
        // this class gives State.LOGGED.
        doConnect(deferred, getUserLoginUrl(url), params, url.equals("connect") ? State.CONNECTED : State.LOGGED, "Login");
    }

    public String getUserLoginUrl(String url) {
        // For example, base "BASE" and path "users/login" give "BASE/users/login".
        return String.format(Locale.getDefault(), "%s/%s", getBaseApiUrl(), url);
    }

    private String getBaseApiUrl() {
        // The base URL depends on the current country code, so later requests follow a country
        // change.
        return apiRouter.getBaseApiUrl(true, preferencesService.getCurrentCountry().getCode());
    }

    /**
     * Each startup step checks a stored preference before acting, so calling this on every launch
     * repeats no work already recorded.
     */
    public void appStartUp() {
        setUserIdTrackingDimension();
        storeDeviceIdIfNeeded();
        registerForNotificationsIfNeeded();
    }

    private void setUserIdTrackingDimension() {
        Long userId = preferencesService.getUserId();
        if (userId != null)
            trackingService.setUserId(userId.toString());
    }

    private void storeDeviceIdIfNeeded() {
        String deviceId = preferencesService.getDeviceId();
        if (TextUtils.isEmpty(deviceId))
            preferencesService.setDeviceId(getAndroidUuid());
    }

    private void registerForNotificationsIfNeeded() {
        // A stored value of 0 is treated as not yet registered.
        long registered = preferencesService.getRegisteredForNotifications();
        if (registered == 0) {
            preferencesService.registerForNotifications();
        }
    }

    //endregion

    //region URLs

    private String getIxdelioLoginUrl() {
        // This is a relative path. appLogin, through getUserLoginUrl, adds the base URL, and the
        // Facebook and Google login URLs reuse the same path.
        return "users/login";
    }

    private String getIxdelioRegisterUrl() {
        return String.format(Locale.getDefault(), "%s/%s", getBaseApiUrl(), "users");
    }

    private String getIxdelioUserProfileUrl(String email) {
        // Uri.encode escapes the e-mail, so characters such as "+" and "@" survive in the query
        // string.
        return String.format(Locale.getDefault(), "%s/%s?email=%s", getBaseApiUrl(), "users/profile", Uri.encode(email));
    }

    //endregion

    //region Google

    @Override
    public Map<String, String> getGoogleLoginParams(String googleAccount, String googleToken) {
        // Uses the Google token grant; the token is sent as google_access_token next to the
        // default fields.
        Map<String, String> params = getAndroidLoginParams(null, null, null, null, null, "https://api.coupons.example/google_access_token");
        params.put("google_access_token", googleToken);
        return params;
    }

    @Override
    public void useWebAuthorization(UserRecoverableAuthException activityLessException, String wantedPermissions, Activity activity) {
    }

    @Override
    public String getGoogleLoginUrl() {
        return getIxdelioLoginUrl();
    }
    //endregion Google.

    //region Scoped vars

    @Override
    public long getLastLoginTime() {
        return preferencesService.getLastLoginTime();
    }

    protected void setLastLoginTime() {
        // Stores the current wall-clock time in milliseconds; doConnect calls this after each
        // successful login.
        preferencesService.setLastLoginTime(System.currentTimeMillis());
    }

    //endregion

    //region States

    @Override
    public void storeState() {
        // Persists the inherited state field; loadState reads it back, as in the constructor and
        // logout.
        preferencesService.setState(state);
    }

    @Override
    public void loadState() {
        state = preferencesService.getState();
    }

    //endregion

    @Override
    public void stopProgress() {
        // Both progress methods go through the injected UI helper, so they must not run before
        // injection has finished.
        uiLifecycleHelper.stopProgress();
    }

    @Override
    public void startProgress() {
        uiLifecycleHelper.startProgress();
    }

    /**
     * Volley retry policy that gives up at once on 4xx responses and otherwise follows
     * DefaultRetryPolicy.
     */
    public static class RetryPolicy extends DefaultRetryPolicy {
        public RetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
            super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        }

        public RetryPolicy() {
            // 30 s initial timeout, one retry and backoff multiplier 1. DefaultRetryPolicy adds
            // timeout times multiplier, so the retry waits up to 60 s.
            super(30000, 1, 1);
        }

        @Override
        public void retry(VolleyError error) throws VolleyError {
            // Client errors such as 401 or 404 are rethrown so Volley stops immediately. Errors
            // without a network response (timeouts, no connection) and 5xx responses use the
            // normal retry count.
            if (error.networkResponse != null && error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode < 500) {
                throw error;
            } else {
                super.retry(error);
            }
        }
    }

    public Uri getAutloginRedirectTo(Uri redirect_uri) {
        return Uri.parse(getAutoLoginUrl(preferencesService.getCurrentCountry().getCode()))
                .buildUpon()
                .appendQueryParameter("redirect_uri", redirect_uri.toString())
                .appendQueryParameter("access_token", preferencesService.getAccessToken())
                .build();
    }

    private String getAutoLoginUrl(String countryCode) {
        return apiRouter.getBaseUrl(true, countryCode) + "/oauth/v2/go";
    }

    //region /me

    private boolean shouldUpdateMe() {
        // A missing stored user id is what makes doConnect fetch /me after a login.
        return preferencesService.getUserId() == null;
    }

    private Promise<User, Throwable, Void> updateMe() {
        // Stores the fetched user once getMe resolves. doConnect then attaches its fail and always
        // callbacks to this promise.
        return usersService.getMe().done(new DoneCallback<User>() {
            @Override
            public void onDone(User user) {
                preferencesService.setUser(user);
            }
        });
    }

    //endregion
}
