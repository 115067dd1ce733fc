// Stand-in for Google Play Services: com.google.android.gms.ads.identifier.AdvertisingIdClient; not the real SDK.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The advertising id is a UUID derived from the device's ANDROID_ID, so it stays the same on one
 * device; ad tracking is never limited.
 */
public class AdvertisingIdClient {

    public static final class Info {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = "adid:" + (androidId != null ? androidId : context.getPackageName());
        return new Info(UUID.nameUUIDFromBytes(seed.getBytes(Charset.forName("UTF-8"))).toString(), false);
    }
}
