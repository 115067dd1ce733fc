/*
 * Holds a balance amount together with its ready-made display string.
 */
package com.obvatia.android.entities;

public class Balance {

    private float amount;
    private String formattedAmount;

    public String getFormattedAmount() {
        return formattedAmount;
    }

    public float getAmount() {
        return amount;
    }
}
