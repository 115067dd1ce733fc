/*
 * Runs the periodic no-credit check. An AlarmManager alarm broadcasts to
 * CreditCheckerBroadcastReceiver, which starts this service, and register starts it directly with
 * source "init". Each run fetches the remote general context and stores the check interval and the
 * enabled flag in shared preferences. It then asks prepareCheck whether a check is due; if so, it
 * saves the check time and runs the notification check, waiting up to 60 seconds. Each outcome of
 * the promise chain, and an interruption, records a NewRelic metric and releases the receiver's
 * wake lock, with the three PREFERENCE keys as the state shared by receiver, static helpers and
 * service.
 */
package com.vellevo.recarga.notification;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateUtils;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.newrelic.agent.android.NewRelic;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.util.Utils;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;

public class CreditCheckerIntentService extends IntentService {

	public static final String PREFERENCE_LAST_CHECK = "credit_checker_last_check";
	public static final String PREFERENCE_ENABLED = "credit_checker_enabled";
	public static final String PREFERENCE_CHECK_INTERVAL = "credit_checker_check_interval";
	public static final String EXTRA_SOURCE = "source";
	public static final String SOURCE_INIT = "init";
	/**
	 * Fixed request code, so cancelAlarm and setAlarm refer to the same PendingIntent; extras are
	 * not part of PendingIntent matching.
	 */
	public static final int REQUEST_CODE = 3008;

	@Inject
	ContextService contextService;
	@Inject
	NotificationService notificationService;
	@Inject
	TrackingService trackingService;
	@Inject
	PreferencesService preferencesService;
	
