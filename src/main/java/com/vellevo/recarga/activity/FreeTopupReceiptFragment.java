/*
 * Shows the receipt held by FreeTopupReceiptActivity. onAttach pulls the receipt from the host,
 * and onCreateView renders its HTML message, adds any call-to-action views and records tracking
 * events. Without a receipt or a non-empty message it reports a generic error and goes home. The
 * action bar title falls back to a fixed string when the receipt has no title.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.FreeTopupReceipt;
import com.vellevo.recarga.util.Utils;

public class FreeTopupReceiptFragment extends AbstractRecargaFragment {

    private FreeTopupReceipt freeTopupReceipt;

    @Override
    public CharSequence getActionBarTitle(Context c) {
        // Handles a null receipt so the title can be asked for before onAttach has run.
        return (freeTopupReceipt != null && !TextUtils.isEmpty(freeTopupReceipt.getTitle())) ? freeTopupReceipt.getTitle() :
            c.getString(R.string.receipt_new_actionbar_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    protected String getViewName() {
        return "WinFreeTopupReceipt";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.wrapLayout(inflater, R.layout.activity_win_topup_receipt, container);
        UIUtils.setupUI(getActivity(), rootView);

        TextView messageText = (TextView) rootView.findViewById(R.id.win_topup_receipt_message);
        ViewGroup callToActionsContainer = (ViewGroup) rootView.findViewById(R.id.calltoactions_container);

        // The message is required to show the screen; call-to-actions are optional and are added
        // only when the list is non-null and non-empty.
        if (freeTopupReceipt != null && !TextUtils.isEmpty(freeTopupReceipt.getMessage())) {
            messageText.setText(Html.fromHtml(freeTopupReceipt.getMessage()));

            if (freeTopupReceipt.getCallToActions() != null && !freeTopupReceipt.getCallToActions().isEmpty()) {
                Utils.addCallToActions(callToActionsContainer, freeTopupReceipt.getCallToActions(), routerService, getActivity());
            }

            trackingService.event("Nav", "WinFreeTopupReceipt", "Show");
            // A second event in the same category uses the credit won as its label.
            trackingService.event("Nav", "WinFreeTopupReceipt", freeTopupReceipt.getCreditWon());
        } else {
            // Reports the error and goes home but still returns the inflated view to the caller.
            errorService.onError(R.string.error_msg);
            home();
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the host is a FreeTopupReceiptActivity, otherwise the cast throws
        // ClassCastException; the call may decode the receipt from the intent on first use.
        FreeTopupReceiptActivity freeTopupReceiptActivity = (FreeTopupReceiptActivity) getActivity();
        freeTopupReceipt = freeTopupReceiptActivity.getFreeTopupReceipt();
    }
}
