/*
 * Handles each intent on a background worker. It first arms a wake-up alarm that re-delivers the
 * intent through RegistrationReciever with a higher repeat count. If the network is up and the
 * policy is accepted, it connects the account, pipes into RegistrationConnectedPipe and blocks
 * until that chain settles. The pipe's callbacks call back into the package-private helpers here
 * to re-arm or cancel the alarm and release the wake lock. registerForNotifications, postStats and
 * verifySimPhones each return a promise that is settled when its remote step finishes.
 */
package com.vellevo.recarga.notification;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.AuthenticationException;
import com.newrelic.agent.android.NewRelic;
import com.path.android.jobqueue.JobManager;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.CellPhoneVerificationConfig;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.util.Utils;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.FailPipe;

public class RegistrationIntentService extends IntentService {

    /**
     * Extra key that carries the stats event name; the refresh, open and install values below are
     * the names sent by the static helpers.
     */
    public static final String POST_STATS_EVENT = "com.vellevo.recarga.notification.POST_STATS_EVENT";
    /**
     * Every alarm PendingIntent uses this request code, so with FLAG_UPDATE_CURRENT each new one
     * updates the same broadcast, and AlarmManager.set replaces the earlier alarm instead of
     * adding another.
     */
    public static final int REQUEST_CODE = 3006;
    public static final String POST_STATS_EVENT_REFRESH = "refresh";
    public static final String POST_STATS_EVENT_OPEN = "open";
    public static final String POST_STATS_EVENT_INSTALL = "install";

    /**
     * Retry counter carried on the intent; each scheduled alarm stores it plus one, and
     * onHandleIntent stops once it exceeds 100.
     */
    public static final String EXTRA_REPEAT = "repeat";
    /**
     * When this extra is non-empty, connect always goes through joinWithAndroid, even if an access
     * token is stored.
     */
    public static final String EXTRA_REFERRER = "referrer";
    @Inject
    ContextService contextService;
    @Inject
    TrackingService trackingService;
    @Inject
    PreferencesService preferencesService;
    @Inject
    AuthenticationService authenticationService;
    @Inject
    NotificationService notificationService;
    @Inject
    UserService userService;
    @Inject
    JobManager jobManager;
    @Inject
    AndroidDeferredManager deferredManager;
    private AlarmManager alarmManager;
    /**
     * Last alarm armed by this instance; null means none is armed, which lets the first startAlarm
     * of a fresh instance schedule one.
     */
    private PendingIntent pendingAlarmIntent;

    public RegistrationIntentService() {
        super("InitIntentService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        ((RecargaApplication) getApplication()).inject(this);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            if (intent == null)
                return;
            // Example: a first delivery has no extra, so repeat is 0 and the alarm armed below
            // carries 1; an intent whose repeat is 101 ends here and arms no further alarm.
            int repeat = intent.getIntExtra(EXTRA_REPEAT, 0);
            if (repeat > 100) {
                // stop retrying after too many repeats
                RegistrationReciever.completeWakefulIntent(intent);
                return;
            }
            final long startTime = System.currentTimeMillis();
            // The alarm is armed before any work, so the intent is delivered again later if the
            // work fails, outlasts the wait or never finishes.
            startAlarm(intent);
            if (!Utils.isNetworkAvailable(getApplicationContext()) || !preferencesService.isPolicyAccepted()) {
                // Without a network or an accepted policy, only the wake lock is released; the
                // alarm armed above stays set, so the attempt repeats after the backoff.
                RegistrationReciever.completeWakefulIntent(intent);
            } else {

                try {
                    // block the worker thread until the chain is settled, at most two minutes
                    connect(intent).then(new RegistrationConnectedPipe(this, intent, startTime), new FailPipe<Throwable, Void, Throwable, Void>() {
                        @Override
                        public Promise<Void, Throwable, Void> pipeFail(Throwable result) {
                            trackingService.error("RegistrationIntent", result);
                            completeWakefulIntent(intent, startTime, "Error");
                            return new DeferredObject<Void, Throwable, Void>().reject(result);
                        }
                    }).waitSafely(120000);
                } catch (InterruptedException ignore) {
                }
            }
        } catch (Throwable throwable) {
            // Any unexpected throwable is reported instead of rethrown, so the worker thread goes
            // on to the next queued intent.
            handleError(throwable);
        }
    }

