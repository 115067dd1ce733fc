/*
 * Phone-number entry widget that splits a number into an area code and a local number, then checks
 * both against the country's length limits and regex rules. setNumber and setCountryCode only
 * store values. handlePhoneInput must then be called with the dialog hosting the fields: it finds
 * the EditTexts there, tries to parse and split the stored number, and falls back to one combined
 * field when that fails. syncUIToCountry then applies the country's hints, length filters and
 * area-code visibility. getNumber and validate read whichever mode is showing, so both need
 * handlePhoneInput to have run first.
 */
package com.vellevo.recarga.widget;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import javax.inject.Inject;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.CountryPreferences;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.RegexValidation;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.TrackingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PhoneInput extends LinearLayout {

    /**
     * Assigned by the application injector in the constructor; package access lets the
     * member-injection adapter set them directly.
     */
    @Inject protected ErrorService errorService;
    @Inject protected TrackingService trackingService;

    private final NewPhone phone;
    /**
     * Stays null if getInstance throws; both parsing methods check it and then report failure.
     */
    private PhoneNumberUtil phoneUtil;
    private final GeneralContext generalContext;

    private EditText phoneAreaCode;
    private EditText phoneNumberField;
    private EditText phoneEditText;
    private View dualEditTextRow;

    /**
     * Area-code filters captured in handlePhoneInput before syncUIToCountry appends its own length
     * filter; the number field's filter list is rebuilt from this snapshot on each sync.
     */
    private List<InputFilter> phoneAreaCodeFilters;
    /**
     * Kept so the next syncUIToCountry can remove it, leaving at most one auto-advance watcher on
     * the area code.
     */
    private TextWatcher phoneAreaCodeTextWatcher;

    /**
     * Injection happens first so trackingService is set before the catch below can use it.
     */
    public PhoneInput(Activity context, GeneralContext generalContext) {
        super(context);
        ((RecargaApplication) context.getApplication()).inject(this);

        LayoutInflater l = context.getLayoutInflater();
        l.inflate(R.layout.dialog_cross_sells_phone_input, this, true);

        phone = new NewPhone();
        this.generalContext = generalContext;
        try {
            phoneUtil = PhoneNumberUtil.getInstance();
        } catch (Throwable e) {
            // Failure is only logged; phoneUtil stays null and stored numbers are not parsed.
            trackingService.error("PhoneNumberUtil", e);
        }
    }

    public void setNumber(String number) {
        phone.setNumber(number);
    }

    /**
     * Dual mode concatenates area code and number, e.g. "11" and "45678901" give "1145678901";
     * single mode returns the combined field as typed.
     */
    public String getNumber() {
        String number = "";
        if (dualEditTextRow.getVisibility() == View.VISIBLE) {
            number =  phoneAreaCode.getText().toString() + phoneNumberField.getText().toString();
        } else {
            number = phoneEditText.getText().toString();
        }

        return number;
    }

    public void setCountryCode(String countryCode) {
        phone.setCountryCode(countryCode);
    }

    public String getCountryCode() {
        return phone.getCountryCode();
    }

    /**
     * Views are looked up in the dialog, not in this layout, so the dialog must already contain
     * these ids.
     */
    public void handlePhoneInput(Dialog dialog) {

        dualEditTextRow = dialog.findViewById(R.id.dual_edit_text_row);
        phoneNumberField = (EditText) dialog.findViewById(R.id.phone_number);
        phoneAreaCode = (EditText) dialog.findViewById(R.id.phone_area_code);

        phoneEditText = (EditText) dialog.findViewById(R.id.edit_number_pop_open);

        phoneAreaCodeFilters = new ArrayList<>();
        if (phoneAreaCode.getFilters() != null){
            Collections.addAll(phoneAreaCodeFilters, phoneAreaCode.getFilters());
        }

        phoneNumberField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the number's error as soon as the user edits it; the area code's error is
                // cleared only in loadNumber.
                if (phoneNumberField.getError() != null) {
                    phoneNumberField.setError(null);
                }
            }
        });

        // Populate the edit text fields from the stored number
        if (!loadPhoneNumber(phone.getNumber(), phone.getCountryCode())) {
            // Any failure, including a parsed number that then fails validate, switches to the
            // single combined field.
            dualEditTextRow.setVisibility(View.GONE);
            phoneEditText.setVisibility(View.VISIBLE);
        }

        // Runs after loading, so loadNumber saw the area code's visibility from the inflated
        // layout, not from the country config.
        syncUIToCountry();
    }

    /**
     * Returns false without touching the fields when phoneUtil is missing or the number is empty;
     * otherwise returns the result of loadNumber.
     */
    private boolean loadPhoneNumber(String number, String countryCode) {

        if (phoneUtil != null && !TextUtils.isEmpty(number)) {

            Phonenumber.PhoneNumber phone;
            try {
                // countryCode is passed as the default region for numbers written without a
                // leading +.
                phone = phoneUtil.parse(number, countryCode);
            } catch (NumberParseException e) {
                errorService.onError(R.string.phone_parse_error, e);
                return false;
            }

            try {
                String regionCode = phoneUtil.getRegionCodeForNumber(phone);
                if (regionCode.equals("AR")) {
                    String temp =  phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    // Drops the 9 or 15 that follows the 54 prefix, e.g. "+54 9 11 1234-5678"
                    // becomes "54 11 1234-5678", then re-parses that text into the same
                    // PhoneNumber object.
                    temp = temp.replaceAll("\\+?54 ?(?:9|15)(.{8,})", "54$1");
                    phoneUtil.parse(temp, regionCode, phone);
                }

                return loadNumber(phone);
            } catch (Exception e) {
                // Cualquier exception al validar el teléfono, salgo de este método
                errorService.onError(R.string.phone_parse_error, e);
            }
        }

        return false;
    }

    /**
     * Splits the national significant number at the national destination code length, e.g.
     * "1112345678" with length 2 gives "11" and "12345678". Old errors are cleared first so
     * validate starts clean.
     */
    private boolean loadNumber(Phonenumber.PhoneNumber number) {
        if (phoneUtil != null) {

            if (phoneAreaCode.getError() != null) {
                phoneAreaCode.setError(null);
            }

            if (phoneNumberField.getError() != null) {
                phoneNumberField.setError(null);
            }
            String phone = phoneUtil.getNationalSignificantNumber(number);
            int areaCodeLength = phoneUtil.getLengthOfNationalDestinationCode(number);

            // With no area code length or a hidden area code field, the whole number goes into the
            // number field.
            if ((areaCodeLength > 0) && (phoneAreaCode.getVisibility() == View.VISIBLE)) {
                phoneAreaCode.setText(phone.substring(0, areaCodeLength));
                phoneNumberField.setText(phone.substring(areaCodeLength, phone.length()));
            } else {
                phoneAreaCode.setText("");
                phoneNumberField.setText(phone);
            }

            // The event is sent before validating, so it is recorded even when validate then
            // fails.
            trackingService.event("Misc", "LoadNumber", "added");
            return validate();
        }
        return false;
    }

    /**
     * Returns false when there is no generalContext. Otherwise it checks lengths for the visible
     * mode, then checks each regex against the combined digits. The first failure puts the
     * config's instructions or the regex message on the field and focuses it.
     */
    public boolean validate() {
        if (generalContext != null) {
            CountryPreferences config = generalContext.getConfig();
            String number = "";

            boolean dualRow = dualEditTextRow.getVisibility() == View.VISIBLE;
            EditText numberInput = dualRow ? phoneNumberField : phoneEditText;

            // An area code error that is already shown blocks validation without rechecking the
            // area code.
            if (dualRow && phoneAreaCode.getError() != null ) {
                return false;
            }

            Editable areaCode = phoneAreaCode.getText();
            Editable digits = numberInput.getText();

            // In the single field the area code is typed along with the number, so its bounds are
            // added to the number bounds there.
            int extraMin = 0;
            int extraMax = 0;
            // E.g. an area code of 2 to 4 and a number of 6 to 8 let the single field accept 8 to
            // 12 characters.
            if (!dualRow && (phoneAreaCode.getVisibility() == View.VISIBLE)) {
                extraMin = config.getAreaCodeMinLength();
                extraMax = config.getAreaCodeMaxLength();
            }

            // Length bounds are inclusive on both ends. The area code is checked only while it and
            // the two-field row are visible.
            if (dualRow && (phoneAreaCode.getVisibility() == View.VISIBLE) &&
                    ((areaCode.length() > config.getAreaCodeMaxLength())
                            || (areaCode.length() < config.getAreaCodeMinLength()))) {
                phoneAreaCode.setError(generalContext.getConfig().getInstructions());
                phoneAreaCode.requestFocus();
                return false;
            }

            if ((digits.length() > config.getPhoneNumberMaxLength() + extraMax)
                    || (digits.length() < config.getPhoneNumberMinLength() + extraMin)) {
                numberInput.setError(generalContext.getConfig().getInstructions());
                numberInput.requestFocus();
                return false;
            } else {
                // Only digits that passed the length checks reach the regex rules; single mode
                // uses the field text alone.
                number = (dualRow ? areaCode.toString() : "") + digits.toString();
            }

            // An empty rule list lets any number of valid length pass.
            for (RegexValidation rc : generalContext.getRegexValidations()) {
                if (!number.matches(rc.getRegex())) {
                    numberInput.setError(rc.getMessage());
                    numberInput.requestFocus();
                    return  false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the country config: hints from the "prefix" and "suffix" placeholders, whether the
     * area code is shown, maximum lengths for both fields and an auto-advance watcher. Missing or
     * empty placeholders clear the hints; a null map leaves them as they are.
     */
    private void syncUIToCountry() {
        Map<String, String> placeholders = generalContext.getPlaceholders();
        if (placeholders != null) {
            String prefix = placeholders.get("prefix");
            if (TextUtils.isEmpty(prefix)) {
                phoneAreaCode.setHint("");
            } else {
                phoneAreaCode.setHint(prefix);
            }

            String suffix = placeholders.get("suffix");
            if (TextUtils.isEmpty(suffix)) {
                phoneNumberField.setHint("");
            } else {
                phoneNumberField.setHint(suffix);
            }
        }

        final CountryPreferences countryPreferences = generalContext.getConfig();

        // A maximum of 0 means no area code; its text is cleared so getNumber adds nothing from
        // it.
        if (countryPreferences.getAreaCodeMaxLength() == 0) {
            phoneAreaCode.setVisibility(GONE);
            phoneAreaCode.setText("");
        } else {
            phoneAreaCode.setVisibility(VISIBLE);
            List<InputFilter> filters = new ArrayList<>();

            // Starts from the field's current filters, which include those added by earlier calls.
            if (phoneAreaCode.getFilters() != null) {
                Collections.addAll(filters, phoneAreaCode.getFilters());
            }

            filters.add(new InputFilter.LengthFilter(countryPreferences.getAreaCodeMaxLength()));
            phoneAreaCode.setFilters(
                    filters.toArray(new InputFilter[filters.size()]));
        }

        // Starts from the area code snapshot rather than the number field's own filters, then caps
        // the number at its maximum length.
        List<InputFilter> areaCodeFilters = new ArrayList<>();
        for (InputFilter filter : phoneAreaCodeFilters) {
            areaCodeFilters.add(filter);
        }
        areaCodeFilters.add(new InputFilter.LengthFilter(countryPreferences.getPhoneNumberMaxLength()));
        phoneNumberField.setFilters(areaCodeFilters.toArray(new InputFilter[areaCodeFilters.size()]));

        if (phoneAreaCodeTextWatcher != null) {
            phoneAreaCode.removeTextChangedListener(phoneAreaCodeTextWatcher);
        }
        phoneAreaCodeTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

            @Override
            public void afterTextChanged(final Editable s) {
                // Moves focus to the number once the area code reaches its maximum, e.g. on the
                // third digit when the maximum is 3. countryPreferences is the config read during
                // this sync.
                if (phoneAreaCode.getText().length() >= countryPreferences.getAreaCodeMaxLength()) {
                    phoneAreaCode.clearFocus();
                    phoneNumberField.requestFocus();
                }
            }
        };
        phoneAreaCode.addTextChangedListener(phoneAreaCodeTextWatcher);
    }
}
