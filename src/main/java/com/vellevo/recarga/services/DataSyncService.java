/*
 * IntentService that refreshes the cached country index for each intent it receives. It blocks its
 * worker thread until that refresh settles. In both outcomes it then reschedules or cancels a
 * repeating sync alarm from the sync config, notifies the preferences service and records a timing
 * or error metric. Last, it releases the wake lock held by the receiver. The fields are null until
 * onCreate injects them through the application graph, and onHandleIntent relies on that.
 */
package com.vellevo.recarga.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import javax.inject.Inject;

import com.newrelic.agent.android.NewRelic;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.cache.CacheManager;
import com.vellevo.recarga.entities.GeneralContext;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

public class DataSyncService extends IntentService {

	private static final String TAG = "DataSync";

	@Inject CacheManager cacheManager;
	@Inject ContextService contextService;
	@Inject PreferencesService preferencesService;
	
	public DataSyncService() {
		super("DataSyncService");
	}
	
	public void onCreate() {
		super.onCreate();

		// The system creates the service with the no-argument constructor, so the fields are
		// filled here, before any intent is handled.
		RecargaApplication app = (RecargaApplication)getApplication();
		app.inject(this);
		
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	@Override
	protected void onHandleIntent(final Intent intent) {

		// The start time is kept so that each metric below reports the elapsed milliseconds of
		// this sync.
		final long startTime = System.currentTimeMillis();
		try {
			// waitSafely blocks the handler thread for up to 120000 ms, which is two minutes.
			// Without it, onHandleIntent could return, and the service could stop, before the
			// callback runs.
			cacheManager.refreshCurrentCountryIndex().always(new AlwaysCallback<Integer, Throwable>() {

				@Override
				public void onAlways(Promise.State state, Integer urls, Throwable error) {

					// These two calls run in the always callback, so the alarm check and the
					// config notification happen whether the refresh succeeded or failed.
					checkPeriodicRefresh();
					preferencesService.onClientConfigUpdated();

					if (Promise.State.RESOLVED == state) {

						Log.d(TAG, String.format("Sync finished, refreshed %d URLS", urls));
						NewRelic.recordMetric("DataSyncIntentService", "Timing" , System.currentTimeMillis() - startTime);
						
					} else {

						NewRelic.recordMetric("DataSyncIntentService", "Error" , System.currentTimeMillis() - startTime);
						Log.w(TAG, "Sync failed", error);
					}

					// Release the wake lock provided by the WakefulBroadcastReceiver.
					DataSyncReceiver.completeWakefulIntent(intent);

				}
				
			}).waitSafely(120000);
			
		} catch (InterruptedException e) {
			// An interrupted wait is counted under the same error metric as a failed refresh.
			NewRelic.recordMetric("DataSyncIntentService", "Error" , System.currentTimeMillis() - startTime);
			Log.e(TAG, "Sync thread interrumpted", e);
		}

		Log.d(TAG, "Sync handle end");
	}

	private void checkPeriodicRefresh() {

		// The alarm is changed only when the general context resolves; if it fails, the current
		// schedule stays as it is.
		contextService.getGeneralContext().then(new DoneCallback<GeneralContext>() {

			@Override
			public void onDone(GeneralContext generalContext) {

				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(getApplicationContext(), DataSyncReceiver.class);
				// Request code 9301 with the same receiver intent gives the same PendingIntent on
				// each call, so setRepeating replaces the existing alarm and cancel removes it.
				PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 9301, intent, 0);

				// With an interval of 3600000 the first sync fires one hour from now and then
				// every hour after that. RTC does not wake the device. A missing config, or an
				// interval of zero or less, cancels the alarm.
				if(generalContext.getSyncConfig() != null && generalContext.getSyncConfig().getIntervalMillis() > 0) {
					am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + generalContext.getSyncConfig().getIntervalMillis(), generalContext.getSyncConfig().getIntervalMillis(), pending);
				} else {
					am.cancel(pending);
				}

			}
		});
	}

	
}
