/*
 * Failure callback for the contact-data put promise: it forwards the throwable to the tracking
 * service, reached through the owning task, under the tag FillContactDataPut.
 */
package com.vellevo.recarga.services;

import org.jdeferred.FailCallback;

class FillContactDataFailCallback implements FailCallback<Throwable> {

    private final PutContactDataTask outer;

    FillContactDataFailCallback(PutContactDataTask outer) {
        this.outer = outer;
    }

    @Override
    public void onFail(Throwable exception) {
        outer.userService.trackingService.error("FillContactDataPut", exception);
    }
}
