/*
 * Checks payment-card form input on Android views and shows each problem on screen: as an error on
 * a TextInputLayout or EditText, as text in an error TextView, or as a Toast for the country
 * spinner. Card number syntax is handed to the injected CardValidator. Expiry, CVC and owner
 * fields are checked here, and their messages come from string resources read through the stored
 * Context. Each check returns a boolean and, on failure, sets a message and in most cases requests
 * focus on the field at fault; nothing here clears an earlier error. getOwnerValidationError runs
 * the owner checks in a fixed order, so only the first failing field is flagged.
 */
package com.vellevo.payments.android.util;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.android.util.UIUtils;
import com.vellevo.payments.android.R;

import java.util.Calendar;

@SuppressWarnings("WeakerAccess,unused")
public class UICardValidator {

    /**
     * Used to resolve every error message string and to show the country Toast, so it must stay
     * valid for as long as this validator is used.
     */
    private Context context;
    /**
     * Only consulted by validateCardNumber; the expiry, CVC and owner checks never touch it.
     */
    private CardValidator cardValidator;

    public UICardValidator(Context context, CardValidator cardValidator) {
        this.context = context;
        this.cardValidator = cardValidator;
    }

    /**
     * validate if a card is ok or not
     *
     * @param cardNumberInputLayout input number card field.
     * @return true or false if a card is ok
     */
    public boolean validateCardNumber(TextInputLayout cardNumberInputLayout) {
        String cardNumber =  cardNumberInputLayout.getEditText().getText().toString();
        // The whole syntax decision belongs to CardValidator; this method only turns a false
        // result into a visible error. Only the failure path touches the layout, so an error from
        // an earlier call stays until the caller clears it.
        boolean result = cardValidator.isSyntacticallyValid(cardNumber);

        if (!result) {
            cardNumberInputLayout.setError(context.getString(R.string.credit_card_number_notvalid));
            cardNumberInputLayout.requestFocus();
        }

        return result;
    }


    /**
     * validate expiration of card
     *
     * @param month    input month
     * @param year input year
     * @return true or false if expiration of card is ok
     */
    public boolean validateExpiration(EditText month, EditText year) {
        boolean result = false;
        String monthStr = month.getText().toString();
        String yearStr =  year.getText().toString();
        String yearDigit;
        // Both fields must be exactly two characters before anything is parsed, so "3" for March
        // is rejected and must be typed as "03". The month is checked first, so when both fields
        // are wrong only the month gets the error.
        if (monthStr.length() != 2){
            month.setError(context.getString(R.string.credit_card_expiration_errormessage_month));
            month.requestFocus();
        }else if (yearStr.length() != 2){
            year.setError(context.getString(R.string.credit_card_expiration_errormessage_year));
            year.requestFocus();
        }
        else {
            try {
                Long monthNum = Long.valueOf(monthStr);

                // Accepts 1 through 12 only; "00", "13" and "-1" all fall through to the month
                // error without requesting focus.
                if (monthNum <= 12 && monthNum >= 1) {
                    // The two-digit year is read as a year from 2000 to 2099, so "25" becomes
                    // 2025.
                    yearDigit = "20" +yearStr;
                    try {
                        Long yearNum = Long.valueOf(yearDigit);
                        if (yearNum < 2000) {
                            year.setError(context.getString(R.string.credit_card_expiration_errormessage_year));
                            return result;
                        }
                    } catch (NumberFormatException nfe){
                        year.setError(context.getString(R.string.credit_card_expiration_errormessage_year));
                        year.requestFocus();
                        return result;
                    }

                    Calendar expiration = Calendar.getInstance();
                    expiration.set(Calendar.YEAR, Integer.valueOf(yearDigit).intValue());
                    // Day 1 is set so the later month change cannot roll over: if today is the
                    // 31st and the card month has fewer days, keeping the current day would push
                    // the date into the following month.
                    expiration.set(Calendar.DAY_OF_MONTH, 1);
                    expiration.set(Calendar.MONTH, Integer.valueOf(monthStr).intValue() - 1);
                    // Moves the date to the first day of the month after the printed one, at the
                    // current time of day. For "03"/"25" this gives 1 April 2025, so the card is
                    // accepted through 31 March 2025 and counts as expired from 1 April on.
                    expiration.add(Calendar.MONTH, 1);

                    Calendar today = Calendar.getInstance();
                    if (today.after(expiration)) {

                        // Picks which field to blame. If the expired year is the current year,
                        // only the month can be wrong, so the month gets the error: on a date in
                        // 2025, "01"/"25" flags the month. Any other year, such as "12"/"24",
                        // flags the year.
                        if (yearDigit.equals(Integer.valueOf(today.get(Calendar.YEAR)).toString())){
                            month.setError(context.getString(R.string.credit_card_expiration_message));
                            month.requestFocus();
                        }else{
                            year.setError(context.getString(R.string.credit_card_expiration_message));
                            year.requestFocus();
                        }
                    } else {
                        result = true;
                    }
                } else {
                    month.setError(context.getString(R.string.credit_card_expiration_errormessage_month));
                }
            } catch (NumberFormatException e) {
                month.setError(context.getString(R.string.credit_card_expiration_errormessage_month));
            }
        }
        return result;
    }


