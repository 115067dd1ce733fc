/*
 * Explains the payment methods in a dialog that shows the highest available installment count and
 * the boleto discount as a percentage. newInstance stores both numbers in the fragment's
 * arguments, and onCreateDialog reads them back through the two getters to fill the text views. A
 * close button in the layout dismisses the dialog.
 */
package com.ixdelio.android.lib;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixdelio.android.lib.entities.ShoppingContext;

import java.text.NumberFormat;
import java.util.Collections;

public class PaymentMethodsHelpDialog extends DialogFragment {
	/**
	 * Keys for the arguments bundle, shared by newInstance and the getters.
	 */
	private static String INSTALLMENTS = "installments";
	private static String BOLETO_DISCOUNT = "boleto_discount";

	public static PaymentMethodsHelpDialog newInstance(ShoppingContext shoppingContext) {
		PaymentMethodsHelpDialog f = new PaymentMethodsHelpDialog();
		// Supply the highest installment count and the boleto discount as arguments.
		Bundle args = new Bundle();
		// Collections.max throws NoSuchElementException if the installments list is empty.
		args.putInt(INSTALLMENTS, Collections.max(shoppingContext.getInstallments()));
		args.putDouble(BOLETO_DISCOUNT, shoppingContext.getBoletoDiscount());
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View inflate = inflater.inflate(R.layout.fragment_payment_methods_help_dialog, null);
		builder.setView(inflate);

		inflate.findViewById(R.id.close_dialog_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		TextView cc = (TextView) inflate.findViewById(R.id.payment_dialog_cc);
		TextView boleto = (TextView) inflate.findViewById(R.id.payment_dialog_boleto);

		cc.setText(getString(R.string.payment_dialog_cc_body, getInstallments()));

		// The percent format multiplies by 100, so a discount of 0.05 is shown as 5% in the
		// locale's style.
		NumberFormat percentInstance = NumberFormat.getPercentInstance();

		boleto.setText(getString(R.string.payment_dialog_boleto_body, percentInstance.format(getBoletoDiscount())));
		return builder.create();
	}

	public int getInstallments() {
		// Falls back to 1 when the key is missing, but the arguments bundle itself exists only
		// when the dialog was built through newInstance.
		return getArguments().getInt(INSTALLMENTS, 1);
	}

	public double getBoletoDiscount() {
		return getArguments().getDouble(BOLETO_DISCOUNT, 0);
	}
}
