/*
 * Static helpers that turn amounts and phone numbers into display strings and read typed amounts
 * back into floats; the currency code alone picks the locale for formatting.
 */
package com.vellevo.recarga.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

/**
 * Amounts and phone numbers as the screens show them.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * 10.5f in "BRL" gives "R$ 10,50".
     */
    public static String formatAmount(float amount, String currency) {
        // The locale sets symbol placement and separators: pt-BR for BRL, es-MX for MXN, otherwise
        // the device default.
        NumberFormat format = NumberFormat.getCurrencyInstance(getLocale(currency));
        try {
            // Currency.getInstance throws on an unknown or null code; the catch then keeps the
            // locale's currency.
            format.setCurrency(Currency.getInstance(currency));
        } catch (Exception e) {
            // Unknown code: the locale's own currency stays.
        }
        return format.format(amount);
    }

    /**
     * Reads "R$ 10,50", "10.50" or "1.234,56". The last '.' or ',' followed by at most two digits
     * is the decimal separator; other separators are grouping.
     */
    public static float parseAmount(String amount, String currency) throws ParseException {
        if (amount == null) {
            throw new ParseException("No amount", 0);
        }
        // Keeps digits, separators and minus only, so "R$ 10,50" becomes "10,50".
        String cleaned = amount.replaceAll("[^0-9,.\\-]", "");
        int separator = Math.max(cleaned.lastIndexOf(','), cleaned.lastIndexOf('.'));
        String integerPart = cleaned;
        String decimalPart = "";
        // "1.234,56" splits at the comma into "1.234" and "56", giving 1234.56; "1.234" has three
        // digits after its dot, so it is all integer, giving 1234; "10," gives 10.
        if (separator >= 0 && cleaned.length() - separator - 1 <= 2) {
            integerPart = cleaned.substring(0, separator);
            decimalPart = cleaned.substring(separator + 1);
        }
        String normalized = integerPart.replaceAll("[,.]", "") + (decimalPart.isEmpty() ? "" : "." + decimalPart);
        try {
            // Input without digits reaches here as an empty string and becomes a ParseException.
            return Float.parseFloat(normalized);
        } catch (NumberFormatException e) {
            throw new ParseException("Unparseable amount: " + amount, 0);
        }
    }

    /**
     * "Installed" and 2 give "Installed: 2".
     */
    public static String separateWithColon(String label, int value) {
        return label + ": " + value;
    }

    /**
     * "+5511999990000" in "BR" gives "(11) 99999-0000".
     */
    public static String formatPhoneAsNational(String number, String region) throws NumberParseException {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // parse throws NumberParseException when the number cannot be read for the region.
        return util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
    }

    private static Locale getLocale(String currency) {
        if ("BRL".equals(currency)) {
            return new Locale("pt", "BR");
        }
        if ("MXN".equals(currency)) {
            return new Locale("es", "MX");
        }
        return Locale.getDefault();
    }
}
