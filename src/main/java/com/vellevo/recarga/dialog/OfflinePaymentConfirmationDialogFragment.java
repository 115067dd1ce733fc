/*
 * Shows a form with one text field per confirmation instruction of an offline payment, which is
 * read from JSON in the fragment arguments. The positive button checks that every required field
 * is filled and reports success or error to the listener through trackNav. On success, it passes
 * the entered texts, in instruction order, to confirmPayment. A listener must be set before the
 * button is pressed.
 */
package com.vellevo.recarga.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.ConfirmationInstruction;
import com.vellevo.recarga.entities.OfflinePayment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class OfflinePaymentConfirmationDialogFragment extends CustomDialogFragment {
    private static final String OFFLINE_PAYMENT = "offlinePayment";

    private OfflinePayment offlinePayment;

    public interface OfflinePaymentConfirmationListener {
        public void confirmPayment(List<String> info);
        public void trackNav(String label, OfflinePayment payment);
    }

    private OfflinePaymentConfirmationListener listener;
    private List<TextInputLayout> confirmationFields = new ArrayList<>();

    /**
     * The payment travels as a JSON string in the arguments, so the fragment can be rebuilt with
     * its no-argument constructor.
     */
    public static OfflinePaymentConfirmationDialogFragment newInstance(String offlinePaymentJson) {

        Bundle args = new Bundle();
        args.putString(OFFLINE_PAYMENT, offlinePaymentJson);

        OfflinePaymentConfirmationDialogFragment fragment = new OfflinePaymentConfirmationDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public OfflinePaymentConfirmationDialogFragment() {
        super(R.layout.dialog_offline_payment_inform);
    }

    public OfflinePaymentConfirmationListener getListener() {
        return listener;
    }

    public void setListener(OfflinePaymentConfirmationListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Parsed on every dialog creation through the injected preferences service, which is set
        // in onCreate before this runs.
        offlinePayment = preferencesService.fromJson(getArguments().getString(OFFLINE_PAYMENT), OfflinePayment.class);

        // Set before super.onCreateDialog because the base class reads the positive listener while
        // building the buttons. This listener does not dismiss the dialog.
        setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate(confirmationFields)) {
                    listener.trackNav("ValidationSuccess", offlinePayment);
                    List<String> result = new ArrayList<>();
                    for (TextInputLayout field : confirmationFields) {
                        result.add(field.getEditText().getText().toString());
                    }
                    listener.confirmPayment(result);
                } else {
                    listener.trackNav("ValidationError", offlinePayment);
                }
            }
        });

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup dialogConfirmFieldsContainer = (ViewGroup) dialog.findViewById(R.id.confirmation_form_fields);
        for (ConfirmationInstruction confirmationInstruction : offlinePayment.getConfirmationInstructions()) {
            View dialogEntry = inflater.inflate(R.layout.offline_payment_confirmation_form_field, dialogConfirmFieldsContainer, false);
            dialogConfirmFieldsContainer.addView(dialogEntry);
            TextInputLayout confirmInfo = (TextInputLayout) dialogEntry.findViewById(R.id.confirmation_instruction);
            confirmInfo.setHint(confirmationInstruction.getName());
            // The tag holds the instruction's required flag, which validate reads back as a
            // Boolean.
            confirmInfo.setTag(confirmationInstruction.getRequired());
            confirmationFields.add(confirmInfo);
        }

        // Replaces the transparent background set by the base class with white.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        return dialog;
    }

    private boolean validate(List<TextInputLayout> fields) {
        boolean fieldsFilled = true;
        //For each field, if it is required, validate not empty:
        for (TextInputLayout field : fields) {
            // The loop stops at the first required field that fails. For example, with two empty
            // required fields only the first reaches validateNotEmpty. Optional fields always
            // pass.
            if ((Boolean) field.getTag()
                    && !validateNotEmpty(field)) {
                fieldsFilled = false;
                break;
            }
        }
        return fieldsFilled;
    }

    private boolean validateNotEmpty(TextInputLayout field) {
        // Delegates the empty check to UIUtils together with the credit_card_fill_document_message
        // string.
        return UIUtils.validateNotEmpty(field, getString(R.string.credit_card_fill_document_message));
    }
}
