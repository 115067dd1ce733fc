package com.vellevo.recarga.entities;

/**
 * Named item with a logo, listed by LogoItemAdapter. The logo url may name a bundled drawable or
 * an absolute image url.
 */
public class LogoItem {

    private String name;
    private String logoUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
