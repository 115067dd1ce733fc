package com.vellevo.recarga.entities;

/**
 * Share offer on a receipt: the button label and what it shares.
 */
public class ShareInfo {

    private String label;
    private ShareData shareData;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ShareData getShareData() {
        return shareData;
    }

    public void setShareData(ShareData shareData) {
        this.shareData = shareData;
    }
}