    final void completeWakefulIntent(Intent intent, long startTime, String action) {
        // The metric value is the wall-clock time in milliseconds since onHandleIntent began,
        // recorded under the given action name, such as Timing or Error.
        NewRelic.recordMetric("RegistrationIntentService", action, System.currentTimeMillis() - startTime);
        RegistrationReciever.completeWakefulIntent(intent);
    }

    final void restartAlarmWithoutEvent(Intent intent) {
        // forward retry without event
        startAlarm(intent, true);
    }

    final void cancelAlarm(Intent intent) {
        alarmManager.cancel(pendingAlarmIntent);
        // Clearing the field lets the next plain startAlarm arm a new alarm.
        pendingAlarmIntent = null;
    }

    private void startAlarm(Intent intent) {
        startAlarm(intent, false);
    }

    private void startAlarm(Intent intent, boolean skipEvent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // A plain startAlarm only arms when no alarm is pending, so later deliveries handled by
        // the same instance keep the first alarm; skipEvent always re-arms.
        if (pendingAlarmIntent == null || skipEvent) {
            int repeat = intent.getIntExtra(EXTRA_REPEAT, 0);
            Intent alarmIntent = new Intent(this, RegistrationReciever.class);
            // Copying every extra keeps the referrer, the event and the repeat count on the
            // re-delivered intent; the repeat count is then overwritten with repeat + 1.
            alarmIntent.putExtras(intent);
            if (skipEvent) {
                // reusing intent
                alarmIntent.removeExtra(POST_STATS_EVENT);
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            alarmIntent.putExtra(EXTRA_REPEAT, repeat + 1);
            pendingAlarmIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, alarmIntent, flags);
            // The trigger time is measured on the elapsed-realtime clock that
            // ELAPSED_REALTIME_WAKEUP expects, and the alarm wakes the device to deliver the
            // broadcast.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getNextAlarmMiliseconds(repeat), pendingAlarmIntent);
        }
    }

    private Promise<Void, Throwable, Void> connect(final Intent intent) {
        Promise<Void, Throwable, Void> promise;
        // Example: with no referrer and a stored access token, the existing session is reused and
        // nothing is sent; with a referrer or without a token, the account joins again.
        if (TextUtils.isEmpty(intent.getStringExtra(EXTRA_REFERRER)) && preferencesService.getAccessToken() != null) {
            promise = new DeferredObject<Void, Throwable, Void>().resolve(null);
        } else {
            promise = authenticationService.joinWithAndroid().then(new DonePipe<com.obvatia.android.services.AuthenticationService.State, Void, Throwable, Void>() {
                @Override
                public Promise<Void, Throwable, Void> pipeDone(com.obvatia.android.services.AuthenticationService.State result) {
                    return new DeferredObject<Void, Throwable, Void>().resolve(null);
                }
            }, new FailPipe<Throwable, Void, Throwable, Void>() {
                @Override
                public Promise<Void, Throwable, Void> pipeFail(Throwable result) {
                    DeferredObject<Void, Throwable, Void> deferred = new DeferredObject<>();
                    String message = getString(R.string.error_join_msg);
                    // A join rejected with an AuthenticationException whose message equals the
                    // error_join_msg resource counts as connected, so registration goes on instead
                    // of failing.
                    if (result instanceof AuthenticationException && message.equals(result.getMessage())) {
                        deferred.resolve(null);
                    } else {
                        deferred.reject(result);
                    }
                    return deferred;
                }
            });
        }
        return promise;
    }

