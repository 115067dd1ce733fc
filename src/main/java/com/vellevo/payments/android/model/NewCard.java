package com.vellevo.payments.android.model;

/**
 * A card as the user enters it, before it is saved, and as the tokenizer answers it. The expiry
 * date is "MM/yy".
 */
public class NewCard extends AbstractCard {

    private String number;
    private String bin;
    private String last4;
    private String securityCode;
    private Person cardholder;
    private CardInfo cardInfo;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Set by the tokenizer, which answers with the card's BIN and last digits instead of its number.
     */
    public String getBin() {
        return bin;
    }

    public String getLast4() {
        return last4;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public Person getCardholder() {
        return cardholder;
    }

    public void setCardholder(Person cardholder) {
        this.cardholder = cardholder;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }
}
