/*
 * Finishes the held RateBalanceDialog when the Android dialog is cancelled, for example by a back
 * press.
 */
package com.vellevo.recarga.dialog;

import android.content.DialogInterface;

/** Handles the dismiss of the dialog */
class RateBalanceCancelListener implements DialogInterface.OnCancelListener {
    final RateBalanceDialog dialog;

    RateBalanceCancelListener(RateBalanceDialog dialog) {
        this.dialog = dialog;
    }

    public void onCancel(DialogInterface dialog) {
        this.dialog.finish();
    }
}
