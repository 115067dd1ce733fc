/*
 * Shows the utilities receipt layout and records a view event when the view is created. Its next
 * button records a click, stores a hid value in preferences and starts the utilities flow.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;

public class UtilitiesReceiptFragment extends AbstractRecargaFragment {

    @Override
    protected String getViewName() {
        return null;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = super.wrapLayout(inflater, R.layout.activity_utilities_receipt, container);

        UIUtils.setupUI(getActivity(), view);

        trackingService.event(
                "Nav",
                "UtilitiesReceipt",
                "View"
        );

        view.findViewById(R.id.utilities_receipt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored unless the fragment is attached and its activity exists and
                // is not finishing, so navigation never runs against a finished activity.
                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    trackingService.event("Nav", "UtilitiesReceipt", "Click");
                    preferencesService.setHid("164xreceipt_utitilites");
                    routerService.startUtilitiesFlow(getActivity());
                }
            }
        });

        return view;
    }
}
