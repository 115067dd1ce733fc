// Stand-in for Google Analytics (Play Services): com.google.android.gms.analytics.CampaignTrackingReceiver; not the real SDK.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the install referrer broadcast and does nothing with it.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
