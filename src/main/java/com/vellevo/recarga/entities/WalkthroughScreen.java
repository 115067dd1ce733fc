/*
 * Plain data holder for one onboarding page: four string fields, each with a getter and setter
 * that store and return the value as given, with no checks, so any of them may be null.
 */
package com.vellevo.recarga.entities;

import java.io.Serializable;

/**
 * One onboarding page, picked by id. Travels in an ArrayList extra, so it is Serializable.
 */
public class WalkthroughScreen implements Serializable {

    /**
     * The id picks the page; nothing here checks that it is set or that ids differ between pages.
     */
    private String id;
    private String title;
    private String message;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
