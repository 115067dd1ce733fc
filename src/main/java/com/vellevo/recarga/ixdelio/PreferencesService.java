package com.vellevo.recarga.ixdelio;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.ixdelio.android.lib.services.TrackingService;

/**
 * The library's preferences, plus whether the shop account has been joined to this app's account.
 */
@Singleton
public class PreferencesService extends com.ixdelio.android.lib.services.PreferencesService {

    private static final String PAYMENT_JOINED = "payment_joined";

    @Inject
    public PreferencesService(Context context, TrackingService trackingService) {
        super(context, trackingService);
    }

    public boolean isPaymentJoined() {
        return getSharedPreferences().getBoolean(PAYMENT_JOINED, false);
    }

    public void setPaymentJoined(boolean paymentJoined) {
        getSharedPreferences().edit().putBoolean(PAYMENT_JOINED, paymentJoined).apply();
    }

    /**
     * The join belongs to the account logged out of, so the next account is joined again.
     */
    @Override
    public void logout() {
        super.logout();
        setPaymentJoined(false);
    }
}
