package com.vellevo.recarga.entities;

/**
 * Card type of a new credit card; its code is what the server receives.
 */
public class CreditCardType {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
