package com.vellevo.recarga.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.vellevo.recarga.R;

/**
 * Dialog-themed activity that the ongoing notification schedules about a second after its balance
 * button picked the SMS route. It tells the user the balance comes back by SMS; OK or cancel
 * closes it.
 */
public class OngoingSmsDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this)
                .setTitle(R.string.ongoing_sms_dialog_title)
                .setMessage(R.string.ongoing_sms_dialog_message)
                .setPositiveButton(android.R.string.ok, new OngoingSmsOkListener(this))
                .setOnCancelListener(new OngoingSmsCancelListener(this))
                .show();
    }
}
