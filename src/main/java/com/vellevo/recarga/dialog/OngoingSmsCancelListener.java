/*
 * Finishes the held OngoingSmsDialog when the Android dialog is cancelled, for example by a back
 * press.
 */
package com.vellevo.recarga.dialog;

import android.content.DialogInterface;

/** Handles the dismiss of the dialog */
class OngoingSmsCancelListener implements DialogInterface.OnCancelListener {
    final OngoingSmsDialog dialog;

    OngoingSmsCancelListener(OngoingSmsDialog dialog) {
        this.dialog = dialog;
    }

    public void onCancel(DialogInterface dialog) {
        this.dialog.finish();
    }
}
