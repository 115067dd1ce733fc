// Stand-in for the Facebook Android SDK: com.facebook.login.LoginManager; not the real SDK.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * A login needs no dialog and no network: it grants exactly the permissions asked for and posts
 * the result to the registered callback on the main thread, as an activity result would arrive.
 * The token is "EAA" followed by the URL-safe Base64 of "applicationId|permission,permission,..."
 * (permissions sorted), so a backend can tell which app and permissions it stands for.
 */
public class LoginManager {

    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static class ActivityStartActivityDelegate {
        private final Activity activity;

        public ActivityStartActivityDelegate(Activity activity) {
            this.activity = activity;
        }

        Activity getActivityContext() {
            return activity;
        }
    }

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public static boolean isPublishPermission(String permission) {
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage"));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        synchronized (this) {
            this.callback = callback;
        }
    }

    public LoginClient.Request createLoginRequest(Collection<String> permissions) {
        return new LoginClient.Request(permissions);
    }

    public void startLogin(ActivityStartActivityDelegate startActivityDelegate, LoginClient.Request request) {
        final FacebookCallback<LoginResult> callback;
        synchronized (this) {
            callback = this.callback;
        }
        FacebookSdk.sdkInitialize(startActivityDelegate.getActivityContext());
        Set<String> permissions = new TreeSet<>(request.getPermissions());
        String applicationId = FacebookSdk.getApplicationId();
        StringBuilder raw = new StringBuilder(applicationId != null ? applicationId : "").append('|');
        boolean first = true;
        for (String permission : permissions) {
            if (!first) {
                raw.append(',');
            }
            raw.append(permission);
            first = false;
        }
        String token = "EAA" + Base64.encodeToString(raw.toString().getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        final AccessToken accessToken = new AccessToken(token, permissions,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
        AccessToken.setCurrentAccessToken(accessToken);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            });
        }
    }
}
