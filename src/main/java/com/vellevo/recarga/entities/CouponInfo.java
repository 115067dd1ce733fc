/*
 * Coupon details for display: discount text, title, discount amount, and a flag for whether a
 * price should be picked automatically, each with a plain getter and setter.
 */
package com.vellevo.recarga.entities;

public class CouponInfo {

    private String discountInfo;
    private String title;
    /**
     * The amount is a string and is never parsed here.
     */
    private String discountAmount;
    /**
     * Stays false until the setter changes it.
     */
    private boolean autoSelectPrice = false;

    public String getDiscountInfo() {
        return discountInfo;
    }

    public void setDiscountInfo(String discountInfo) {
        this.discountInfo = discountInfo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    public boolean isAutoSelectPrice() {
        return autoSelectPrice;
    }

    public void setAutoSelectPrice(boolean autoSelectPrice) {
        this.autoSelectPrice = autoSelectPrice;
    }
}
