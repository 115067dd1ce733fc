/*
 * Runs a phone entry form made of an area code field and a number field. Callers use the steps in
 * order: init to inject the services, attachViews to find the widgets, addListeners to save the
 * layout's input filters and wire the watchers, then syncUIToCountry to load the GeneralContext
 * and apply hints, length limits and visibility. validate checks against that stored context and
 * fails until it has loaded. The error line and the instructions line share one spot, so showing
 * one hides the other. getFormattedNumber asks PhoneNumberService to format the digits entered.
 */
package com.vellevo.recarga.util;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import javax.inject.Inject;

import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.CountryPreferences;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.RegexValidation;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.PhoneNumberService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;

public class PhoneInputController {

    @Inject
    protected PreferencesService preferencesService;
    @Inject
    protected ContextService contextService;
    @Inject
    protected TrackingService trackingService;
    @Inject
    protected PhoneNumberService phoneNumberService;
    @Inject
    protected ErrorService errorService;

    /**
     * Set when syncUIToCountry resolves; the auto-advance watcher and validate both do nothing
     * useful while it is null.
     */
    protected GeneralContext generalContext;
    /**
     * Country codes whose instructions line is visible whenever no error is shown.
     */
    private List<String> countriesWithInstructions = Arrays.asList("AR");

    /**
     * Base filters from the layout, saved once so each sync rebuilds them plus one LengthFilter,
     * instead of adding another LengthFilter on every country change.
     */
    private List<InputFilter> phoneAreaCodeFilters;
    private List<InputFilter> phoneNumberFilters;

    public void init(RecargaApplication app) {
        app.inject(this);
    }

    private TextInputLayout phoneAreaCode;
    private TextInputLayout phoneNumber;
    private TextView phoneNumberError;
    private TextView instructions;

    public void attachViews(View view) {
        phoneAreaCode = (TextInputLayout) view.findViewById(R.id.phone_area_code);
        phoneNumber = (TextInputLayout) view.findViewById(R.id.phone_number);
        phoneNumberError = (TextView) view.findViewById(R.id.phone_number_error);
        instructions = (TextView) view.findViewById(R.id.phone_instructions);
    }

