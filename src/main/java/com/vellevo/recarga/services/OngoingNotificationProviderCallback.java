/*
 * Finishes the ongoing balance notification once the SIM's provider lookup has settled, whether it
 * succeeded or failed. If the provider offers a balance check, the notification's balance button
 * is wired to a broadcast to `OngoingNotificationReciever` carrying a `tel:` USSD or `sms:` URI.
 * Otherwise the button is hidden. The builder is then posted under id 2000 through the owning
 * `NotificationService`, which is reached via `callback.task`.
 */
package com.vellevo.recarga.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.notification.OngoingNotificationReciever;

import org.jdeferred.Promise;
import org.jdeferred.AlwaysCallback;

class OngoingNotificationProviderCallback implements AlwaysCallback<Provider, Throwable> {
    /**
     * `callback`, `notificationView` and `builder` are shared with the caller: the button changes
     * are made on the same `RemoteViews` that the builder displays.
     */
    final OngoingNotificationCallback callback;
    final RemoteViews notificationView;
    final NotificationCompat.Builder builder;

    OngoingNotificationProviderCallback(OngoingNotificationCallback callback, RemoteViews notificationView, NotificationCompat.Builder builder)
    {
    	super();
        this.callback = callback;
        this.notificationView = notificationView;
        this.builder = builder;
    }

    @Override
    public void onAlways(Promise.State state, Provider provider, Throwable throwable)
    {
        // A failed lookup arrives with a null provider, and then the button is hidden.
        if(provider != null && provider.hasBalanceCheck())
        {
            Intent intent = new Intent(this.callback.task.notificationService.context, OngoingNotificationReciever.class);
            intent.setAction("com.vellevo.recarga.call");
            // The USSD channel wins whenever its A/B test is on; otherwise the SMS number and its
            // message text are used.
            if(this.callback.task.notificationService.preferencesService.abTest("OngoingNotificationUssd"))
            {
                intent.putExtra("Notification", "ongoing-ussd");
                // `Uri.encode` escapes characters such as '#', so the full USSD code survives
                // inside the `tel:` URI.
                intent.setData(Uri.parse((new StringBuilder()).append("tel:").append(Uri.encode(provider.getBalanceCheck().getUssd().getNumber())).toString()));
            } else
            {
                intent.putExtra("Notification", "ongoing-sms");
                intent.setData(Uri.parse((new StringBuilder()).append("sms:").append(Uri.encode(provider.getBalanceCheck().getSms().getNumber())).toString()));
                intent.putExtra("com.vellevo.recarga.call.text", provider.getBalanceCheck().getSms().getText());
            }
            // Shares request code 2005 with the free top-up dismiss action; the different action
            // keeps their PendingIntents apart.
            int requestCode = 2005;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.callback.task.notificationService.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.balanceButton, pendingIntent);
        } else
        {
            // Visibility 8 is `View.GONE`, so the hidden button also gives up its layout space.
            notificationView.setViewVisibility(R.id.balanceButton, 8);
        }
        // The id is always 2000, the same id `toggleOngoingNotification` cancels; the post happens
        // on every outcome, with or without the button.
        this.callback.task.notificationService.notifyNotification(2000, builder);
        this.callback.task.notificationService.trackingService.event("Notification", "notify", "ongoing");
    }
}
