/*
 * Lets the user type a utility bill barcode across eight fields and submits it. The fields
 * alternate between 11-character and 1-character blocks. Each field's watcher moves focus on when
 * its block fills and pushes overflow into the next field, so typed or pasted text flows forward.
 * Continue joins the fields, shows an error dialog when the result is empty, and otherwise posts
 * the code as MANUAL. On success it removes the stored last cart and opens the confirmation screen
 * with the returned UtilityInfo. Clear empties every field, and help shows a dialog with an
 * example invoice image.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.UtilityInfo;
import com.vellevo.recarga.util.DialogHelper;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class UtilityFragment extends AbstractRecargaFragment {
    /**
     * View references are assigned in onCreateView and used by the listeners set up there.
     */
    private View helpView;
    private View continueButton;
    private View clearButton;
    /**
     * The eight blocks hold 11, 1, 11, 1, 11, 1, 11 and 1 characters, 48 in total.
     */
    private EditText barCode1;
    private EditText barCode2;
    private EditText barCode3;
    private EditText barCode4;
    private EditText barCode5;
    private EditText barCode6;
    private EditText barCode7;
    private EditText barCode8;

    @Override
    protected String getViewName() {
        return "Utility";
    }

    @Override
    public CharSequence getActionBarTitle(Context ctx) {
        return ctx.getText(R.string.utilities_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_utility, container);
        helpView = view.findViewById(R.id.utility_help);
        continueButton = view.findViewById(R.id.continue_button);
        clearButton = view.findViewById(R.id.clear_button);
        barCode1 = (EditText) view.findViewById(R.id.bar_code_1);
        barCode2 = (EditText) view.findViewById(R.id.bar_code_2);
        barCode3 = (EditText) view.findViewById(R.id.bar_code_3);
        barCode4 = (EditText) view.findViewById(R.id.bar_code_4);
        barCode5 = (EditText) view.findViewById(R.id.bar_code_5);
        barCode6 = (EditText) view.findViewById(R.id.bar_code_6);
        barCode7 = (EditText) view.findViewById(R.id.bar_code_7);
        barCode8 = (EditText) view.findViewById(R.id.bar_code_8);

        // Each call links a field to the next one, forming a chain for focus moves and overflow.
        setMaxLength(barCode1, 11, barCode2);
        setMaxLength(barCode2, 1, barCode3);
        setMaxLength(barCode3, 11, barCode4);
        setMaxLength(barCode4, 1, barCode5);
        setMaxLength(barCode5, 11, barCode6);
        setMaxLength(barCode6, 1, barCode7);
        setMaxLength(barCode7, 11, barCode8);
        // The last field has no successor, so any text beyond its one character is dropped.
        setMaxLength(barCode8, 1, null);
        // The send key on the last field acts as a tap on continue, running the same validation.
        barCode8.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    continueButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(R.string.utility_help_dialog_title, R.drawable.utilities_example_invoice, R.string.utility_help_dialog_body, "UtilityHelpDialog");
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation only rejects a fully empty code, so a partly filled barcode is still
                // posted.
                if(validate()) {
                    save();
                } else {
                    showErrorDialog();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each setText fires its field's watcher, which also clears any error shown on
                // that field.
                barCode1.setText("");
                barCode2.setText("");
                barCode3.setText("");
                barCode4.setText("");
                barCode5.setText("");
                barCode6.setText("");
                barCode7.setText("");
                barCode8.setText("");
            }
        });

        return view;
    }

    private void setMaxLength(final EditText editText, final int maxLength, final EditText nextEditText) {
        if (editText != null) {
            editText.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Any edit removes a previous error marker on this field.
                            editText.setError(null);
                            // Reaching exactly the block length moves focus on; for example,
                            // typing the 11th digit in barCode1 focuses barCode2.
                            if (s.length() == maxLength) {
                                if(nextEditText != null) nextEditText.requestFocus();
                            } else if (s.length() > maxLength) {
                                CharSequence chars = s.subSequence(maxLength, s.length());
                                s.delete(maxLength, s.length());
                                if(nextEditText != null) {
                                    nextEditText.getEditableText().insert(0, chars);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * The image is an Integer so the error dialog can pass null for no image.
     */
    private void showDialog(final int title, final Integer image, final int body, final String tag) {
        final String titleString = getString(title);
        final String bodyString = getString(body);
        final DialogHelper dialogHelper = new DialogHelper(getActivity());
        dialogHelper.showHelpDialogWithImage(titleString, image, bodyString, tag, null, 3);

    }

    private void showErrorDialog() {
        showDialog(R.string.utility_error_dialog_title, null, R.string.utility_error_dialog_body, "UtilityErrorDialog");
    }

    private boolean validate() {
        // Checks the joined text of all eight fields, so one non-empty field is enough to pass.
        return !TextUtils.isEmpty(getBarCode());
    }

    private void save() {
        // The tracking label embeds the enum name, giving "PostBarCode-MANUAL", with Try, Success
        // and Error as the outcomes.
        trackingService.event("Nav", "PostBarCode-" + BarCodeType.MANUAL, "Try");
        startProgress();
        userService.postBarCode(getBarCode(), BarCodeType.MANUAL)
                .then(new DoneCallback<UtilityInfo>() {
                    @Override
                    public void onDone(UtilityInfo result) {
                        stopProgress();
                        // The stored last cart is removed before the confirmation screen opens
                        // with the server's UtilityInfo.
                        preferencesService.removeLastNewShoppingCart();
                        trackingService.event("Nav", "PostBarCode-" + BarCodeType.MANUAL, "Success");
                        routerService.startUtilityConfirmationActivity(getActivity(), result);
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable error) {
                        trackingService.event("Nav", "PostBarCode-" + BarCodeType.MANUAL, "Error");
                        // Failures are logged to tracking, then handed to errorService.
                        errorService.onFail(error);
                    }
                });
    }

    private String getBarCode() {
        // The blocks are joined in field order 1 to 8 with no separators.
        return getBarCodeN(barCode1) + getBarCodeN(barCode2) + getBarCodeN(barCode3) + getBarCodeN(barCode4) + getBarCodeN(barCode5) + getBarCodeN(barCode6) + getBarCodeN(barCode7) + getBarCodeN(barCode8);
    }

    private String getBarCodeN(TextView t1) {
        // A null text counts as empty, so an unset field adds nothing to the code.
        return t1.getText() == null ? "" : t1.getText().toString();
    }

    /**
     * Passed to postBarCode and used in tracking labels; this screen always sends MANUAL.
     */
    public static enum BarCodeType {
        BARCODE, MANUAL
    }
}
