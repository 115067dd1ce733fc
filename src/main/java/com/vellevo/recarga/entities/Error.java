package com.vellevo.recarga.entities;

/**
 * Error details passed to the screen that handles an error's redirect. Every field may be null.
 * Callers name this class fully qualified, since it shares its simple name with java.lang.Error.
 */
public class Error {

    private String title;
    private String message;
    private String action;
    private String description;
    private String redirectUrl;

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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
