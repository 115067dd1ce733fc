/*
 * Singleton subclass of the library UiLifecycleHelper that changes only how progress dialogs are
 * made. The MODAL_CUSTOM type gets DialogHelper's custom dialog; every other type gets a standard
 * untitled, indeterminate, non-cancelable ProgressDialog.
 */
package com.vellevo.recarga;

import android.app.Dialog;
import android.app.ProgressDialog;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.vellevo.recarga.util.DialogHelper;

@Singleton
public class UiLifecycleHelper extends com.obvatia.android.activities.UiLifecycleHelper {

    @Inject
    protected UiLifecycleHelper() {}

    protected Dialog showProgressDialog(String message, ProgressDialogType type) {
        if (ProgressDialogType.MODAL_CUSTOM.equals(type))
            return new DialogHelper(activity).showCustomProgressDialog(message);
        else
            return ProgressDialog.show(activity, null, message, true, false);
    }
}
