/*
 * Pairs a card with the security code entered for it and marks whether it was just added. That
 * mark lapses thirty seconds after it was stamped.
 */
package com.vellevo.payments.android.model;

public class CardAndSecurityCode {

    private static long RECENTLY_ADDED_TTL = 30 * 1000L;    // 30sec

    private Card card;
    private String securityCode;
    private boolean recentlyAdded;
    private long recentlyAddedTs = 0;

    public CardAndSecurityCode() {
    }

    public CardAndSecurityCode(Card card, String securityCode) {
        this(card, securityCode, false);
    }

    public CardAndSecurityCode(Card card, String securityCode, boolean recentlyAdded) {
        this();
        this.card = card;
        this.securityCode = securityCode;
        this.recentlyAdded = recentlyAdded;
        if (recentlyAdded) {
            this.recentlyAddedTs = System.currentTimeMillis();
        }
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public boolean isRecentlyAdded() {
        // Needs both the flag and a stamp no older than the TTL. Stamped at time t, it reads true
        // up to t+30000 ms inclusive and false from t+30001. A flag set without a stamp keeps the
        // timestamp at 0, so it reads false.
        return recentlyAdded && System.currentTimeMillis() - recentlyAddedTs <= RECENTLY_ADDED_TTL;
    }

    public void setRecentlyAddedTimestamp(long timestamp) {
        this.recentlyAddedTs = timestamp;
        // Setting any timestamp also raises the flag, so a caller can restart the window.
        recentlyAdded = true;
    }
}
