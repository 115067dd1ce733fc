/*
 * Dialog that explains the cashback using a maximum amount passed in as an argument and the user's
 * current cashback balance, which it loads asynchronously after the dialog is built. Create it
 * through newInstance so the amount is stored in the fragment arguments. onCreate injects the
 * services and reads the amount back. onCreateDialog then builds an alert with an OK button and a
 * button that opens recharging.
 */
package com.ixdelio.android.lib;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import javax.inject.Inject;

import com.ixdelio.android.lib.services.RouterService;
import com.ixdelio.android.lib.services.UsersService;
import com.obvatia.android.entities.BalanceSummary;
import com.obvatia.android.util.Injector;

import org.jdeferred.DoneCallback;

public class CashbackHelpDialog extends DialogFragment {

    /**
     * Argument key shared by newInstance, which writes the amount, and onCreate, which reads it
     * back.
     */
    private static final String MAX_CASHBACK = "sale_price";

    private String amount;

    @Inject
    RouterService routerService;

    @Inject
    UsersService usersService;

    public static CashbackHelpDialog newInstance(String maxCashback) {
        // Stored in the arguments bundle, which the framework restores when it recreates the
        // fragment, so the amount survives recreation.
        Bundle args = new Bundle();
        args.putString(MAX_CASHBACK, maxCashback);

        CashbackHelpDialog dialog = new CashbackHelpDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hosting activity's application must implement Injector. Injection and reading the
        // amount both happen before super.onCreate.
        Injector injector = (Injector) getActivity().getApplication();
        injector.inject(this, ApplicationModule.class);
        if (getArguments() != null) {
            amount = getArguments().getString(MAX_CASHBACK);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.fragment_cashback_help_dialog, null);
        final TextView summary = (TextView) contentView.findViewById(android.R.id.summary);
        final TextView content = (TextView) contentView.findViewById(android.R.id.content);

        builder.setView(contentView);

        // The balance arrives after the dialog is created. Until then the summary view stays
        // visible and the content view keeps its layout text.
        usersService.getBalance().then(new DoneCallback<BalanceSummary>() {

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onDone(BalanceSummary result) {
                // The callback can fire after the host is gone, so views are touched only while an
                // activity is attached and not finishing. Example: with amount "10", the body
                // string gets "10" and then the formatted balance as its two arguments. With an
                // empty amount the body is left unchanged, but the summary is still hidden.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (!TextUtils.isEmpty(amount)) {
                        content.setText(String.format(getString(R.string.cashback_dialog_body), amount, result
                                .getCashbackBalance().getFormattedAmount()));
                    }
                    summary.setVisibility(View.GONE);
                }
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.home_recharge_button_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens recharging from the hosting activity, passing the flag through to the
                // router unchanged. The alert closes itself after the click.
                routerService.startRechargeStartActivity(getActivity(), true);
            }
        });

        return builder.create();
    }

}
