// Stand-in for the Facebook Android SDK: com.facebook.FacebookSdk; not the real SDK.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the application id from the manifest meta-data "com.facebook.sdk.ApplicationId", as the
 * app declares it; nothing goes over the network.
 */
public final class FacebookSdk {

    private static String applicationId;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (applicationId != null) {
            return;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object id = info.metaData.get("com.facebook.sdk.ApplicationId");
                applicationId = id != null ? id.toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }
}
