// Stand-in for the AppsFlyer SDK: com.appsflyer.SingleInstallBroadcastReceiver; not the real SDK.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the install referrer broadcast and does nothing with it.
 */
public class SingleInstallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