    /**
     * validate expiration of card
     *
     * @param month    input month
     * @param year input year
     * @param errorTextView if not true set error on this text view
     * @return true or false if expiration of card is ok
     */
    public boolean validateExpiration(EditText month, EditText year, TextView errorTextView) {
        // Follows the same rules and order as the two-argument overload, but every message goes
        // into the single errorTextView, which is made visible. The month and year fields never
        // get their own error.
        boolean result = false;
        String monthStr = month.getText().toString();
        String yearStr =  year.getText().toString();
        String yearDigit;
        if (monthStr.length() != 2){
            errorTextView.setText(context.getString(R.string.credit_card_expiration_errormessage_month));
            errorTextView.setVisibility(View.VISIBLE);
            month.requestFocus();
        }else if (yearStr.length() != 2){
            errorTextView.setText(context.getString(R.string.credit_card_expiration_errormessage_year));
            errorTextView.setVisibility(View.VISIBLE);
            year.requestFocus();
        }
        else {
            try {
                Long monthNum = Long.valueOf(monthStr);

                if (monthNum <= 12 && monthNum >= 1) {
                    yearDigit = "20" +yearStr;
                    try {
                        Long yearNum = Long.valueOf(yearDigit);
                        if (yearNum < 2000) {
                            errorTextView.setText(context.getString(R.string.credit_card_expiration_errormessage_year));
                            errorTextView.setVisibility(View.VISIBLE);
                            return result;
                        }
                    } catch (NumberFormatException nfe){
                        errorTextView.setText(context.getString(R.string.credit_card_expiration_errormessage_year));
                        errorTextView.setVisibility(View.VISIBLE);
                        year.requestFocus();
                        return result;
                    }

                    Calendar expiration = Calendar.getInstance();
                    expiration.set(Calendar.YEAR, Integer.valueOf(yearDigit).intValue());
                    expiration.set(Calendar.DAY_OF_MONTH, 1);
                    expiration.set(Calendar.MONTH, Integer.valueOf(monthStr).intValue() - 1);
                    // Same rollover rule as the other overload: an expiry of "03"/"25" becomes 1
                    // April 2025, so the card is valid until the end of March 2025.
                    expiration.add(Calendar.MONTH, 1);

                    Calendar today = Calendar.getInstance();
                    if (today.after(expiration)) {

                        if (yearDigit.equals(Integer.valueOf(today.get(Calendar.YEAR)).toString())){
                            errorTextView.setText(context.getString(R.string.credit_card_expiration_message));
                            errorTextView.setVisibility(View.VISIBLE);
                            month.requestFocus();
                        }else{
                            errorTextView.setText(context.getString(R.string.credit_card_expiration_message));
                            errorTextView.setVisibility(View.VISIBLE);
                            year.requestFocus();
                        }
                    } else {
                        // On success the errorTextView is left as it is; hiding a message from an
                        // earlier failure is up to the caller.
                        result = true;
                    }
                } else {
                    errorTextView.setText(context.getString(R.string.credit_card_expiration_errormessage_month));
                    errorTextView.setVisibility(View.VISIBLE);
                }
            } catch (NumberFormatException e) {
                errorTextView.setText(context.getString(R.string.credit_card_expiration_errormessage_month));
                errorTextView.setVisibility(View.VISIBLE);
            }
        }
        return result;
    }

    /**
     * validate cvc of card
     *
     * @param editTextCvc    input Number
     * @param textErrorMessage view that shows the error if the cvc is not ok
     * @return true or false if cvc is ok
     */
    public boolean validateCvc(EditText editTextCvc,TextView textErrorMessage) {
        boolean result = false;
        // Only the length is checked: 3 or 4 characters pass, so "123" and "1234" are accepted
        // while "12" and "12345" are not. Whether the characters are digits is not checked here.
        if(editTextCvc.getText().toString().length() > 2 && editTextCvc.getText().toString().length() < 5) {
            result = true;
        } else{
            textErrorMessage.setText(context.getString(R.string.shopping_cart_no_cvc_selected));
            textErrorMessage.setVisibility(View.VISIBLE);
            editTextCvc.requestFocus();
        }
        return result;
    }

