/*
 * Holds the id, token, expiry, brand and type that stored and new cards share, as plain getters
 * and setters that check nothing.
 */
package com.vellevo.payments.android.model;

/**
 * Fields shared by stored cards ({@link Card}) and cards being entered ({@link NewCard}).
 */
public abstract class AbstractCard {

    public enum Brand {
        VISA,
        AMEX,
        MASTERCARD,
        DISCOVER,
        JCB,
        AURA,
        ELO,
        HIPER,
        HIPERCARD,
        CARTAO_MAIS
    }

    public enum Type {
        CREDIT,
        DEBIT
    }

    private String customerCardId;
    private String token;
    /**
     * "yyyy-MM" on stored cards; "MM/yy" as typed on a new card.
     */
    private String expiryDate;
    private Brand brand;
    /**
     * Defaults to credit, so a card whose type is never set counts as credit and isDebit returns
     * false.
     */
    private Type type = Type.CREDIT;

    public String getCustomerCardId() {
        return customerCardId;
    }

    public void setCustomerCardId(String customerCardId) {
        this.customerCardId = customerCardId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * True only for DEBIT; a type set to null also reads as not debit.
     */
    public boolean isDebit() {
        return type == Type.DEBIT;
    }
}
