/*
 * Has no setter, so only reflection, such as a JSON deserializer, can fill the URL.
 */
package com.vellevo.recarga.entities;

public class StartUrl {

    private String startUrl;

    public String getStartUrl() {
        return startUrl;
    }
}
