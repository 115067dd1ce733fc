package com.vellevo.payments.android.model;

/**
 * One way of splitting a payment, as offered by the server. Descriptions are HTML.
 */
public class Installment {

    private Long id;
    private String description;
    private String totalDescription;
    private Boolean defaultSelection;

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getTotalDescription() {
        return totalDescription;
    }

    public Boolean getDefaultSelection() {
        return defaultSelection;
    }

    public void setDefaultSelection(Boolean defaultSelection) {
        this.defaultSelection = defaultSelection;
    }
}
