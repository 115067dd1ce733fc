/*
 * Dialog fragment that asks for a recharge amount, shows the allowed range, and checks the typed
 * text on every change against the inclusive bounds given to the constructor. onCreateDialog looks
 * up the views and attaches a text watcher that calls validate. onResume focuses the field, opens
 * the keyboard and sets a dismiss listener that closes the keyboard again. Callers read the result
 * through validate and getAmount, which use the same amount field as the watcher.
 */
package com.vellevo.recarga.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.util.Utils;

@SuppressLint("ValidFragment")
public class RechargeAmountDialog extends CustomDialogFragment {

    private final int min;
    private final int max;
    private TextInputLayout inputLayout;
    private EditText amount;

    public RechargeAmountDialog(int min, int max) {
        super(R.layout.dialog_recharge_amount);
        this.min = min;
        this.max = max;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // inputLayout and amount are only assigned here, so validate and setError work only after
        // onCreateDialog has run.
        inputLayout = (TextInputLayout) dialog.findViewById(R.id.input_layout);
        amount = (EditText) dialog.findViewById(R.id.recharge_amount);
        TextView textView = (TextView) dialog.findViewById(R.id.min_max_amounts);
        // The format fills the resource's placeholders with min first and max second.
        textView.setText(String.format(getString(R.string.transport_product_recharge_min_max), min, max));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validate();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        amount.requestFocus();
        Utils.showKeyboard(getActivity(), amount);
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            // The listener calls the fragment's own onDismiss through super, so the base class
            // handling still runs before the keyboard is hidden.
            getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    RechargeAmountDialog.super.onDismiss(dialogInterface);
                    Utils.hideKeyboardFromCurrentFocus(getActivity());
                }
            });
        }
    }

    /**
     * Clears any earlier error first, so a valid value removes the message. For example, with min
     * 5 and max 50, "50" passes, "51" fails the range check, and "" or "5.5" make parseInt throw
     * and land in the catch.
     */
    public boolean validate() {
        inputLayout.setError(null);
        if (amount == null || amount.getText() == null) {
            setError();
            return false;
        }
        try {
            int value = Integer.parseInt(amount.getText().toString());
            if (!(min <= value && value <= max)) {
                setError();
                return false;
            }
        } catch (Exception ex) {
            setError();
            return false;
        }
        return true;
    }

    /**
     * Parses the text as a float, so "20" gives 20.0; text that does not parse, or a missing
     * field, gives -1.
     */
    public float getAmount() {
        if (amount != null && amount.getText() != null) {
            try {
                return Float.valueOf(amount.getText().toString());
            } catch (Exception ignore) {
                return -1;
            }
        }
        return -1;
    }

    public void setError() {
        inputLayout.setError(getString(R.string.transport_invalid_amount));
    }
}