    final Promise<Void, Throwable, Void> registerForNotifications(Intent intent) {
        final DeferredObject<Void, Throwable, Void> deferred = new DeferredObject<>();
        if (preferencesService.getRegistrationId() == null) {
            // only check google play if registration is null
            try {
                notificationService.checkPlayServices();
            } catch (Exception exception) {
                // Any exception from the check rejects at once, before the registration id is read
                // again.
                deferred.reject(exception);
                return deferred;
            }
        }
        // The id is read again after the check; if it is still null there is nothing to send, and
        // the promise resolves below.
        final String registrationId = preferencesService.getRegistrationId();
        if (registrationId != null) {
            String apiRegistrationId = preferencesService.getApiRegistrationId();
            // Example: when the stored id equals the API id, an earlier post with this id
            // succeeded, so no request is made; a differing or missing API id triggers
            // postRegistration.
            if (apiRegistrationId != null && registrationId.equals(apiRegistrationId)) {
                deferred.resolve(null);
            } else {
                userService.postRegistration().done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        try {
                            // The API id is stored only after a successful post, so a failed post
                            // leaves the two ids different and the next run posts again.
                            preferencesService.setApiRegistrationId(registrationId);
                            trackingService.registerForNotifications(registrationId);
                        } catch (Exception ignore) {
                            trackingService.error("RegisterForNotification", ignore);
                        }
                        // tracking errors don't fail the registration
                        deferred.resolve(null);
                    }
                }).fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        deferred.reject(result);
                    }
                });
            }
        } else {
            deferred.resolve(null);
        }
        return deferred;
    }


    final Promise<Void, Throwable, Void> postStats(String action) {
        final DeferredObject<Void, Throwable, Void> deferred = new DeferredObject<>();
        // Example: open or install posts the event; refresh or a missing event resolves without a
        // request.
        if (null != action && !POST_STATS_EVENT_REFRESH.equals(action)) {
            userService.postStats(action, false)
                       .done(new DoneCallback<Void>() {
                           @Override
                           public void onDone(Void result) {
                               deferred.resolve(null);
                           }
                       }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    deferred.reject(result);
                }
            });
        } else {
            deferred.resolve(null);
        }
        return deferred;
    }

    final Promise<Void, Throwable, Void> verifySimPhones() {
        final DeferredObject<Void, Throwable, Void> deferred = new DeferredObject<>();

        // Without an access token the check cannot run, so the promise is rejected instead of
        // resolved.
        if (preferencesService.getAccessToken() != null) {

            contextService.getGeneralContext(AbstractService.Strategy.LOCAL_XOR_REMOTE).done(new DoneCallback<GeneralContext>() {
                @Override
                public void onDone(GeneralContext result) {
                    CellPhoneVerificationConfig cellPhoneVerificationConfig = result.getCellPhoneVerificationConfig();
                    // A missing config or disabled SIM verification resolves without calling
                    // verifySimNumbers.
                    if (cellPhoneVerificationConfig != null && cellPhoneVerificationConfig.isSimVerificationEnabled()) {
                        userService.verifySimNumbers().done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void result) {
                                deferred.resolve(null);
                            }
                        }).fail(new FailCallback<Throwable>() {
                            @Override
                            public void onFail(Throwable result) {
                                deferred.reject(result);
                            }
                        });
                    } else {
                        deferred.resolve(null);
                    }
                }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    deferred.reject(result);
                }
            });
        } else {
            deferred.reject(new Exception("Expect AccessToken"));
        }
        return deferred;
    }

    private long getNextAlarmMiliseconds(int repeat) {
        // Adds the backoff for this repeat count to the current elapsed realtime, giving the
        // absolute trigger time that AlarmManager.set needs.
        return SystemClock.elapsedRealtime() + Utils.getBackoffMilliseconds(getApplicationContext(), repeat);
    }

    public static void refresh(Context context) {
        event(context, POST_STATS_EVENT_REFRESH);
    }

    public static void open(Context context) {
        event(context, POST_STATS_EVENT_OPEN);
    }

    public static void install(Context context) {
        event(context, POST_STATS_EVENT_INSTALL);
    }

    public static void event(Context context, String eventName) {
        // These intents start the service directly, not through RegistrationReciever, so no wake
        // lock is held; they carry no repeat extra and therefore start at repeat 0.
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.putExtra(POST_STATS_EVENT, eventName);
        context.startService(intent);
    }

    private void handleError(Throwable throwable) {
        try {
            ((RecargaApplication) getApplicationContext()).getTrackingService().error(throwable, false);
        } catch (Throwable inner) {
            // If tracking itself fails, the original throwable is logged rather than the secondary
            // one.
            Log.e("CRASH", "InstallBroadCastReceiverError", throwable);
        }
    }
}
