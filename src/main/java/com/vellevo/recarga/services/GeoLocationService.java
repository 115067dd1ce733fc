/*
 * Gets the device's last known location through the Google Play services fused location provider.
 * Each call creates a new client holder and waits for its connection promise. It then maps the
 * connected client to the last location and disconnects the client afterward. A failed connection
 * rejects the returned promise with the holder's ConnectionException.
 */
package com.vellevo.recarga.services;

import android.content.Context;
import android.location.Location;

import javax.inject.Inject;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.jdeferred.DoneFilter;
import org.jdeferred.Promise;

public class GeoLocationService {

    private Context context;

    @Inject
    PermissionsService permissionsService;

    /**
     * The permissions service can come in through this constructor, and it can also be set through
     * field injection by its adapter.
     */
    public GeoLocationService(Context context, PermissionsService permissionsService) {
        this.context = context;
        this.permissionsService = permissionsService;
    }

    public Promise<Location, GoogleApiClientHolder.ConnectionException, Void> getLastKnownLocation() {

        GoogleApiClientHolder googleApiClientHolder = new GoogleApiClientHolder(context, LocationServices.API);

        // Only a successful connection reaches the filter. The connection promise's failure passes
        // straight through as the result's rejection.
        return googleApiClientHolder.getConnectedGoogleApiClient().then(
                new DoneFilter<GoogleApiClient, Location>() {

                    @Override
                    public Location filterDone(GoogleApiClient result) {

                        Location location;

                        // Any exception from getLastLocation, such as a missing location
                        // permission, resolves the promise with null instead of rejecting it.
                        try {

                            location = LocationServices.FusedLocationApi.getLastLocation(result);

                        } catch (Exception e) {
                            location = null;
                        } finally {
                            // The client is disconnected in both outcomes, so no connection is
                            // left open after a call.
                            result.disconnect();
                        }

                        return location;
                    }
                }
        );
    }

}
