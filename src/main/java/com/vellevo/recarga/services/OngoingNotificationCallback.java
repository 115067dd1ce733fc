/*
 * Runs once the on/off check for the ongoing notification settles. On true it fills a builder and
 * a custom RemoteViews with click actions for the app, credit and flash buttons. It then hands
 * both to OngoingNotificationProviderCallback, which adds the balance button and posts. On false
 * or a failed check it cancels notification 2000.
 */
package com.vellevo.recarga.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.SplashActivity;
import com.vellevo.recarga.activity.WinCreditDetailActivity;
import com.vellevo.recarga.notification.OngoingNotificationReciever;

import org.jdeferred.Promise;
import org.jdeferred.AlwaysCallback;

/**
 * Builds the ongoing notification with a custom layout when the result is true; otherwise removes
 * notification 2000.
 */
class OngoingNotificationCallback implements AlwaysCallback<Boolean, Void> {
    /**
     * The path through task.notificationService supplies the context, the services and the static
     * flash state used below.
     */
    final OngoingNotificationTask task;

	OngoingNotificationCallback(OngoingNotificationTask task) {
		super();
		this.task = task;
	}

	@Override
	public void onAlways(Promise.State state, Boolean resolved, Void unresolved) {
		// A rejected promise hands null here, so the null check makes a failed check cancel the
		// notification just like a false result.
		if (resolved != null && resolved.booleanValue()) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.task.notificationService.context)
							.setSmallIcon(R.drawable.ic_recarga_iso);
			// Ongoing with auto-cancel off, so the user cannot swipe it away and a tap on a button
			// leaves it in place.
			builder.setOngoing(true);
			builder.setAutoCancel(false).setWhen(0L);
			// Asks for the top position on Android versions that still order notifications by
			// priority.
			builder.setPriority(NotificationCompat.PRIORITY_MAX);

			RemoteViews notificationView = new RemoteViews(
			this.task.notificationService.context.getPackageName(),
			R.layout.notification_ongoing);
			// The builder keeps a reference to this RemoteViews, so the balance button set on it
			// later by the provider callback still appears when the notification is built.
			builder.mNotification.contentView = notificationView;

			Intent appIntent = new Intent(this.task.notificationService.context, SplashActivity.class);
			// "Notification" is the extra key that PreferencesService.trackNotificacion reads to
			// record which notification opened the app.
			appIntent.putExtra("Notification", "ongoing-app");
			// NEW_TASK is required when an activity is started from outside an activity;
			// CLEAR_TASK then drops the existing task, so SplashActivity starts fresh.
			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			// Request codes 2001, 2003 and 2004 keep each button's PendingIntent separate;
			// FLAG_CANCEL_CURRENT replaces any earlier one so the extras are fresh.
			PendingIntent appPintent = PendingIntent.getActivity(this.task.notificationService.context, 2001, appIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationView.setOnClickPendingIntent(R.id.appButton, appPintent);

			Intent creditIntent = new Intent(this.task.notificationService.context, SplashActivity.class);
			creditIntent.putExtra("Notification", "ongoing-credit");
			creditIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			creditIntent.putExtra("com.vellevo.recarga.RafSource", "ongoing");
			// SplashActivity stays the entry point; these extras name the activity to go on to and
			// the source of the visit.
			creditIntent.putExtra("com.vellevo.recarga.activity.ROUTE_ACTIVITY", WinCreditDetailActivity.class.getName());

			PendingIntent creditPintent = PendingIntent.getActivity(this.task.notificationService.context, 2003, creditIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationView.setOnClickPendingIntent(R.id.creditButton, creditPintent);


			// The flash button appears only when the device has a torch; its icon follows
			// NotificationService.on.
			if (this.task.notificationService.isFlashSupported()) {
                Intent flashIntent = new Intent(this.task.notificationService.context, OngoingNotificationReciever.class);
                flashIntent.putExtra("Notification", "ongoing-flash");
                // The custom action lets OngoingNotificationReciever tell a flash tap from the
                // call action it also receives.
                flashIntent.setAction("com.vellevo.recarga.flash");
                // With flags 0, an earlier PendingIntent for an equal intent is reused unchanged;
                // its one extra is constant, so it stays correct.
                PendingIntent flashPintent = PendingIntent.getBroadcast(this.task.notificationService.context, 2004, flashIntent, 0);
                notificationView.setOnClickPendingIntent(R.id.flashButton, flashPintent);

				// Read at build time, so the icon shows the torch state as it was then; it changes
				// only when the notification is rebuilt.
				if (NotificationService.on) {
					notificationView.setImageViewResource(R.id.flashButtonImage, R.drawable.ic_action_ongoing_light_primary);
				} else {
					notificationView.setImageViewResource(R.id.flashButtonImage, R.drawable.ic_action_ongoing_light);
				}
			} else {
				// 8 is View.GONE.
				notificationView.setViewVisibility(R.id.flashButton, 8);
			}

			// Posting is left to the provider callback, which sets up the balance button first.
			this.task.notificationService.contextService.getProviderFromSim().always(new OngoingNotificationProviderCallback(this, notificationView, builder));

		} else {
			this.task.notificationService.cancelNotification(2000);
		}
	}
}
