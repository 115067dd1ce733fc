/*
 * Holds a bought coupon as read from the server, with nested holders for the deal it came from and
 * for its owner. It can also format its expiry date in the device's date format.
 */
package com.ixdelio.android.lib.entities;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * A bought coupon. validTo is in seconds since the epoch.
 */
public class Coupon {
    private Long id;
    private Deal deal;
    private String couponText;
    private String deliveryCode;
    private String reservationCode;
    private Owner owner;
    /**
     * A primitive, so a coupon without this value reads as 0.
     */
    private long validTo;

    public Long getId() {
        return id;
    }

    public Deal getDeal() {
        return deal;
    }

    public String getCouponText() {
        return couponText;
    }

    public String getDeliveryCode() {
        return deliveryCode;
    }

    public String getReservationCode() {
        return reservationCode;
    }

    public Owner getOwner() {
        return owner;
    }

    public long getValidTo() {
        return validTo;
    }

    public String getValidToString(Context context) {
        // Seconds become milliseconds for Date: 1,000 becomes 1,000,000. The result is then
        // formatted with the device's short date format for the given context.
        return DateFormat.getDateFormat(context).format(new Date(validTo * 1000L));
    }

    /**
     * Sent lower-cased as the coupon list's filter.
     */
    public enum Status {
        NOT, EXPIRED
    }

    /**
     * Only the id, title and image the coupon needs from its deal, separate from the full Item.
     */
    public static class Deal {
        private Long id;
        private String title;
        private Image image;

        public Long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Image getImage() {
            return image;
        }
    }

    public static class Owner {
        private String firstName;
        private String lastName;
        private String document;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getDocument() {
            return document;
        }
    }
}
