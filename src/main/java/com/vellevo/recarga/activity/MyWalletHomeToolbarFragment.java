/*
 * Adds one behaviour to the wallet toolbar: tapping the home_section_wallet area reloads the
 * balance in the toolbar's root view and logs a navigation event.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;

public class MyWalletHomeToolbarFragment extends MyWalletToolbarFragment {

    @Inject TrackingService trackingService;
    @Inject RouterService routerService;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates the toolbar layout; rootView is final so the click listener can pass
        // it to setWalletBalance.
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        View walletSection = rootView.findViewById(R.id.home_section_wallet);
        walletSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent's REFRESH strategy is passed on each tap, and the tap is tracked
                // after the balance update is requested.
                setWalletBalance(rootView, AbstractService.Strategy.REFRESH);
                trackingService.event("Nav", "WalletButton", "Click");
            }
        });
        return rootView;
    }
}
