/*
 * Holds the deal option chosen for a new cart and an optional zip code. The zip code stays null
 * until setZipCode is called.
 */
package com.ixdelio.android.lib.entities;

public class NewShoppingCart {
    private String dealOptionId;
    private String zipCode;

    public NewShoppingCart(String dealOptionId){
        this.dealOptionId = dealOptionId;
    }

    public String getDealOptionId() {
        return dealOptionId;
    }

    public void setDealOptionId(String dealOptionId) {
        this.dealOptionId = dealOptionId;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
