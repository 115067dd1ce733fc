/*
 * Formats money amounts as text with a fixed DecimalFormat per currency, using a comma decimal
 * separator, dot grouping, and "R$" for BRL or "$" for the other listed codes. Both format
 * overloads look up the formatter by currency code and fall back to the ARS one for unlisted or
 * null codes. They lock the shared map while formatting because DecimalFormat instances are not
 * thread-safe.
 */
package com.ixdelio.android.lib.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;

public class CustomCurrencyFormat {

    private static final DecimalFormatSymbols brSymbols;
    private static final DecimalFormatSymbols laSymbols;

    static {
        brSymbols = new DecimalFormatSymbols();
        brSymbols.setDecimalSeparator(',');
        brSymbols.setMonetaryDecimalSeparator(',');
        brSymbols.setGroupingSeparator('.');
        brSymbols.setCurrencySymbol("R$");

        laSymbols = new DecimalFormatSymbols();
        laSymbols.setDecimalSeparator(',');
        laSymbols.setMonetaryDecimalSeparator(',');
        laSymbols.setGroupingSeparator('.');
        laSymbols.setCurrencySymbol("$");
    }

    private static final Map<String, DecimalFormat> decimalFormatters = new HashMap<String, DecimalFormat>()
    {
        {
            put("ARS", new DecimalFormat("¤#,##0.##", laSymbols));
            put("BRL", new DecimalFormat("¤#,##0.##", brSymbols));
            put("CLP", new DecimalFormat("¤#,##0.##", laSymbols));
            put("COP", new DecimalFormat("¤#,##0.##", laSymbols));
            put("USD", new DecimalFormat("¤#,##0.##", laSymbols));
            put("MXN", new DecimalFormat("¤#,##0.##", laSymbols));

            // Fraction digits are only shown when the value has them
            for (Entry<String, DecimalFormat> entry : entrySet()) {
                // With the pattern's maximum of two fraction digits, whole amounts print without
                // decimals, so 10.0 in BRL prints as "R$10".
                entry.getValue().setMinimumFractionDigits(0);
            }
        }
    };

    private static final DecimalFormat defaultDecimalFormatter = (DecimalFormat) DecimalFormat.getCurrencyInstance();

    public static String format(String currencyCode, Double value)
    {
        synchronized (decimalFormatters) {
            // HashMap.get(null) returns null, so a null currency code also takes the ARS fallback.
            if (decimalFormatters.get(currencyCode) != null) {
                return decimalFormatters.get(currencyCode).format(value);
            } else {
                return decimalFormatters.get("ARS").format(value);
            }
        }
    }

    public static String format(String currencyCode, BigDecimal value)
    {
        synchronized (decimalFormatters) {
            if (decimalFormatters.get(currencyCode) != null) {
                return decimalFormatters.get(currencyCode).format(value);
            } else {
                return decimalFormatters.get("ARS").format(value);
            }
        }
    }
}
