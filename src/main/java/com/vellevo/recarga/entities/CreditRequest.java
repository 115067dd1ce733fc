package com.vellevo.recarga.entities;

/**
 * A request for credit from another user, as carried in a shared link.
 */
public class CreditRequest {

    private String amount;
    private String title;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
