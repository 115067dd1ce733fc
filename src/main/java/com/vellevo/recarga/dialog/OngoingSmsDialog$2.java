package com.vellevo.recarga.dialog;

import android.content.DialogInterface;

/** Handles the dismiss of the dialog */
class OngoingSmsDialog$2 implements DialogInterface.OnCancelListener {
    final OngoingSmsDialog dialog;

    OngoingSmsDialog$2(OngoingSmsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * A cancel ends the owner just as a button click does, without a separate dismiss.
     */
    public void onCancel(DialogInterface dialog) {
        this.dialog.finish();
    }
}
