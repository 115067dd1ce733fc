/*
 * Reacts to package install and removal broadcasts on a worker thread. For a package with a stored
 * app offer, it maps the action to INSTALL or UNINSTALL. It then chains loading the general
 * context, reporting to the user service and, for installs whose offer wins credit, sending
 * notifications, waiting up to one minute for that chain. A change to this app's own package, or a
 * missing access token, triggers a registration refresh. Every non-null intent has its handling
 * time recorded and its wake lock released.
 */
package com.vellevo.recarga.notification;

import android.app.IntentService;
import android.content.Intent;

import javax.inject.Inject;

import com.newrelic.agent.android.NewRelic;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.AppInstallNotification;
import com.vellevo.recarga.entities.AppOffer;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.DonePipe;

public class PackageInstallIntentService extends IntentService {

    /**
     * Milliseconds that onHandleIntent blocks on the tracking chain. After 60 000 ms the handler
     * moves on, even if requests are still pending.
     */
    public static final int APP_TRACKING_TIMEOUT = 60000;

    @Inject
    UserService userService;

    @Inject
    PreferencesService preferencesService;

    @Inject
    NotificationService notificationService;

    @Inject
    ContextService contextService;

    public PackageInstallIntentService() {
        super("PackageInstallIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((RecargaApplication) getApplication()).inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            // Taken before any work, so the recorded metric covers the whole handling, including
            // the wait.
            long timingStart = System.currentTimeMillis();
            if(intent != null && intent.getData() != null) {
                // Package broadcasts carry a package: URI, so the scheme-specific part is the bare
                // package name.
                final String packageName = intent.getData().getSchemeSpecificPart();
                //Do not track this app's own updates
                if (!this.getPackageName().equals(packageName)) {
                    // Only packages with a stored offer are reported. A null result goes straight
                    // to the token check.
                    final AppOffer appOffer = preferencesService.getAppInstallTracking(packageName);
                    if (appOffer != null) {
                        // EXTRA_UID is the uid of the affected package, and getInt yields 0 if it
                        // is absent.
                        int uid = intent.getExtras().getInt(Intent.EXTRA_UID);
                        // Only added and removed map to names; any other action, such as
                        // ACTION_PACKAGE_REPLACED, gives null and nothing is reported.
                        final String action = mapAndroidAction(intent.getAction());

                        if (action != null && ("INSTALL".equals(action) || "UNINSTALL".equals(action))) {
                            try {

                                // Steps run strictly in order: the context must resolve before
                                // putAppTracking is sent, and the later notification steps read
                                // that context through their closures. A rejection at any step
                                // skips every step after it.
                                final Promise<GeneralContext, Throwable, Void> generalContextPromise = contextService.getGeneralContext();
                                // waitSafely at the end blocks this worker thread for up to
                                // APP_TRACKING_TIMEOUT. This keeps the service, and the wake lock
                                // released below, alive until the chain settles.
                                generalContextPromise
                                        .then(new DonePipe<GeneralContext, Void, Throwable, Void>() {
                                            @Override
                                            public Promise<Void, Throwable, Void> pipeDone(final GeneralContext context) {
                                                return userService
                                                        .putAppTracking(action, uid, appOffer)
                                                        .then(new DonePipe<Void, Void, Throwable, Void>() {
                                                            @Override
                                                            public Promise<Void, Throwable, Void> pipeDone(Void result) {
                                                                // Notifications follow only installs of offers that
                                                                // win credit. Uninstalls and other offers resolve at
                                                                // once.
                                                                if ("INSTALL".equals(action) && appOffer.isWinCredit()) {
                                                                    final AppInstallNotification appInstallNotification = context.getAppInstallNotification();
                                                                    // The one-time install notification is sent only
                                                                    // while no first install is stored.
                                                                    // setFirstAppInstalled runs on success or failure,
                                                                    // so the notification is not retried. This send is
                                                                    // not part of the returned chain, so the wait does
                                                                    // not cover it.
                                                                    if(appInstallNotification != null && preferencesService.getFirstAppInstalled() == null){
                                                                        notificationService.sendAppInstalledNotification(appInstallNotification)
                                                                                .always(new org.jdeferred.AlwaysCallback<Void, Throwable>() {
                                                                                    @Override
                                                                                    public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                                                                                        preferencesService.setFirstAppInstalled(packageName);
                                                                                    }
                                                                                });
                                                                    }
                                                                    // On this path the ongoing notification is always
                                                                    // sent. The open-app notification follows it when
                                                                    // the context has one.
                                                                    return notificationService.sendAppInstalledOnGoingNotification()
                                                                            .then(new DonePipe<Void, Void, Throwable, Void>() {
                                                                                @Override
                                                                                public Promise<Void, Throwable, Void> pipeDone(Void aVoid) {
                                                                                    if (context.getOpenAppInstallNotification() != null) {
                                                                                        return notificationService.sendAppInstalledNotification(packageName, context.getOpenAppInstallNotification());
                                                                                    }
                                                                                    else {
                                                                                        // An already resolved promise keeps the chain's type
                                                                                        // when there is nothing more to send.
                                                                                        return new DeferredObject<Void, Throwable, Void>().resolve(null);
                                                                                    }
                                                                                }
                                                                            });
                                                                }
                                                                else {
                                                                    return new DeferredObject<Void, Throwable, Void>().resolve(null);
                                                                }

                                                            }
                                                        });
                                            }

                                        }
                                ).waitSafely(APP_TRACKING_TIMEOUT);

                            } catch (InterruptedException e) {
                            }

                        }
                    }

                    // Runs for every other package, tracked or not, so a missing token always
                    // leads to a registration refresh.
                    if (preferencesService.getAccessToken() == null) {
                        RegistrationIntentService.refresh(getApplicationContext());
                    }

                }
                else {
                    //Update ids when application is updated
                    RegistrationIntentService.refresh(getApplicationContext());
                }
            }
            // Elapsed milliseconds are recorded under the class name as a New Relic metric,
            // including up to 60 000 ms of waiting.
            NewRelic.recordMetric("PackageInstallIntentService", "Timing", System.currentTimeMillis() - timingStart);
            // Called last, even when the data is missing, so each intent releases the wake lock
            // from PackageInstallBroadcastReceiver exactly once.
            PackageInstallBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Maps platform broadcast actions to the names that putAppTracking receives. Any other action
     * returns null.
     */
    private String mapAndroidAction(String action) {
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                return "INSTALL";
            case Intent.ACTION_PACKAGE_REMOVED:
                return "UNINSTALL";
        }
        return null;
    }

}
