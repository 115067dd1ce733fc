/*
 * Plain data holder for one app offer: links to download and open the app, offer and campaign ids,
 * package name and size, display texts, a bid, tracking URLs and three flags. Each field is set
 * and read only through its own getter and setter, with no checks. isClickURlBroken is the only
 * method that inspects a value.
 */
package com.vellevo.recarga.entities;

import android.text.TextUtils;

public class AppOffer {

    private String downloadUri;
    private String openUri;
    private String offerId;
    private String campaignId;
    private String packageName;
    /**
     * Size and rating are kept as text, exactly as given, and are not parsed into numbers.
     */
    private String packageSize;
    private String title;
    private String description;
    private String rating;
    /**
     * This is a boxed Float, so it stays null until set, and callers that unbox it must check for
     * null first.
     */
    private Float bid;
    private String impressionURL;
    private String clickURL;
    private String creativeURL;
    /**
     * The three flags start false and change only through their setters.
     */
    private boolean installed;
    private boolean opened;
    private boolean winCredit;

    public String getDownloadUri() {
        return downloadUri;
    }

    public void setDownloadUri(String downloadUri) {
        this.downloadUri = downloadUri;
    }

    public String getOpenUri() {
        return openUri;
    }

    public void setOpenUri(String openUri) {
        this.openUri = openUri;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public Float getBid() {
        return bid;
    }

    public void setBid(Float bid) {
        this.bid = bid;
    }


    public String getImpressionURL() {
        return impressionURL;
    }

    public void setImpressionURL(String impressionURL) {
        this.impressionURL = impressionURL;
    }

    public String getClickURL() {
        return clickURL;
    }

    public void setClickURL(String clickURL) {
        this.clickURL = clickURL;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getCreativeURL() {
        return creativeURL;
    }

    public void setCreativeURL(String creativeURL) {
        this.creativeURL = creativeURL;
    }

    public boolean getInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean getOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public boolean isWinCredit() {
        return winCredit;
    }

    public void setWinCredit(boolean winCredit) {
        this.winCredit = winCredit;
    }

    public String getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }

    /**
     * Returns true for a null or empty click URL, and also for text that begins with the literal
     * word "null", such as "null?id=7". A URL starting with http returns false. isEmpty runs
     * first, so startsWith is never called on null.
     */
    public boolean isClickURlBroken() {
        return TextUtils.isEmpty(clickURL) || clickURL.startsWith("null");
    }
}
