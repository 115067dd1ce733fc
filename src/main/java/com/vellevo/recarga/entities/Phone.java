package com.vellevo.recarga.entities;

import android.text.TextUtils;

import com.vellevo.recarga.util.Utils;

import java.util.List;

/**
 * A phone the user tops up: a saved one (with an id) or one read from the SIM (id null). prices
 * holds the offers of its operator for its area code, when known.
 */
public class Phone {

    private Long id;
    private String number;
    private String areaCode;
    private String countryCode;
    private String formattedNumber;
    private String label;
    private String source;
    private String operator;
    private String operatorId;
    private Long priceId;
    private List<Price> prices;
    private String photoUri;
    private String type;
    /**
     * 0 marks "no background chosen yet"; see getDefaultRandomBkg().
     */
    private int defaultRandomBkg = 0;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Without a stored formatted number, falls back to area code plus number, or the bare number
     * when there is no area code. For example "11" and "987654321" give "11987654321".
     */
    public String getFormattedNumber() {
        if (!TextUtils.isEmpty(formattedNumber)) {
            return formattedNumber;
        }
        if (!TextUtils.isEmpty(areaCode) && number != null) {
            return areaCode + number;
        }
        return number;
    }

    public void setFormattedNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public Long getPriceId() {
        return priceId;
    }

    public void setPriceId(Long priceId) {
        this.priceId = priceId;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * The contact's phone type label, such as "Mobile", when the number matches a contact.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Chosen lazily on the first call and cached, as in Contact.
     */
    public int getDefaultRandomBkg() {
        if (defaultRandomBkg == 0)
            defaultRandomBkg = Utils.getDefaultRandomBkg();
        return defaultRandomBkg;
    }

    /**
     * The number as shown under a label.
     */
    @Override
    public String toString() {
        return getFormattedNumber();
    }
}
