package com.vellevo.recarga.entities;

/**
 * A button with a label and an optional app or web url to open.
 */
public class CallToAction {

    private String label;
    private String url;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
