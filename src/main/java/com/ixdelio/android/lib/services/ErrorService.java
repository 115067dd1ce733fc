package com.ixdelio.android.lib.services;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The library's error reporter. The authentication service is set once the graph is built, since
 * that service itself needs this one.
 */
@Singleton
public class ErrorService extends com.obvatia.android.services.ErrorService {

    private AuthenticationService authenticationService;

    @Inject
    public ErrorService(Context context, TrackingService trackingService) {
        super(context, trackingService);
    }

    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }
}
