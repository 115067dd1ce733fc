/*
 * Finishes a successful registration run: it re-arms or cancels the retry alarm, records the
 * Timing metric, releases the wake lock, then resolves the deferred that the pipe returned.
 */
package com.vellevo.recarga.notification;

import org.jdeferred.DoneCallback;

class RegistrationDoneCallback implements DoneCallback<org.jdeferred.multiple.MultipleResults> {
    final RegistrationTask owner;

    RegistrationDoneCallback(RegistrationTask owner) {

        this.owner = owner;
    }

    @Override
    public void onDone(org.jdeferred.multiple.MultipleResults resultx) {
        // While jobs are still queued, the alarm is re-armed without the stats event, so the retry
        // does not post the same event again.
        if (owner.owner.service.jobManager.count() == 0) {
            // no jobs left, so the pending alarm can be cancelled
            owner.owner.service.cancelAlarm(owner.owner.intent);
        } else {
            owner.owner.service.restartAlarmWithoutEvent(owner.owner.intent);
        }
        owner.owner.service.completeWakefulIntent(owner.owner.intent, owner.owner.startTime, "Timing");
        owner.deferred.resolve(null);
    }
}