    /**
     * Needs attachViews to have run. The filter copies made here must exist before
     * syncUIToCountry, which iterates phoneNumberFilters.
     */
    public void addListeners(final View confirmButton) {
        phoneAreaCodeFilters = new ArrayList<>();
        if (phoneAreaCode.getEditText().getFilters() != null) {
            Collections.addAll(phoneAreaCodeFilters, phoneAreaCode.getEditText().getFilters());
        }
        phoneNumberFilters = new ArrayList<>();
        if (phoneNumber.getEditText().getFilters() != null) {
            Collections.addAll(phoneNumberFilters, phoneNumber.getEditText().getFilters());
        }

        phoneAreaCode.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (generalContext != null) {
                    CountryPreferences config = generalContext.getConfig();
                    // Auto-advance: with a maximum of 3, typing the third digit moves focus to the
                    // number field. A maximum of 0 turns this off.
                    if (config.getAreaCodeMaxLength() > 0 && s.length() >= config.getAreaCodeMaxLength()) {
                        phoneNumber.getEditText().requestFocus();
                    }
                }

                // Any edit clears the error, so a message from validate disappears as soon as the
                // user types.
                phoneNumberError.setError(null);
                hidePhoneNumberError();
            }
        });

        phoneNumber.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneNumberError.setError(null);
                hidePhoneNumberError();
            }
        });

        phoneNumber.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action acts like a tap on the confirm button; other actions
                // fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    confirmButton.performClick();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * The instructions line's visibility follows the passed country at once; everything else waits
     * for the context. The promise returned resolves after the callback has applied it.
     */
    public Promise<GeneralContext, Throwable, Void> syncUIToCountry(String country) {
        boolean hasInstructions = countriesWithInstructions.indexOf(country) >= 0;
        instructions.setVisibility(hasInstructions ? View.VISIBLE : View.GONE);

        return contextService.getGeneralContext().then(new DoneCallback<GeneralContext>() {
            @Override
            public void onDone(GeneralContext generalContext1) {
                generalContext = generalContext1;
                phoneAreaCode.setError(null);
                phoneNumber.setError(null);
                hidePhoneNumberError();

                Map<String, String> placeholders = generalContext.getPlaceholders();
                if (placeholders != null) {
                    String prefix = placeholders.get("prefix");
                    // A missing or empty placeholder clears the hint, so a hint from the previous
                    // country does not linger.
                    if (TextUtils.isEmpty(prefix)) {
                        phoneAreaCode.setHint("");
                    } else {
                        phoneAreaCode.setHint(prefix);
                    }
                    String suffix = placeholders.get("suffix");
                    if (TextUtils.isEmpty(suffix)) {
                        phoneNumber.setHint("");
                    } else {
                        phoneNumber.setHint(suffix);
                    }
                } else {
                    phoneAreaCode.setHint("");
                    phoneNumber.setHint("");
                }

                CountryPreferences config = generalContext.getConfig();
                // A maximum of 0 means the country has no area code, so the field is hidden and
                // emptied; validate then skips it, and getFormattedNumber sends an empty area
                // code.
                if (config.getAreaCodeMaxLength() == 0) {
                    phoneAreaCode.setVisibility(View.GONE);

                    phoneAreaCode.getEditText().setText("");
                    phoneNumber.getEditText().requestFocus();
                } else {
                    phoneAreaCode.getEditText().requestFocus();
                    phoneAreaCode.setVisibility(View.VISIBLE);

                    List<InputFilter> phoneAreaCodeFiltersList = new ArrayList<>();
                    if (phoneAreaCode.getEditText().getFilters() != null) {
                        Collections.addAll(phoneAreaCodeFiltersList, phoneAreaCodeFilters.toArray(new InputFilter[phoneAreaCodeFiltersList.size()]));
                    }
                    // Example: base filters [digits] with a maximum of 4 become [digits,
                    // LengthFilter(4)].
                    phoneAreaCodeFiltersList.add(new InputFilter.LengthFilter(config.getAreaCodeMaxLength()));

                    phoneAreaCode.getEditText().setFilters(phoneAreaCodeFiltersList.toArray(new InputFilter[phoneAreaCodeFiltersList.size()]));
                }

                // Rebuilt from the saved base list on every sync, so only the current country's
                // length limit is active.
                List<InputFilter> phoneNumberFiltersList = new ArrayList<InputFilter>();
                for (InputFilter phoneNumberFilter : phoneNumberFilters) {
                    phoneNumberFiltersList.add(phoneNumberFilter);
                }
                phoneNumberFiltersList.add(new InputFilter.LengthFilter(config.getPhoneNumberMaxLength()));

                phoneNumber.getEditText().setFilters(phoneNumberFiltersList.toArray(new InputFilter[phoneNumberFiltersList.size()]));

                if (TextUtils.isEmpty(generalContext.getConfig().getInstructions())) {
                    instructions.setText("");
                } else {
                    instructions.setText(generalContext.getConfig().getInstructions());
                }
            }
        });
    }

    private void hidePhoneNumberError() {
        phoneNumberError.setVisibility(View.GONE);
        // Uses the stored preference country, not the country passed to syncUIToCountry.
        boolean hasInstructions = countriesWithInstructions.indexOf(getCountryCode()) >= 0;
        instructions.setVisibility(hasInstructions ? View.VISIBLE : View.GONE);
    }

    private void showPhoneNumberError() {
        phoneNumberError.setVisibility(View.VISIBLE);
        instructions.setVisibility(View.GONE);
    }

    public CharSequence getPhoneAreaCode() {
        return phoneAreaCode.getEditText().getText();
    }

    public CharSequence getPhoneNumber() {
        return phoneNumber.getEditText().getText();
    }

    /**
     * Checks run in this order: area code length (only while visible), number length, then each
     * regex on the joined digits. The first failure sets the message, shows it, focuses the field
     * and returns false.
     */
    public boolean validate() {
        if (generalContext == null) return false;
        CountryPreferences config = generalContext.getConfig();
        CharSequence phoneAreaCode = getPhoneAreaCode();
        CharSequence phoneNumber = getPhoneNumber();

        // Example: with a minimum of 2 and a maximum of 4, "1" fails and "123" passes.
        if (this.phoneAreaCode.getVisibility() == View.VISIBLE && (phoneAreaCode.length() > config.getAreaCodeMaxLength() || phoneAreaCode.length() < config.getAreaCodeMinLength())) {
            // The length errors show the country's instructions text rather than a message of
            // their own.
            phoneNumberError.setText(generalContext.getConfig().getInstructions());
            showPhoneNumberError();
            this.phoneAreaCode.getEditText().requestFocus();
            return false;
        } else {
            this.phoneAreaCode.setError(null);
        }


        if (phoneNumber.length() > config.getPhoneNumberMaxLength() || phoneNumber.length() < config.getPhoneNumberMinLength()) {
            phoneNumberError.setText(generalContext.getConfig().getInstructions());
            showPhoneNumberError();
            this.phoneNumber.getEditText().requestFocus();
            return false;
        }

        // Example: "11" and "12345678" join to "1112345678"; String.matches needs the whole string
        // to match, not just part of it.
        String phoneNumberValue = phoneAreaCode.toString() + phoneNumber.toString();
        List<RegexValidation> regexValidations = generalContext.getRegexValidations();
        // The list is walked in order, so the first rule that fails supplies the message shown.
        for (RegexValidation regexValidation : regexValidations) {
            if (!phoneNumberValue.matches(regexValidation.getRegex())) {
                phoneNumberError.setText(regexValidation.getMessage());
                showPhoneNumberError();
                this.phoneNumber.getEditText().requestFocus();
                return false;
            }
        }

        this.phoneNumber.setError(null);

        hidePhoneNumberError();

        return true;
    }

    protected String getCountryCode() {
        return preferencesService.getCountryCode();
    }

    public Promise<String, Throwable, Void> getFormattedNumber(String countrycode) {
        // Sends the raw field text with a null fourth argument and resolves to the service's
        // formatted string.
        return phoneNumberService.getNewPhone(phoneAreaCode.getEditText().getText().toString(), phoneNumber.getEditText().getText().toString(), countrycode, null)
                .then(new DoneFilter<NewPhone, String>() {
                    @Override
                    public String filterDone(NewPhone newPhone) {
                        return newPhone.getFormattedNumber();
                    }
                });
    }
}
