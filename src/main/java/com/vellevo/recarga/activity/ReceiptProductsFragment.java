/*
 * Shows four rows after a receipt, each opening another flow through the router. The utilities row
 * shows only when the "Utilities1" A/B test is on, and the wallet row only when adding money to
 * the wallet is allowed. One shared click listener records "receipt_products" as the source, logs
 * a tracking event and an events-service entry, then picks the target screen by view id.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.services.events.RecargaEventsService;

public class ReceiptProductsFragment extends AbstractRecargaFragment {
    private View raf, utilities, topup, wallet;

    @Inject
    RecargaEventsService eventsService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.fragment_receipt_list, container);

        UIUtils.setupUI(getActivity(), view);

        trackingService.event("Nav", "ReceiptProducts", "View");

        raf = view.findViewById(R.id.receipt_row_raf);
        utilities = view.findViewById(R.id.receipt_row_utilities);
        topup = view.findViewById(R.id.receipt_row_top_up);
        wallet = view.findViewById(R.id.receipt_row_wallet);

        // Hidden rows still get the listener below, but a view that is gone receives no clicks.
        if (!preferencesService.abTest("Utilities1")) {
            utilities.setVisibility(View.GONE);
        }

        if (!preferencesService.canAddMoneyToWallet()) {
            wallet.setVisibility(View.GONE);
        }

        addListeners();

        return view;
    }

    private void addListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is set before the switch, so it is recorded for any click, including one
                // whose id matches no case.
                preferencesService.setHid("receipt_products");

                switch (view.getId()) {
                    case R.id.receipt_row_utilities:
                        trackingService.event("Nav", "ReceiptUtilitiestButton", "Click");
                        eventsService.track("Receipt - Click Utilities");

                        routerService.startUtilitiesFlow(getActivity());
                        break;

                    case R.id.receipt_row_wallet:
                        trackingService.event("Nav", "ReceiptWalletButton", "Click");
                        eventsService.track("Receipt - Click Wallet");

                        // The setting is checked again at click time; if it has changed since the
                        // view was built, the events are still logged but the wallet flow does not
                        // start.
                        if (preferencesService.canAddMoneyToWallet()) {
                            routerService.startOfflinePaymentMethodsActivity(getActivity());
                        }
                        break;

                    case R.id.receipt_row_raf:
                        trackingService.event("Nav", "ReceiptRAFButton", "Click");
                        eventsService.track("Receipt - Click RAF");

                        routerService.startWinCreditActivity(getActivity());
                        break;

                    case R.id.receipt_row_top_up:
                        trackingService.event("Nav", "ReceiptTopupButton", "Click");
                        eventsService.track("Receipt - Click Topup");

                        routerService.startRechargeStartActivity(getActivity());
                        break;
                }
            }
        };

        // All four rows share this one listener, so adding a row needs both a new case in the
        // switch and a setOnClickListener call here.
        raf.setOnClickListener(listener);
        utilities.setOnClickListener(listener);
        topup.setOnClickListener(listener);
        wallet.setOnClickListener(listener);
    }

    @Override
    protected String getViewName() {
        return null;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }
}
