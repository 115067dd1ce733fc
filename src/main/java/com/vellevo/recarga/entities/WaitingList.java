/*
 * Holds a waiting-queue state as plain fields: two flags, a total and a position kept as strings,
 * share data and a label.
 */
package com.vellevo.recarga.entities;

public class WaitingList {

    private boolean inQueue;
    private boolean isLive;
    /**
     * Total and position are strings, not numbers, so any arithmetic or comparison needs parsing
     * by the caller. Both are null until set.
     */
    private String total;
    private String position;
    private ShareData shareData;
    private String label;

    public boolean isInQueue() {
        return inQueue;
    }

    public void setInQueue(boolean inQueue) {
        this.inQueue = inQueue;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public ShareData getShareData() {
        return shareData;
    }

    public void setShareData(final ShareData shareData) {
        this.shareData = shareData;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }
}
