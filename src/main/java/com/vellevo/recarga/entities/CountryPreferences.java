/*
 * Per-country settings: display name, currency ISO code, minimum and maximum lengths for phone
 * numbers and area codes, instruction text and a status URL. Values are stored as given through
 * plain setters, with no check that a minimum is below its maximum.
 */
package com.vellevo.recarga.entities;

public class CountryPreferences {

    private String name;
    /**
     * Kept as a plain string; the setter does not check it against any ISO list.
     */
    private String currencyISOCode;
    /**
     * The four length bounds are ints that default to 0, so an unset bound reads as 0 rather than
     * null.
     */
    private int phoneNumberMaxLength;
    private int phoneNumberMinLength;
    private int areaCodeMaxLength;
    private int areaCodeMinLength;
    private String instructions;
    /**
     * Stored as text and never parsed as a URL here.
     */
    private String statusUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrencyISOCode() {
        return currencyISOCode;
    }

    public void setCurrencyISOCode(String currencyISOCode) {
        this.currencyISOCode = currencyISOCode;
    }

    public int getPhoneNumberMaxLength() {
        return phoneNumberMaxLength;
    }

    public void setPhoneNumberMaxLength(int phoneNumberMaxLength) {
        this.phoneNumberMaxLength = phoneNumberMaxLength;
    }

    public int getPhoneNumberMinLength() {
        return phoneNumberMinLength;
    }

    public void setPhoneNumberMinLength(int phoneNumberMinLength) {
        this.phoneNumberMinLength = phoneNumberMinLength;
    }

    public int getAreaCodeMaxLength() {
        return areaCodeMaxLength;
    }

    public void setAreaCodeMaxLength(int areaCodeMaxLength) {
        this.areaCodeMaxLength = areaCodeMaxLength;
    }

    public int getAreaCodeMinLength() {
        return areaCodeMinLength;
    }

    public void setAreaCodeMinLength(int areaCodeMinLength) {
        this.areaCodeMinLength = areaCodeMinLength;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }
}
