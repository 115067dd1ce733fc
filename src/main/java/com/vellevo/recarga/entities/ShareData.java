package com.vellevo.recarga.entities;

/**
 * What to share: subject, text and link. requestCode is set by the screen that starts the share,
 * to tell its result apart.
 */
public class ShareData {

    private String subject;
    private String text;
    private String url;
    private int requestCode;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
