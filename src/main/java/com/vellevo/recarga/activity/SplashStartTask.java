package com.vellevo.recarga.activity;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * The splash start-up. Off the main thread it injects the activity and starts the cache refresh;
 * back on it, it initializes the activity, asks for the contacts permission and, once granted,
 * opens the home intent (SplashPermissionCallback, SplashHomeIntentCallback, SplashStartFailCallback).
 * The home intent is handed on from a background thread, because SplashHomeIntentCallback waits out
 * the splash delay and the refresh.
 */
class SplashStartTask extends AsyncTask<Void, Void, Void> {

    final SplashActivity activity;
    final Bundle savedInstanceState;
    final long start;

    private com.obvatia.android.services.TrackingService.Timing timing;
    private Promise<Integer, Throwable, Void> refreshPromise;

    SplashStartTask(SplashActivity activity, Bundle savedInstanceState, long start) {
        this.activity = activity;
        this.savedInstanceState = savedInstanceState;
        this.start = start;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SplashActivity.callSuperInject(activity);
        timing = activity.trackingService.startTiming("Splash", "Start");
        refreshPromise = activity.cacheManager.refreshCurrentCountryIndex();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (activity.isFinishing()) {
            return;
        }
        SplashActivity.callSuperInitialize(activity, savedInstanceState);
        activity.onTrack();

        FailCallback<Throwable> failCallback = new SplashStartFailCallback(this, timing);
        DoneCallback<Intent> doneCallback = new SplashHomeIntentCallback(this, refreshPromise, timing, failCallback);

        final DeferredObject<Intent, Throwable, Void> homePromise = new DeferredObject<>();
        activity.routerService.getHomeIntent(activity, true).then(
                (DoneCallback<Intent>) intent -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> homePromise.resolve(intent)),
                (FailCallback<Throwable>) homePromise::reject);

        activity.permissionsService.hasPermissions(activity, Manifest.permission.READ_CONTACTS)
                .always(new SplashPermissionCallback(this, homePromise, doneCallback, failCallback));
    }
}
