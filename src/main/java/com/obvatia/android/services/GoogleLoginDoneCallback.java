/*
 * Done callback that appGoogleLogin attaches to the pending Google login; when the backend login
 * resolves, it records a Google success event and a login success through the service's
 * trackingService.
 */
package com.obvatia.android.services;

import org.jdeferred.DoneCallback;

class GoogleLoginDoneCallback implements DoneCallback<AuthenticationService.State> {
    final AuthenticationService service;

    GoogleLoginDoneCallback(AuthenticationService service) {
        this.service = service;
    }

    @Override
    public void onDone(AuthenticationService.State result) {
        service.trackingService.event("Login",
            "Google", "success");
        service.trackingService.trackLogin("Success",
            "Google");
    }
}
