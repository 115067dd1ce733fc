/*
 * Shows the wallet menu as a list of tappable rows in a RecyclerView. onCreateView sets up the
 * list and asks ContextService for offline-payment texts. When that promise resolves,
 * setAdapterItems builds the rows, using the server's deposit subtitle if it is non-empty. The
 * rows are an optional add-money entry, optional request and send credit entries behind the
 * RequestCredit1 A/B test, and an earn-credit entry that is always present. Each row logs a
 * tracking event and opens its screen through RouterService.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.obvatia.android.widgets.SimpleItemAdapter;
import com.obvatia.android.widgets.SimpleItemAdapter.SimpleItem;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.OfflinePaymentOptions;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;

public class MyWalletFragment extends AbstractRecargaFragment {

    @Inject UserService userService;
    @Inject PreferencesService preferencesService;
    @Inject RouterService routerService;
    @Inject ContextService contextService;
    /**
     * Filled once by setAdapterItems and never cleared here; its emptiness is the signal that the
     * list has not yet been built.
     */
    private final List<SimpleItem> items = new ArrayList<SimpleItem>();
    private RecyclerView recyclerView;
    /**
     * Stays null unless the offline texts carry a non-empty deposit subtitle; it then replaces the
     * default subtitle string.
     */
    private String addMoneySubtitle;

    @Override
    protected String getViewName() {
        return "My Wallet";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.mywallet_title);
    }

    @Override
    protected boolean showToolbarElevation() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.my_wallet_fragment, container);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, true));
        // Rows are built only when this promise completes successfully; until then, or if it
        // fails, the list has no adapter.
        contextService.getOfflinePaymentTexts().done(new DoneCallback<OfflinePaymentOptions.OfflinePaymentTexts>() {
            @Override
            public void onDone(OfflinePaymentOptions.OfflinePaymentTexts texts) {
                if (texts != null && !TextUtils.isEmpty(texts.getWalletDepositSubtitle())) {
                    addMoneySubtitle = texts.getWalletDepositSubtitle();
                    setAdapterItems();
                }
                // This runs even after the call inside the if; the isEmpty guard in
                // setAdapterItems makes any repeat call do nothing.
                setAdapterItems();
            }
        });
        return view;
    }

    private void setAdapterItems() {
        // Rows are built on the first call only. For example, with add-money allowed and the A/B
        // test on, the list holds 4 rows; with both off, it holds just the earn-credit row.
        if (items.isEmpty()) {
            if (preferencesService.canAddMoneyToWallet())
                items.add(new SimpleItem(R.drawable.ic_add_circle_outline_black_36dp,
                        getString(R.string.mywallet_start_offline_payment_title),
                        (addMoneySubtitle != null) ? addMoneySubtitle : getString(R.string.mywallet_start_offline_payment_subtitle),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startProgress();
                                trackingService.event("Nav", "OfflinePaymentWallet", "Click");
                                routerService.startOfflinePaymentMethodsActivity(getActivity());
                            }
                        }));
            // Request and send credit are added together or not at all, depending on the
            // RequestCredit1 A/B test.
            if (preferencesService.abTest("RequestCredit1")) {
                items.add(new SimpleItem(R.drawable.ic_call_received_black_36dp, getString(R.string.action_request_credit), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackingService.event("Nav", "RequestCreditWallet", "Click");
                        routerService.startRequestCreditActivity(getActivity());
                    }
                }));
                items.add(new SimpleItem(R.drawable.ic_call_made_black_36dp, getString(R.string.action_send_credit), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackingService.event("Nav", "SendCreditWallet", "Click");
                        routerService.startSendCreditActivity(getActivity());
                    }
                }));
            }
            // Earn credit is added in every case, so the list always has at least one row.
            items.add(new SimpleItem(R.drawable.ic_attach_money_black_36dp,
                    getString(R.string.mywallet_earn_credit),
                    getString(R.string.mywallet_earn_credit_subtitle),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startProgress();
                            trackingService.event("Nav", "EarnCreditWallet", "Click");
                            routerService.startWinCreditActivity(getActivity());
                        }
                    }));
            // The adapter is attached only after all rows are in the list.
            recyclerView.setAdapter(new SimpleItemAdapter(getActivity(), items));
        }
    }
}
