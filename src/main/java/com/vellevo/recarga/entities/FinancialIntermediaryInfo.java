/*
 * Holds the data of a past offline payment so the user can repeat it. It keeps the
 * FinancialIntermediary that was used, a display title and description, and the payment details:
 * currency, country, method, agency, account, document and phone. Every field is a reference type
 * and stays null until its setter runs. Nothing here validates, formats or derives any value.
 */
package com.vellevo.recarga.entities;

/**
 * Details of an earlier offline payment through an intermediary, offered to repeat it.
 */
public class FinancialIntermediaryInfo {

    /**
     * Nested object whose id, name and logo identify the bank or agent; it may be null until set.
     */
    private FinancialIntermediary intermediary;
    private String title;
    private String description;
    private String currency;
    private String country;
    /**
     * Free text; nothing here checks it against a fixed set of methods.
     */
    private String paymentMethod;
    private String agency;
    /**
     * Agency, account and document are strings, so leading zeros and separators in them are kept
     * as given.
     */
    private String account;
    private String document;
    /**
     * Stored as given; no format or country prefix is applied here.
     */
    private String phone;

    public FinancialIntermediary getIntermediary() {
        return intermediary;
    }

    public void setIntermediary(FinancialIntermediary intermediary) {
        this.intermediary = intermediary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
