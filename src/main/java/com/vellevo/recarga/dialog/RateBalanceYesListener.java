/*
 * Logs a Yes answer with type and operator, dismisses the clicked dialog, then finishes the held
 * RateBalanceDialog.
 */
package com.vellevo.recarga.dialog;

import android.content.DialogInterface;

/** Handles a click on the dialog */
class RateBalanceYesListener implements DialogInterface.OnClickListener {
    final RateBalanceDialog dialog;
    final String type;
    final String operator;

    RateBalanceYesListener(RateBalanceDialog dialog, String type, String operator) {
        this.dialog = dialog;
        this.type = type;
        this.operator = operator;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The label joins the parts with slashes; for example, sms and x give Yes/sms/x, and a
        // null value appears as null.
        this.dialog.trackingService.event("Nav", "RateBalance", "Yes/" + this.type + "/" + this.operator);
        dialog.dismiss();
        this.dialog.finish();
    }
}
