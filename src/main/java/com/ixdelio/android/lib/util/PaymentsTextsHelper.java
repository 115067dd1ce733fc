/*
 * Builds payment-related display strings from a ShoppingContext, using the given Context's string
 * resources and the platform number formats.
 */
package com.ixdelio.android.lib.util;

import android.content.Context;

import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.ShoppingContext;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;

public class PaymentsTextsHelper {

    private Context context;

    public PaymentsTextsHelper(Context context) {
        this.context = context;
    }

    public int getMaximumInstallments(ShoppingContext shoppingContext) {
        // Collections.max throws NoSuchElementException when the installments list is empty.
        return Collections.max(shoppingContext.getInstallments());
    }

    public String getGeneralPaymentsText(int textResId, ShoppingContext shoppingContext, Item item) {
        return getGeneralPaymentsText(textResId, shoppingContext, item.getCCDescription());
    }

    public String getGeneralPaymentsText(int textResId, ShoppingContext shoppingContext, String ccDescription) {
        // The percent format multiplies by 100, so a discount of 0.05 becomes "5%" in the default
        // locale; it fills the second format argument after ccDescription.
        String discountPercent = NumberFormat.getPercentInstance().format(shoppingContext.getBoletoDiscount());
        return context.getString(textResId, ccDescription, discountPercent);
    }

    public static String formatCurrency(String currency, Double amount) {
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // currency, while symbol placement still follows the default locale.
        currencyFormatter.setCurrency(Currency.getInstance(currency));
        return currencyFormatter.format(amount);
    }
}