    /**
     * validate owner data of card
     *
     * @param owner    input Edit text
     * @param zipcode input Edit text
     * @param country  spinner country
     * @param document input Edit text
     * @param documentContainer the document is only checked while this view is visible
     * @return true or false if owner is ok
     */
    public boolean validateOwner(TextInputLayout owner, TextInputLayout zipcode,
                                 Spinner country, TextInputLayout document,
                                 View documentContainer) {
        // True exactly when getOwnerValidationError finds no failing field.
        return getOwnerValidationError(owner, zipcode, country, document, documentContainer) == null;
    }

    public OwnerField getOwnerValidationError(TextInputLayout owner, TextInputLayout zipcode,
                                              Spinner country, TextInputLayout document,
                                              View documentContainer) {
        // Checks run in the order country, zip, name, document. The else-if chain stops at the
        // first failure, so only that field gets a message and focus. Returns null when all four
        // pass.
        if (!validateOwnerCountry(country)){
            return OwnerField.COUNTRY;
        }else if (!validateOwnerZipCode(zipcode)){
            return OwnerField.ZIP;
        }else if (!validateOwnerName(owner)){
            return OwnerField.NAME;
        }else if (!validateOwnerDocument(document, documentContainer)){
            return OwnerField.DOCUMENT;
        }
        return null;
    }

    /**
     * Names the owner field reported by getOwnerValidationError.
     */
    public enum OwnerField {
        ZIP,
        NAME,
        DOCUMENT,
        COUNTRY
    }

    /**
     * validate owner name
     *
     * @param owner input
     * @return true or false if ok
     */
    public boolean validateOwnerName(TextInputLayout owner) {
        String name = owner.getEditText().getText().toString();
        // A name made only of whitespace counts as empty, since the trimmed length is used.
        boolean valid = TextUtils.getTrimmedLength(name) != 0;

        if (!valid) {
            owner.setError(context.getString(R.string.credit_card_fill_owner_message));
            owner.requestFocus();
        }

        return valid;
    }

    /**
     * validate owner country
     *
     * @param country is the country
     * @return true or false if country is ok
     */
    public boolean validateOwnerCountry(Spinner country) {
        boolean valid = true;

        // The spinner's placeholder entry is recognised by its text: it must match the
        // credit_card_fill_country_message string exactly. The same string is then shown as a
        // Toast instead of as a field error.
        String selectedCountry = country.getSelectedItem().toString();
        if(selectedCountry.equals(context.getString(R.string.credit_card_fill_country_message))) {
            valid = false;
            Toast.makeText(context, context.getString(R.string.credit_card_fill_country_message), Toast.LENGTH_SHORT).show();
        }

        return valid;
    }

    /**
     * validate owner zipcode
     *
     * @param zipCode is the zipcode
     * @return true or false if zipcode is ok
     */
    public boolean validateOwnerZipCode(TextInputLayout zipCode) {
        boolean valid = true;

        String zipcodeText = zipCode.getEditText().getText().toString();

        // Only emptiness is checked, with whitespace trimmed; the zip code's format is not
        // checked.
        if(TextUtils.getTrimmedLength(zipcodeText) == 0) {
            valid = false;
            zipCode.setError(context.getString(R.string.credit_card_fill_zipcode_message));
            zipCode.requestFocus();
        }

        return valid;
    }

    public boolean validateOwnerDocument(TextInputLayout document, View documentContainer) {
        // The document is required only while its container is VISIBLE. A container that is
        // INVISIBLE or GONE makes this check pass, even when the field is blank.
        if ((documentContainer.getVisibility() == View.VISIBLE) && (TextUtils.getTrimmedLength(document.getEditText().getText().toString()) == 0)) {
            document.setError(context.getString(R.string.credit_card_fill_document_message));
            document.requestFocus();
            return false;
        }
        return true;
    }

    public boolean validateOwnerCpf(TextInputLayout cpf) {
        // Hands the check to UIUtils.validateCpf together with the invalid_cpf message and a null
        // last argument; the outcome is whatever that method decides.
        return UIUtils.validateCpf(cpf,context.getString(R.string.invalid_cpf),null);
    }
}
