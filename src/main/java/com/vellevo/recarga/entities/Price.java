/*
 * Represents one selectable amount option. It keeps the display text, an optional exact numeric
 * value and flags for default and automatic selection. It also holds an installments label, a
 * target, a currency and ids. When no numeric value was set, getValue works one out from the
 * display text. The class is Serializable, so instances can be passed in Bundles or Intents.
 */
package com.vellevo.recarga.entities;

import java.io.Serializable;
import java.math.BigDecimal;

public class Price implements Serializable {
    private Long priceId;
    private String amount;
    private BigDecimal value;
    private String extraCharge;
    /**
     * Both flags are false until set; nothing in this class enforces that only one price is the
     * default.
     */
    private boolean defaultPrice = false;
    private boolean autoSelected = false;
    private String installmentsLabel;
    /**
     * Defaults to "all" when no target is given.
     */
    private String target = "all";
    private Long extraInfoId;
    private String currency;

    public Price(){

    }

    public Price(String text, BigDecimal value) {
        this.amount = text;
        this.value = value;
    }

    public Price(String amount) {
        this.amount = amount;
    }

    public boolean isDefaultPrice() {
        return defaultPrice;
    }

    public void setDefaultPrice(boolean defaultPrice) {
        this.defaultPrice = defaultPrice;
    }

    public boolean isAutoSelected(){
        return autoSelected;
    }

    public void setAutoSelected(boolean autoSelected) {
        this.autoSelected = autoSelected;
    }

    public String getExtraCharge() {
        return extraCharge;
    }

    public void setExtraCharge(String extraCharge) {
        this.extraCharge = extraCharge;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public Long getPriceId() {
        return priceId;
    }

    public void setPriceId(Long priceId) {
        this.priceId = priceId;
    }

    public String getInstallmentsLabel() {
        return installmentsLabel;
    }

    public void setInstallmentsLabel(String installmentsLabel) {
        this.installmentsLabel = installmentsLabel;
    }

    /**
     * An explicitly set value takes priority. Otherwise the text is parsed on each call and
     * nothing is cached. Commas become dots, then everything except digits and dots is dropped.
     * For example, "$10,50" becomes "$10.50", then "10.50", which parses to 10.50.
     */
    public BigDecimal getValue() {
        if(value != null){
            return value;
        }

        try {
            // Text with no digits, or with more than one dot after cleanup, fails to parse and
            // yields null. A null amount throws NullPointerException here, which this catch does
            // not handle.
            return new BigDecimal(amount.replaceAll("[,]", ".").replaceAll("[^\\d.]", ""));
        }catch (NumberFormatException e){
            return null;
        }

    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public Long getExtraInfoId() {
        return extraInfoId;
    }

    public void setExtraInfoId(Long extraInfoId) {
        this.extraInfoId = extraInfoId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * String conversion gives the display text, which can be null.
     */
    @Override
    public String toString() {
        return amount;
    }
}
