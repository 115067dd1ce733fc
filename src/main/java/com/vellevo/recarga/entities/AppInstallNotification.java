package com.vellevo.recarga.entities;

/**
 * Notification shown after an offered app is installed or opened. A null or non-positive delay
 * means it is shown at once.
 */
public class AppInstallNotification {

    private String title;
    private String message;
    private String image;
    /**
     * Milliseconds to wait before showing; boxed so that a missing delay stays null.
     */
    private Long delay;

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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Long getDelay() {
        return delay;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }
}
