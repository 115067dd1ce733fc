package com.ixdelio.android.lib.services;

import android.content.Context;

/**
 * The library's tracker, reporting to its own tracking id.
 */
public class TrackingService extends com.obvatia.android.services.TrackingService {

    public TrackingService(Context context, String trackingId) {
        super(context, trackingId);
    }
}
