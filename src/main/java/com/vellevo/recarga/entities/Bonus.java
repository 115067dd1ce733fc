/*
 * Plain data holder for a bonus top-up offer: one flag and three display texts, each set through
 * its setter and returned unchanged.
 */
package com.vellevo.recarga.entities;

/**
 * Bonus top-up offer. bonus is false when the user has no bonus to use.
 */
public class Bonus {

    /**
     * Primitive, so it reads false when never set, while title, subtitle and message stay null
     * until set.
     */
    private boolean bonus;
    private String title;
    private String subtitle;
    private String message;

    public boolean isBonus() {
        return bonus;
    }

    public void setBonus(boolean bonus) {
        this.bonus = bonus;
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
}
