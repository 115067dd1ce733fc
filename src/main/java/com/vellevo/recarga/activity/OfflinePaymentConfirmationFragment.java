/*
 * Shows the confirmation screen for an offline payment. onCreateView parses the OfflinePayment
 * passed as JSON in the hosting activity's intent. If it parses, a button is shown that logs a
 * review event and opens the instructions screen for that payment; otherwise a generic error is
 * reported and the user is sent home.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;

public class OfflinePaymentConfirmationFragment extends AbstractRecargaFragment {

    @Inject
    protected PreferencesService preferencesService;
    @Inject
    protected NotificationService notificationService;

    private OfflinePayment offlinePayment;

    @Override
    protected String getViewName() {
        return "OfflinePaymentConfirmation";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.offline_payment_confirmation_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_offline_payment_confirmation, container);
        UIUtils.setupUI(getActivity(), view);

        Intent intent = getActivity().getIntent();
        // The extra is keyed by the fully qualified OfflinePayment class name, and a null result
        // is the only failure case checked.
        offlinePayment = preferencesService.fromJson(intent.getStringExtra(OfflinePayment.class.getName()), OfflinePayment.class);
        if (offlinePayment != null) {
            // The event label joins the payment method, so method DEPOSIT gives "View-DEPOSIT".
            trackingService.event("Nav", "OfflinePaymentConfirmation", "View-" + offlinePayment.getPaymentMethod());

            Button offlinePaymentButton = (Button) view.findViewById(R.id.offline_payment_info_btn);
            offlinePaymentButton.setVisibility(View.VISIBLE);
            offlinePaymentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the offlinePayment field at click time; it was set above, before this
                    // listener was attached.
                    trackingService.event("Nav", "OfflinePaymentConfirmation", "Review-" + offlinePayment.getPaymentMethod());
                    routerService.startOfflineInstructionsActivity(getActivity(), offlinePayment, true, false, true);
                }
            });

        } else {
            errorService.onError(R.string.error_msg);
            // The inflated view is still returned after routing home.
            routerService.startHomeActivity(getActivity());
        }

        return view;
    }


}
