/*
 * Collects and submits the details of a new offline payment. onCreateView reads the
 * NewOfflinePayment from the activity intent, and its payment method picks the layout:
 * BOLETO_BANCARIO shows only instructions and a continue button, DEPOSIT asks for document and
 * phone, and any other method also asks for bank agency and account. The continue button runs
 * validate. Then save copies the field values into the entity, waiting for the formatted phone
 * number when input fields are used, and postNewOfflinePayment sends it and opens the instructions
 * screen. The view fields and newOfflinePayment set in onCreateView are read by all later steps,
 * so it must run first.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.NewOfflinePayment;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.OfflinePaymentOptions;
import com.vellevo.recarga.entities.PaymentMethod;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.util.FormatUtils;
import com.vellevo.recarga.util.PhoneInputController;

import org.jdeferred.DoneCallback;

public class OfflinePaymentFormFragment extends AbstractRecargaFragment {

    /**
     * Passed as minimum and maximum to validateLength for the bank agency field, and repeated in
     * its error message.
     */
    private static final int AGENCY_MIN_LENGTH = 4;
    private static final int AGENCY_MAX_LENGTH = 5;

    /**
     * Bounds for the bank account field, checked only after the account is found not empty.
     */
    private static final int BANK_MIN_LENGTH = 5;
    private static final int BANK_MAX_LENGTH = 11;

    /**
     * Bounds for the owner document, applied only when the payment's country is "BR" and before
     * the CPF check.
     */
    private static final int CPF_MIN_LENGTH = 11;
    private static final int CPF_MAX_LENGTH = 14;

    /**
     * Parsed from the intent in onCreateView and left null when that yields nothing; the isBoleto
     * and isDeposit helpers dereference it, so they are only reached on the non-null path.
     */
    private NewOfflinePayment newOfflinePayment;

    @Inject
    protected PreferencesService preferencesService;
    @Inject
    protected ContextService contextService;

    private TextInputLayout creditCardOwnerDocument;
    private TextInputLayout bankAccount;
    private TextInputLayout bankAgency;
    private TextView bankAgencyInstructions;
    private TextView boletoInstructions2;
    private TextView boletoInstructions3;

    /**
     * Passed to the UIUtils validators alongside the agency and account layouts and hidden again
     * by the text watchers; the document field has no such label.
     */
    private TextView bankAgencyError;
    private TextView bankAccountError;

    private Button continueButton;

    private PhoneInputController phoneInputController;

    public OfflinePaymentFormFragment() {
        // Created in the constructor so it exists before onCreate calls init and onCreateView
        // attaches its views.
        phoneInputController = new PhoneInputController();
    }

    @Override
    protected String getViewName() {
        return "OfflinePaymentForm";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        // Null until onCreateView has parsed the payment; onCreateView only sets the action bar
        // title when this is non-null.
        return newOfflinePayment != null ? PaymentMethod.getTitle(context, newOfflinePayment.getPaymentMethod()) : null;
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so preferencesService and contextService are set
        // before onCreateView reads them.
        RecargaApplication recargaApplication = (RecargaApplication) getActivity().getApplication();
        recargaApplication.inject(this);
        super.onCreate(savedInstanceState);

        // The controller is initialised with the application before its views are attached in
        // onCreateView.
        phoneInputController.init(recargaApplication);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_offline_payment_form, container, false);
        UIUtils.setupUI(getActivity(), view);

        TextView headerView = (TextView) view.findViewById(R.id.offline_form_header_text);
        headerView.setVisibility(View.VISIBLE);
        // Default header; each branch below sets its own text again.
        headerView.setText(getString(R.string.offline_payment_form_header));

        View containerOther = view.findViewById(R.id.offline_form_container_other);
        View containerBoleto = view.findViewById(R.id.offline_form_container_boleto);

        creditCardOwnerDocument = (TextInputLayout) view.findViewById(R.id.credit_card_document);
        bankAccount = (TextInputLayout) view.findViewById(R.id.bank_account);
        bankAgency = (TextInputLayout) view.findViewById(R.id.bank_agency);

        bankAgencyError = (TextView) view.findViewById(R.id.bank_agency_error);
        bankAccountError = (TextView) view.findViewById(R.id.bank_account_error);

        bankAgencyInstructions = (TextView) view.findViewById(R.id.bank_agency_instructions);
        TextView boletoInstructions1 = (TextView) view.findViewById(R.id.offline_form_text_boleto);
        boletoInstructions2 = (TextView) view.findViewById(R.id.offline_form_text_boleto2);
        boletoInstructions3 = (TextView) view.findViewById(R.id.offline_form_text_boleto3);

        View bankAccountRow = view.findViewById(R.id.bank_account_row);
        View bankAgencyRow = view.findViewById(R.id.bank_agency_row);

        continueButton = (Button) view.findViewById(R.id.offline_continue_button);

        // Attached here, before the controller's addListeners and syncUIToCountry are called
        // further down.
        phoneInputController.attachViews(view);

        Intent intent = getActivity().getIntent();
        // The extra key is the NewOfflinePayment class name and the value is JSON, the same
        // convention as the confirmation screen.
        newOfflinePayment = preferencesService.fromJson(intent.getStringExtra(NewOfflinePayment.class.getName()), NewOfflinePayment.class);

        if (newOfflinePayment != null) {
            // handle different UI on boleto basis
            if(isBoletoOfflinePayment()){
                containerBoleto.setVisibility(View.VISIBLE);
                containerOther.setVisibility(View.GONE);
                headerView.setText(getString(R.string.offline_payment_form_header_boleto));

                // The amount is formatted with the payment's currency and inserted into the first
                // boleto instruction line.
                boletoInstructions1.setText(getString(R.string.offline_payment_confirm_instructions_boleto,
                        FormatUtils.formatAmount(newOfflinePayment.getAmount(), newOfflinePayment.getCurrency())));

                // The other two boleto lines are set later, when contextService resolves.
                loadBoletoInstructions();

                continueButton.setText(getString(R.string.offline_payment_form_post_action));
            } else {
                headerView.setText(getString(R.string.offline_payment_form_header));
                containerBoleto.setVisibility(View.GONE);
                containerOther.setVisibility(View.VISIBLE);
                continueButton.setText(getString(R.string.phone_button_recharge));

                if (isDepositOfflinePayment()) {
                    // Deposit hides both bank fields and their rows and starts with the document
                    // field.
                    bankAccount.setVisibility(View.GONE);
                    bankAccountRow.setVisibility(View.GONE);
                    bankAgency.setVisibility(View.GONE);
                    bankAgencyRow.setVisibility(View.GONE);
                    creditCardOwnerDocument.requestFocus();
                } else {
                    bankAgency.requestFocus();
                }
            }

            // title configuration
            CharSequence title = getActionBarTitle(getActivity());
            if (title != null) {
                // The host activity must be an AppCompatActivity for this cast.
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null)
                    actionBar.setTitle(title);
            }

            addListeners();

            // Boleto has no phone input, so the country sync and the view event are skipped for
            // it.
            if (!isBoletoOfflinePayment()){

                //initialize country input
                phoneInputController.syncUIToCountry(preferencesService.getCountryCode()).then(new DoneCallback<GeneralContext>() {
                    @Override
                    public void onDone(GeneralContext generalContext) {
                        // The promise may resolve after the fragment is detached or while the
                        // activity is finishing; focus is moved only while the screen is still
                        // active, repeating the choice made above.
                        if(isAdded() && getActivity() != null && !getActivity().isFinishing()){
                            if (isDepositOfflinePayment()) {
                                creditCardOwnerDocument.requestFocus();
                            } else {
                                bankAgency.requestFocus();
                            }
                        }
                    }
                });


                // track
                trackingService.event("Nav", "OfflinePaymentForm", "View-" + newOfflinePayment.getPaymentMethod());
            }

        } else {
            // When no payment was parsed, a generic error is reported and the user is routed home;
            // the view is still returned.
            errorService.onError(R.string.error_msg);
            routerService.startHomeActivity(getActivity());
        }

        return view;
    }

    private void loadBoletoInstructions() {
        // Server texts are used only when both title and subtitle are non-empty; otherwise both
        // lines fall back to local strings, so server and local text are never mixed. Example:
        // title "A" with an empty subtitle shows both local strings.
        contextService.getOfflinePaymentTexts().done(new DoneCallback<OfflinePaymentOptions.OfflinePaymentTexts>() {
            @Override
            public void onDone(OfflinePaymentOptions.OfflinePaymentTexts offlinePaymentTexts) {
                if (offlinePaymentTexts != null && !(TextUtils.isEmpty(offlinePaymentTexts.getBoletoFooterTitle()) || TextUtils.isEmpty(offlinePaymentTexts.getBoletoFooterSubtitle()))) {
                    boletoInstructions2.setText(offlinePaymentTexts.getBoletoFooterTitle());
                    boletoInstructions3.setText(offlinePaymentTexts.getBoletoFooterSubtitle());
                } else {
                    boletoInstructions2.setText(getString(R.string.offline_payment_confirm_instructions_boleto2));
                    boletoInstructions3.setText(getString(R.string.offline_payment_confirm_instructions_boleto3));
                }
            }
        });
    }

    /**
     * Wires the continue button for every method. For non-boleto methods it also wires the phone
     * controller and text watchers that clear a field's error as soon as it is edited.
     */
    private void addListeners() {
        // boleto has no input fields, only the continue button
        if (!isBoletoOfflinePayment()) {
            phoneInputController.addListeners(continueButton);
            bankAgency.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clears both the layout error and the separate label that validate may have
                    // set.
                    bankAgency.setError(null);
                    bankAgencyError.setVisibility(View.GONE);
                }
            });

            bankAccount.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    bankAccount.setError(null);
                    bankAccountError.setVisibility(View.GONE);
                }
            });

            creditCardOwnerDocument.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The document field uses only the layout error; validate passes no separate
                    // label for it.
                    creditCardOwnerDocument.setError(null);
                }
            });
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress starts before validation. It is stopped here only on failure; on
                // success it is left running into save.
                startProgress();
                trackingService.event("Nav", "OfflinePaymentForm", "Click-" + newOfflinePayment.getPaymentMethod());
                if (validate()) {
                    trackingService.event("Nav", "OfflinePaymentForm", "ValidationSuccess-" + newOfflinePayment.getPaymentMethod());
                    save();
                } else {
                    trackingService.event("Nav", "OfflinePaymentForm", "ValidationError-" + newOfflinePayment.getPaymentMethod());
                    stopProgress();
                }
            }
        });
    }

    private boolean isDepositOfflinePayment() {
        // Calling equals on the literal means a null method yields false rather than throwing.
        return "DEPOSIT".equals(newOfflinePayment.getPaymentMethod());
    }

    private boolean isBoletoOfflinePayment() {
        // Same null-tolerant comparison; boleto is the only method without input fields.
        return "BOLETO_BANCARIO".equals(newOfflinePayment.getPaymentMethod());
    }

    private void save() {
        // Non-boleto payments wait for the formatted phone number and post only inside that
        // callback, so the entity is complete when sent. Boleto is posted as it was parsed from
        // the intent.
        if(!isBoletoOfflinePayment()){
            phoneInputController.getFormattedNumber(preferencesService.getCountryCode())
                    .then(new DoneCallback<String>() {
                        @Override
                        public void onDone(String result) {
                            newOfflinePayment.setPhoneNumber(result);

                            // GENERAL

                            newOfflinePayment.setDocument(creditCardOwnerDocument.getEditText().getText().toString());

                            // BANK DETAILS

                            if (!isDepositOfflinePayment()) {
                                // Bank details are copied only for non-deposit methods, whose bank
                                // fields are visible.
                                newOfflinePayment.setAccountNumber(bankAccount.getEditText().getText().toString());
                                newOfflinePayment.setAgency(bankAgency.getEditText().getText().toString());
                            }
                            postNewOfflinePayment();
                        }
                    });
        }else{
            postNewOfflinePayment();
        }

    }

    private void postNewOfflinePayment() {
        // On success the returned OfflinePayment gets the submitted request attached before the
        // instructions screen opens; errorService is passed as the failure handler.
        userService.postNewOfflinePayment(newOfflinePayment).then(new DoneCallback<OfflinePayment>() {
            @Override
            public void onDone(OfflinePayment result) {
                result.setNewOfflinePayment(newOfflinePayment);
                routerService.startOfflineInstructionsActivity(getActivity(), result, true);
            }
        }, errorService);
    }

    /**
     * Checks stop at the first failure, in this order: agency empty and length, account empty and
     * length, document not empty, CPF length and CPF check for country BR, then phone. Boleto
     * skips all checks.
     */
    private boolean validate() {
        if (isBoletoOfflinePayment()) {
            return true;
        } else {
            if (!validateNotEmpty(bankAgency, bankAgencyError)
                    || !validateLength(bankAgency, AGENCY_MIN_LENGTH, AGENCY_MAX_LENGTH, bankAgencyError)) {
                // An agency failure hides the agency instructions text; other failures leave it as
                // it is.
                bankAgencyInstructions.setVisibility(View.GONE);
                return false;
            }
            if (!validateNotEmpty(bankAccount, bankAccountError))
                return false;
            if (!validateLength(bankAccount, BANK_MIN_LENGTH, BANK_MAX_LENGTH, bankAccountError))
                return false;
            if (!validateNotEmpty(creditCardOwnerDocument, null))
                return false;

            // CPF validation
            if (newOfflinePayment.getCountry().equals("BR")) {
                if (!validateLength(creditCardOwnerDocument, CPF_MIN_LENGTH, CPF_MAX_LENGTH, null))
                    return false;
                if (!UIUtils.validateCpf(creditCardOwnerDocument, getString(R.string.invalid_cpf), null)) {
                    return false;
                }
            }

            if (!phoneInputController.validate())
                return false;

            return true;
        }
    }

    private boolean validateNotEmpty(TextInputLayout textInputLayout, TextView errorTextView) {
        // Every empty field gets the same fill-in message.
        return UIUtils.validateNotEmpty(textInputLayout, getString(R.string.credit_card_fill_document_message), errorTextView);
    }

    private boolean validateLength(TextInputLayout textInputLayout, int minLength, int maxLength, TextView errorTextView) {
        // The error message receives the layout's tag, the bounds and the current length; for
        // example, agency text "123" gives the tag, 4, 5 and 3.
        return UIUtils.validateLength(textInputLayout, minLength, maxLength,
                getString(R.string.offline_payment_form_length_error, textInputLayout.getTag(), minLength, maxLength, textInputLayout.getEditText().getText().toString().length()),
                errorTextView);
    }
}
