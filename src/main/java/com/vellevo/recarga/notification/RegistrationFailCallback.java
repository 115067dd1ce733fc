/*
 * Finishes a failed registration run: it logs the rejection, records an Error metric, releases the
 * wake lock and rejects the pipe's deferred with the same throwable.
 */
package com.vellevo.recarga.notification;

import org.jdeferred.multiple.OneReject;
import org.jdeferred.FailCallback;

class RegistrationFailCallback implements FailCallback<OneReject> {
    final RegistrationTask owner;

    RegistrationFailCallback(RegistrationTask owner) {

        this.owner = owner;
    }

    @Override
    public void onFail(OneReject result) {
        // When the index is 0, the alarm armed in onHandleIntent is not replaced; for any other
        // index it is re-armed without the stats event.
        if (result.getIndex() != 0) {
            // retry later unless the first promise failed
            owner.owner.service.restartAlarmWithoutEvent(owner.owner.intent);
        }
        // getReject returns Object, so it is cast to Throwable both for tracking and for the
        // rejection below.
        owner.owner.service.trackingService.error("RegistrationIntent", (Throwable) result.getReject());
        owner.owner.service.completeWakefulIntent(owner.owner.intent, owner.owner.startTime, "Error");

        owner.deferred.reject((Throwable) result.getReject());
    }
}
