/*
 * Holds a tip's texts, image link and button settings with plain getters and setters and no logic
 * between them, so every value reads back exactly as it was set.
 */
package com.vellevo.recarga.entities;

/**
 * A "did you know" tip shown in dialogs, found by name. The positive action opens
 * positiveActionUrl; either button is shown only when its text is set.
 */
public class Tip {

    private String name;
    private String title;
    private String subtitle;
    private String message;
    /**
     * A link to the image rather than image data; loading it is left to whoever shows the tip.
     */
    private String imageUrl;
    /**
     * The positive button's text, not its action; the action itself is opening positiveActionUrl.
     */
    private String positiveAction;
    private String positiveActionUrl;
    /**
     * The dismiss button's text; like positiveAction, leaving it unset keeps that button hidden.
     */
    private String dismissText;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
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

    public String getPositiveAction() {
        return positiveAction;
    }

    public void setPositiveAction(String positiveAction) {
        this.positiveAction = positiveAction;
    }

    public String getPositiveActionUrl() {
        return positiveActionUrl;
    }

    public void setPositiveActionUrl(String positiveActionUrl) {
        this.positiveActionUrl = positiveActionUrl;
    }

    public String getDismissText() {
        return dismissText;
    }

    public void setDismissText(String dismissText) {
        this.dismissText = dismissText;
    }
}
