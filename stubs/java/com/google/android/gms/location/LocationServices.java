// Stand-in for Google Play Services: com.google.android.gms.location.LocationServices; not the real SDK.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * No last location is ever known, which the callers take as a valid answer.
 */
public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return null;
        }
    };

    private LocationServices() {
    }
}
