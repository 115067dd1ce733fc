package com.vellevo.recarga.services;

import org.jdeferred.FailCallback;

/**
 * Failure handler for the contact-data upload. It only reports the error under the
 * "FillContactDataPut" tag.
 */
class FillContactDataFailCallback implements FailCallback<Throwable> {

    private final UserService$49 outer;

    FillContactDataFailCallback(UserService$49 outer) {
        this.outer = outer;
    }

    @Override
    public void onFail(Throwable exception) {
        outer.this$0.trackingService.error("FillContactDataPut", exception);
    }
}
