package com.vellevo.recarga.entities;

/**
 * A step a referred friend has taken, identified by id, for example "download_app" or "topup".
 */
public class ReferredAction {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
