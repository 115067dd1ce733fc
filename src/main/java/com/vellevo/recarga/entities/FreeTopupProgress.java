/*
 * Plain data holder with no logic beyond getters and setters. ProgressInfo groups the display
 * strings, a progress number and a bar flag. The outer class pairs one ProgressInfo with a
 * receipt, a list of offers and two flags, each read and written independently.
 */
package com.vellevo.recarga.entities;

import java.util.List;

public class FreeTopupProgress {

    /**
     * Every field is a wrapper type, so an unset value reads as null rather than false or 0.
     * Callers that unbox getShowProgressBar or getProgress into primitives must check for null
     * first.
     */
    public static class ProgressInfo {
        private String message;
        private String progressText;
        private Boolean showProgressBar;
        /**
         * No range is enforced here; whatever Integer is set comes back unchanged, including null
         * or negative values.
         */
        private Integer progress;
        private String description;
        private String notificationMsg;
        private String notificationTitle;
        private String installedTitle;
        private String verifiedTitle;

        public String getMessage() {
            return message;
        }

        // The value is not stored.
        public void setMessage(String message) {
        }

        public String getProgressText() {
            return progressText;
        }

        public void setProgressText(String progressText) {
            this.progressText = progressText;
        }

        public Boolean getShowProgressBar() {
            return showProgressBar;
        }

        public void setShowProgressBar(Boolean showProgressBar) {
            this.showProgressBar = showProgressBar;
        }

        public Integer getProgress() {
            return progress;
        }

        public void setProgress(Integer progress) {
            this.progress = progress;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getNotificationTitle() {
            return notificationTitle;
        }

        public void setNotificationTitle(String notificationTitle) {
            this.notificationTitle = notificationTitle;
        }

        public String getNotificationMsg() {
            return notificationMsg;
        }

        public void setNotificationMsg(String notificationMsg) {
            this.notificationMsg = notificationMsg;
        }

        public String getInstalledTitle() {
            return installedTitle;
        }

        public void setInstalledTitle(String installedTitle) {
            this.installedTitle = installedTitle;
        }

        public String getVerifiedTitle() {
            return verifiedTitle;
        }

        public void setVerifiedTitle(String verifiedTitle) {
            this.verifiedTitle = verifiedTitle;
        }
    }

    private ProgressInfo progressInfo;
    private FreeTopupReceipt freeTopupReceipt;
    /**
     * Stored and returned by reference, so changes made through the getter's list show up in this
     * object. It is null until set.
     */
    private List<AppOffer> eligibleAppOffers;
    /**
     * Primitive, so it reads false when never set.
     */
    private boolean showVerifyPhone;
    /**
     * Starts true, unlike showVerifyPhone, so an instance whose setWinCredit is never called
     * reports isWinCredit() as true.
     */
    private boolean winCredit = true;

    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    public void setProgressInfo(ProgressInfo progressInfo) {
        this.progressInfo = progressInfo;
    }

    public FreeTopupReceipt getFreeTopupReceipt() {
        return freeTopupReceipt;
    }

    public void setFreeTopupReceipt(FreeTopupReceipt freeTopupReceipt) {
        this.freeTopupReceipt = freeTopupReceipt;
    }

    public List<AppOffer> getEligibleAppOffers() {
        return eligibleAppOffers;
    }

    public void setEligibleAppOffers(List<AppOffer> eligibleAppOffers) {
        this.eligibleAppOffers = eligibleAppOffers;
    }

    public boolean isShowVerifyPhone() {
        return showVerifyPhone;
    }

    public void setShowVerifyPhone(boolean showVerifyPhone) {
        this.showVerifyPhone = showVerifyPhone;
    }

    public boolean isWinCredit() {
        return winCredit;
    }

    public void setWinCredit(boolean winCredit) {
        this.winCredit = winCredit;
    }
}
