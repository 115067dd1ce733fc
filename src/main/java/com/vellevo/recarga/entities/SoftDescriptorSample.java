package com.vellevo.recarga.entities;

/**
 * A charge as it appears on a card statement, used to verify the card: its date in milliseconds,
 * the amount text and the start of the statement descriptor.
 */
public class SoftDescriptorSample {

    private Long date;
    private String amount;
    private String softDescriptorPrefix;

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getSoftDescriptorPrefix() {
        return softDescriptorPrefix;
    }

    public void setSoftDescriptorPrefix(String softDescriptorPrefix) {
        this.softDescriptorPrefix = softDescriptorPrefix;
    }
}
