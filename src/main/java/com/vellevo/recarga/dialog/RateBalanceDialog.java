package com.vellevo.recarga.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;

import javax.inject.Inject;

import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;

/**
 * Dialog-themed activity that the ongoing notification schedules 30 s after a balance check. It
 * asks whether the balance arrived and tracks the answer with the check's scheme (tel or sms) and
 * the SIM operator.
 */
public class RateBalanceDialog extends Activity {

    @Inject
    TrackingService trackingService;

    @Inject
    PreferencesService preferencesService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((RecargaApplication) getApplication()).inject(this);

        Uri data = getIntent().getData();
        String type = data != null ? data.getScheme() : null;
        String operator = preferencesService.getSimOperatorsNames();

        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_balance_dialog_title)
                .setMessage(R.string.rate_balance_dialog_message)
                .setPositiveButton(R.string.rate_balance_dialog_yes, new RateBalanceYesListener(this, type, operator))
                .setNegativeButton(R.string.rate_balance_dialog_no, new RateBalanceNoListener(this, type, operator))
                .setOnCancelListener(new RateBalanceCancelListener(this))
                .show();
    }
}