	public CreditCheckerIntentService() {
		super("CreditCheckerIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		((RecargaApplication) getApplication()).inject(this);
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			
			final long start = System.currentTimeMillis();

			try {
				contextService.getGeneralContext(AbstractService.Strategy.REMOTE)
				.then(new DonePipe<GeneralContext, Void, Throwable, Void>() {
					@Override
					public Promise<Void, Throwable, Void> pipeDone(GeneralContext result) {
						Promise res;
						
						SharedPreferences sharedPreferences = preferencesService.getPreferences();
											
						//Update settings (interval) if necessary
						updateSettings(sharedPreferences, result);

						//Enable or disable the service (according to A/B Test)
						updateSettings(CreditCheckerIntentService.this, sharedPreferences, preferencesService);
						
						// Forced only when the source extra equals "init"; alarm broadcasts carry
						// "alarm" here, and the receiver already ran its own forced prepareCheck.
						boolean forced = intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_SOURCE)
								&& intent.getExtras().getString(EXTRA_SOURCE).equals(SOURCE_INIT);
						
						//Check if enabled and interval between two checks
						if (prepareCheck(sharedPreferences, CreditCheckerIntentService.this, forced)) {
							
							// The check time is saved before the check starts, so a failed check
							// still waits a full interval.
							sharedPreferences.edit().putLong(PREFERENCE_LAST_CHECK, System.currentTimeMillis()).apply();
							// Releases on success only; a rejection flows through the returned
							// promise to the fail callback below, which releases with "Error".
							res = notificationService.checkNoCreditAndSendNotification().always(new org.jdeferred.AlwaysCallback<Void, Throwable>() { 
								@Override
			                    public void onAlways(Promise.State state, Void v, Throwable t) {                                
			                        if (state == Promise.State.RESOLVED) {
			                        	completeWakefulIntent(intent, start, "Timing");
			                        }
			                    }  
							});                                   
						} else {
							completeWakefulIntent(intent, start, "Timing");
							// A resolved promise keeps the chain from reaching the fail callback,
							// which would release the wake lock a second time.
							res = new DeferredObject().resolve(null);//Resolve to keep promise-chain							
						}
						return res;
					}
				}).fail(new FailCallback<Throwable>() {
					public void onFail(Throwable t) {
						completeWakefulIntent(intent, start, "Error");
					}
				}).waitSafely(60000);
			} catch (InterruptedException e) {
				// An interruption of waitSafely is treated as an error run.
				completeWakefulIntent(intent, start, "Error");
			}
		}
	}
	
	/**
	 * Records elapsed milliseconds under the given metric name, then releases the wake lock; an
	 * intent started by register carries no wake lock id, so the release does nothing for it.
	 */
	private void completeWakefulIntent(final Intent intent, final long start, String metric) {
		NewRelic.recordMetric("CreditCheckerIntentService", metric, System.currentTimeMillis() - start);
		CreditCheckerBroadcastReceiver.completeWakefulIntent(intent);
	}

	private static PendingIntent getPendingIntent(Context context, String source) {
		Intent intent = new Intent(context, CreditCheckerBroadcastReceiver.class);
		if (source != null) {
			intent.putExtra(EXTRA_SOURCE, source);
		}
		// With flags 0 an existing matching PendingIntent is returned unchanged, keeping whatever
		// source extra it was first created with.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);
		return pendingIntent;
	}

	public static void cancelAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getPendingIntent(context, null));
	}

	private static void setAlarm(Context context, long timeInMillis) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at the given wall-clock time, and a new set with the same
		// PendingIntent replaces the pending one, so only one alarm exists.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, getPendingIntent(context, "alarm"));
	}
	
	public static void register(Context context) {		
		Intent intent = new Intent(context, CreditCheckerIntentService.class);
		intent.putExtra(EXTRA_SOURCE, SOURCE_INIT);
		context.startService(intent);
	}
	
	/**
	 * Defaults are lastCheck 0, a one-hour interval and enabled. Example: with a last check at
	 * 10:00 and a one-hour interval, a call at 10:30 returns false and, when forced, sets the
	 * alarm for 11:00, while a call at 11:30 returns true and, when forced, sets it for 12:30.
	 * Without a data connection the alarm is cancelled and false is returned; when disabled, false
	 * is returned and no alarm is set.
	 */
	public static boolean prepareCheck(SharedPreferences sharedPreferences, Context context, boolean forced) {
		boolean res = false;
		
		if (Utils.isDataConnected(context)) {
			long lastCheck = sharedPreferences.getLong(PREFERENCE_LAST_CHECK, 0);
			long interval = sharedPreferences.getLong(PREFERENCE_CHECK_INTERVAL, DateUtils.HOUR_IN_MILLIS);
			boolean enabled = sharedPreferences.getBoolean(PREFERENCE_ENABLED, true);	

			if (enabled && (lastCheck + interval) < System.currentTimeMillis()) {	
				res = true;
			}
			
			if (enabled && forced) {
				//Garante checagem quanto registra
				if (lastCheck + interval < System.currentTimeMillis()){
					setAlarm(context, System.currentTimeMillis()+interval);
				} else {
					setAlarm(context, lastCheck + interval);
				}								
			}								

		} else {
			cancelAlarm(context);
		}
		return res;
	}
	
	/**
	 * Stores the server's no-balance interval; without one, any stored interval is removed so
	 * prepareCheck falls back to one hour.
	 */
	public static void updateSettings(SharedPreferences sharedPreferences, GeneralContext generalContext) {
		//Update settings (interval) if necessary
		if (generalContext.getLowBalanceNotificationsConfig() != null && generalContext.getLowBalanceNotificationsConfig().getIntervalNoBalanceNotifications() != null) {
			sharedPreferences.edit().putLong(PREFERENCE_CHECK_INTERVAL, generalContext.getLowBalanceNotificationsConfig().getIntervalNoBalanceNotifications()).apply();
		} else if (sharedPreferences.contains(PREFERENCE_CHECK_INTERVAL)){
			sharedPreferences.edit().remove(PREFERENCE_CHECK_INTERVAL).apply();
		}
	}
	
	public static void updateSettings(Context context, SharedPreferences sharedPreferences, PreferencesService preferencesService) {
		//Enable or disable the service (according to A/B Test)
		boolean checkBalanceTest = preferencesService.abTest("CheckBalance");
		// Acts only when the CheckBalance result differs from the stored flag (default true). It
		// then stores the new value and enables or disables the broadcast receiver, so alarm
		// broadcasts stop reaching it while disabled; DONT_KILL_APP keeps the process running.
		if (checkBalanceTest != sharedPreferences.getBoolean(CreditCheckerIntentService.PREFERENCE_ENABLED, true)) {
			sharedPreferences.edit().putBoolean(CreditCheckerIntentService.PREFERENCE_ENABLED, checkBalanceTest).apply();

			ComponentName recv = new ComponentName(context, CreditCheckerBroadcastReceiver.class);
			PackageManager pm = context.getPackageManager();

			if (checkBalanceTest) {
				pm.setComponentEnabledSetting(recv, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

			} else {
				pm.setComponentEnabledSetting(recv, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}

		}
	}

}
