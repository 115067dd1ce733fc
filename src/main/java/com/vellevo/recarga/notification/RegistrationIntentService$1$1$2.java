package com.vellevo.recarga.notification;

import org.jdeferred.b.e;
import org.jdeferred.f;

class RegistrationIntentService$1$1$2 implements f<e> {
    final RegistrationIntentService$1$1 owner;

    RegistrationIntentService$1$1$2(RegistrationIntentService$1$1 owner) {

        this.owner = owner;
    }

    @Override
    public void onFail(e result) {
        if (result.a != 0) {
            // retry later unless the first promise failed
            owner.owner.service.restartAlarmWithoutEvent(owner.owner.intent);
        }
        // The failure is tracked and the intent completed whether or not a retry was scheduled.
        // The same throwable becomes the rejection.
        owner.owner.service.trackingService.error("RegistrationIntent", (Throwable) result.b);
        owner.owner.service.completeWakefulIntent(owner.owner.intent, owner.owner.startTime, "Error");

        owner.deferred.reject((Throwable) result.b);
    }
}
