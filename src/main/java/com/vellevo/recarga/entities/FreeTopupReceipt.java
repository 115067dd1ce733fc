/*
 * Holds a free top-up receipt for display: a title and message, the credit won, whether a bonus is
 * still available, and the buttons to show. Values are only stored and returned.
 */
package com.vellevo.recarga.entities;

import java.util.List;

/**
 * Receipt for a free top-up won by installing apps. creditWon is the amount text, as shown.
 */
public class FreeTopupReceipt {

    private String title;
    private String message;
    /**
     * A String, so the amount is shown exactly as sent and never used in arithmetic here.
     */
    private String creditWon;
    /**
     * Primitive, so it reads false unless set.
     */
    private boolean bonusAvailable;
    /**
     * The setter keeps the given list itself, so it may be null.
     */
    private List<CallToAction> callToActions;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreditWon() {
        return creditWon;
    }

    public void setCreditWon(String creditWon) {
        this.creditWon = creditWon;
    }

    public boolean isBonusAvailable() {
        return bonusAvailable;
    }

    public void setBonusAvailable(boolean bonusAvailable) {
        this.bonusAvailable = bonusAvailable;
    }

    public List<CallToAction> getCallToActions() {
        return callToActions;
    }

    public void setCallToActions(List<CallToAction> callToActions) {
        this.callToActions = callToActions;
    }
}
