/*
 * Declares hooks that set a title and footer by resource id and toggle header and installments
 * visibility.
 */
package com.vellevo.payments.android.activity;

public interface CreditCardActivityAdaptor {
    void setActivityTitle(int resourceId);
    void setFooter(int resourceId);
    void displayHeader(boolean visible);
    void displayInstallments(boolean visible);
}
