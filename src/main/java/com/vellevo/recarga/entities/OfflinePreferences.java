/*
 * Holds offline-payment preferences as plain strings: an extra charge, a service number, a message
 * replacement and a separator for SMS text. The separator starts as "*" while the other fields
 * start null. Its accessors are named getSMSTextSeparator and setSMSTextSeparator rather than
 * after the field.
 */
package com.vellevo.recarga.entities;

public class OfflinePreferences {

    private String extraCharge;
    private String serviceNumber;
    private String messageReplacement;
    /**
     * Default separator used until setSMSTextSeparator replaces it; the setter also accepts null.
     */
    private String separator = "*";

    public String getExtraCharge() {
        return extraCharge;
    }

    public void setExtraCharge(String extraCharge) {
        this.extraCharge = extraCharge;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getMessageReplacement() {
        return messageReplacement;
    }

    public void setMessageReplacement(String messageReplacement) {
        this.messageReplacement = messageReplacement;
    }

    public String getSMSTextSeparator() {
        return separator;
    }

    public void setSMSTextSeparator(String separator) {
        this.separator = separator;
    }
}
