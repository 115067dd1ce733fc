package com.obvatia.android.services;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.jdeferred.FailCallback;

/**
 * Keeps the token from this attempt so it can be passed to GoogleAuthUtil.invalidateToken when the backend answers with
 * AuthFailureError. Every failure is tracked.
 */
class GoogleLoginFailCallback implements FailCallback<Throwable> {
    final AuthenticationService service;
    final Activity activity;
    final String token;

    GoogleLoginFailCallback(AuthenticationService service, Activity activity, String token) {
        this.service = service;
        this.activity = activity;
        this.token = token;
    }

    @Override
    public void onFail(Throwable result) {
        if (result instanceof AuthFailureError) {
            GoogleAuthUtil.invalidateToken(activity,
                token);
        }

        service.trackingService.event("Login",
            "Google", "error");
        service.trackingService.trackLoginError("Google",
            result);
    }
}
