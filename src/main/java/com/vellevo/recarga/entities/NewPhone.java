/*
 * Holds the parts of a phone number as entered or picked, together with what is needed to top it
 * up. Number, area code and country code are separate strings kept beside a formatted form. The
 * formatted form is stored as given, not built from those parts. The class only stores values, so
 * callers keep the fields consistent with one another.
 */
package com.vellevo.recarga.entities;

/**
 * A number being entered or picked, before it becomes a saved Phone. For an international top-up,
 * sourceCountryCode is the sender's country and countryCode the destination's; providerId and
 * cardId carry a provider or card chosen beforehand, and discountCoupon a coupon from a link.
 */
public class NewPhone {

    private String number;
    private String areaCode;
    private String countryCode;
    /**
     * Not rebuilt from number, areaCode or countryCode; a caller that changes them must set this
     * again.
     */
    private String formattedNumber;
    private String label;
    /**
     * Free text naming where the number came from; nothing here checks it.
     */
    private String source;
    private String discountCoupon;
    private String providerId;
    /**
     * Boxed, so null means no card was chosen beforehand, just as a null providerId means no
     * provider.
     */
    private Long cardId;
    private String sourceCountryCode;
    /**
     * Primitive, so a new instance reads false until setIsInternational runs.
     */
    private boolean international;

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

    public String getFormattedNumber() {
        return formattedNumber;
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

    public String getDiscountCoupon() {
        return discountCoupon;
    }

    public void setDiscountCoupon(String discountCoupon) {
        this.discountCoupon = discountCoupon;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public Long getCardId() {
        return cardId;
    }

    public void setCardId(Long cardId) {
        this.cardId = cardId;
    }

    public String getSourceCountryCode() {
        return sourceCountryCode;
    }

    public void setSourceCountryCode(String sourceCountryCode) {
        this.sourceCountryCode = sourceCountryCode;
    }

    public boolean isInternational() {
        return international;
    }

    /**
     * The setter is named setIsInternational while the getter is isInternational, so callers must
     * use these exact names.
     */
    public void setIsInternational(boolean international) {
        this.international = international;
    }
}
