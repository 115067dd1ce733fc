/*
 * Holds two regular expressions as plain strings, one for an SMS sender and one for message text;
 * nothing here compiles or applies them.
 */
package com.vellevo.recarga.entities;

public class SmsDataValidations {

    private String senderRegex;

    private String textRegex;

    public String getSenderRegex() {
        return senderRegex;
    }

    public void setSenderRegex(String senderRegex) {
        this.senderRegex = senderRegex;
    }

    public String getTextRegex() {
        return textRegex;
    }

    public void setTextRegex(String textRegex) {
        this.textRegex = textRegex;
    }
}
