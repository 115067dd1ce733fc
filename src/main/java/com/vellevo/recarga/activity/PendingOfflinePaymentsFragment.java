/*
 * Shows the user's pending offline payments in a vertical list and offers a button to start a new
 * deposit. onCreateView builds the views and an OfflinePaymentsAdapter wrapped in a
 * SimpleSectionedAdapter. onResume calls loadData, which fetches the pending payments from
 * userService and switches between the empty view and the list view. A failed fetch is passed to
 * errorService and closes the host activity. routerService, userService, trackingService and
 * errorService are not declared here; they are inherited.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.widget.CustomLinearLayoutManager;
import com.vellevo.recarga.widget.OfflinePaymentsAdapter;
import com.vellevo.recarga.widget.SimpleSectionedAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class PendingOfflinePaymentsFragment extends AbstractRecargaFragment {
    private View emptyList;
    private View notEmptyList;
    private FloatingActionButton depositButton;
    private RecyclerView recyclerView;
    /**
     * Holds the payment rows; loadData replaces its items, while the RecyclerView itself is given
     * the sectioned wrapper around this adapter.
     */
    private OfflinePaymentsAdapter adapter;

    /**
     * Destination name for the navigation event sent on each onCreateView.
     */
    private String trackingName = "OfflinePendingPayments";

    @Inject
    protected NotificationService notificationService;
    @Inject
    protected ContextService contextService;
    @Inject
    protected PreferencesService preferencesService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_pending_offline_payments, parent);

        UIUtils.setupUI(getActivity(), view);

        this.emptyList = view.findViewById(R.id.empty_list);
        this.notEmptyList = view.findViewById(R.id.not_empty_list);
        this.depositButton = (FloatingActionButton) view.findViewById(R.id.deposit_button);
        // The deposit button opens the offline payment method choice through routerService, with
        // the host activity as context.
        View.OnClickListener addPaymentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PendingOfflinePaymentsFragment.this.routerService.startOfflinePaymentMethodsActivity(getActivity());
            }
        };

        this.depositButton.setOnClickListener(addPaymentListener);


        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(recyclerView.getContext(),
                LinearLayoutManager.VERTICAL, false));

        this.adapter = new OfflinePaymentsAdapter(getActivity(),
                this.routerService);

        // The section list starts empty, so the wrapper is given no section entries here.
        ArrayList<SimpleSectionedAdapter.Section> sections = new ArrayList<>();
        final SimpleSectionedAdapter simpleSectionedAdapter =
                new SimpleSectionedAdapter(getActivity(), this.adapter);
        simpleSectionedAdapter.setSections(sections);
        recyclerView.setAdapter(simpleSectionedAdapter);
        recyclerView.setNestedScrollingEnabled(true);

        // Sends event("Nav", "OfflinePendingPayments", "View") through trackingService.
        trackNavEvent(this.trackingName, "View");

        return view;
    }

    protected void trackNavEvent(String destination, String source) {
        this.trackingService.event("Nav", destination, source);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list when the user comes back from another
        // screen, such as the deposit flow started by the button.
        loadData();
    }

    private void loadData() {
        this.userService.getPendingOfflinePayments().then(new DoneCallback<List<OfflinePayment>>() {
            @Override
            public void onDone(List<OfflinePayment> offlinePayments) {

                // Only a non-empty result updates the adapter; on an empty result the adapter
                // keeps its previous items, which stay hidden because notEmptyList is set to GONE.
                if (offlinePayments.size() > 0) {
                    PendingOfflinePaymentsFragment.this.emptyList.setVisibility(View.GONE);
                    PendingOfflinePaymentsFragment.this.notEmptyList.setVisibility(View.VISIBLE);
                    PendingOfflinePaymentsFragment.this.adapter.resetItems(offlinePayments);
                    // resetItems is followed by notifyDataSetChanged so the RecyclerView rebinds
                    // its rows with the new list.
                    PendingOfflinePaymentsFragment.this.adapter.notifyDataSetChanged();
                } else {
                    PendingOfflinePaymentsFragment.this.emptyList.setVisibility(View.VISIBLE);
                    PendingOfflinePaymentsFragment.this.notEmptyList.setVisibility(View.GONE);
                }
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                PendingOfflinePaymentsFragment.this.errorService.onError(throwable);
                // After reporting, the host activity is closed rather than left showing a stale or
                // empty list.
                finish();
            }
        });

    }

    private void finish() {
        // The callback can arrive after the fragment is detached, when getActivity returns null;
        // in that case finishing is skipped.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    protected String getViewName() {
        return "OfflinePendingPayments";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.pending_offline_payments_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0; // Remove o menu do action bar
    }

    /**
     * The listener passed to the confirmation dialog cancels every pending offline payment. On
     * success it clears the ongoing offline payment notification, records a CancelSuccess-All
     * event, stops progress and reloads the list. A failed cancel is handed to errorService.
     */
    private void cancelAll() {
        new DialogHelper(getActivity()).showConfirmAlertBuilder(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Progress starts before the request and is stopped in the success callback, and
                // loadData then refetches so the list reflects the cancellation.
                PendingOfflinePaymentsFragment.this.startProgress();

                PendingOfflinePaymentsFragment.this.userService.cancelPendingOfflinePayments()
                        .then(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void result) {

                                PendingOfflinePaymentsFragment.this.notificationService.cancelOfflinePaymentOnGoing();

                                PendingOfflinePaymentsFragment.this.trackingService.event("Nav",
                                        "OfflinePaymentInstructions", "CancelSuccess-All");
                                PendingOfflinePaymentsFragment.this.stopProgress();
                                PendingOfflinePaymentsFragment.this.loadData();
                            }
                        }, PendingOfflinePaymentsFragment.this.errorService);
            }
        }, null, getText(R.string.pending_offline_payments_alert_cancel_all_message));
    }
}
