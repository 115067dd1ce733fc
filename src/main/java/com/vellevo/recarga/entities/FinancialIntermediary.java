package com.vellevo.recarga.entities;

/**
 * Bank or agent through which an offline payment is made.
 */
public class FinancialIntermediary extends LogoItem {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
