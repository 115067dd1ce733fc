package com.vellevo.recarga.dialog;

import android.content.DialogInterface;

/** Handles the dismiss of the dialog */
class RateBalanceDialog$3 implements DialogInterface.OnCancelListener {
    final RateBalanceDialog dialog;

    RateBalanceDialog$3(RateBalanceDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * A cancel sends no tracking event, unlike the Yes and No buttons; it only finishes the owner.
     */
    public void onCancel(DialogInterface dialog) {
        this.dialog.finish();
    }
}
