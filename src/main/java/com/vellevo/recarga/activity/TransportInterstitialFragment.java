/*
 * Intro screen for transport cards. Its continue button records that the intro was shown, opens
 * the recharge activity and finishes this one.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.vellevo.recarga.R;

public class TransportInterstitialFragment extends AbstractRecargaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = super.wrapLayout(inflater, R.layout.fragment_transport_interstitial, container);

        Button continueButton = (Button) view.findViewById(R.id.transport_continue_button);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored before navigating, so the intro is recorded even if the next
                // screen fails.
                preferencesService.setTransportInterstitialShown();
                routerService.startTransportRechargeActivity(getActivity());
                // Finishing takes this screen off the back stack, so Back from the recharge screen
                // does not come here again.
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    protected String getViewName() {
        return "TransportInterstitial";
    }

    @Override
    public CharSequence getActionBarTitle(final Context context) {
        return context.getString(R.string.transport_card);
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }

}
