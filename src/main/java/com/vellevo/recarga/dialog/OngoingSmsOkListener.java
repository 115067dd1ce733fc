/*
 * Dismisses the clicked dialog, then finishes the held OngoingSmsDialog.
 */
package com.vellevo.recarga.dialog;

import android.content.DialogInterface;

/** Handles a click on the dialog */
class OngoingSmsOkListener implements DialogInterface.OnClickListener {
    final OngoingSmsDialog dialog;

    OngoingSmsOkListener(OngoingSmsDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Here dialog is the clicked parameter, which shadows the field; this.dialog is the held
        // one.
        dialog.dismiss();
        this.dialog.finish();
    }
}
