/*
 * Holds a user's account data as plain mutable fields behind getters and setters, plus an optional
 * nested subscription record. Two checks read that record. isSubscripted needs a status that maps
 * to ENABLED, while hasAvailableSubscription needs only a product. The nested UserSubscription
 * carries an id, an integer status, a product and an Offline part that groups two shopping-cart
 * items with a subscription constraint. No setter checks or copies its argument, so callers share
 * any list or nested object they pass in.
 */
package com.vellevo.recarga.entities;

import java.util.List;

public class User {
    private boolean receivePromotions;
    /**
     * A bare long with no range check; it is 0 until set and is kept apart from
     * emailConfirmationStatus.
     */
    private long status;
    private long userId;
    private long affnId;
    private long affnSubId;
    private long emailConfirmationStatus;
    /**
     * All of these strings are null on a new instance until their setters run.
     */
    private String cellPhone, verifiedCellPhone, firstName, lastName, homePhone, language, country, email;
    private String confirmedEmail;
    /**
     * Null until set, not an empty list; callers iterating it must check for null first.
     */
    private List<String> verifiedPhones;
    private boolean receivePinlessLowBalanceNotifications;
    private boolean rewardedWithFreeTopup;
    /**
     * Null means the user has no subscription record, and both subscription checks then return
     * false.
     */
    private UserSubscription subscription;
    private boolean showExitDialog;

    /**
     * The flag and the offline subscription id are set separately and nothing here keeps them
     * consistent. The id is a boxed Long, so it can be null whatever the flag says.
     */
    private boolean subscribedWhileOffline;
    private Long offlineSubscriptionId;

    public UserSubscription getSubscription() {
        return subscription;
    }

    /**
     * True only when a subscription exists, its status is non-null and Subscription.Status.fromInt
     * maps that status to ENABLED. The null checks come first, so a missing record or status gives
     * false before fromInt is reached. Example: a record with status null and a product set gives
     * false here but true from hasAvailableSubscription.
     */
    public boolean isSubscripted() {
        return getSubscription() != null && getSubscription().getStatus() != null && Subscription.Status.fromInt(getSubscription().getStatus()) == Subscription.Status.ENABLED;
    }

    /**
     * Looks only at the product. A subscription whose status is null or not ENABLED still counts
     * when a product is set, so this can be true while isSubscripted is false.
     */
    public boolean hasAvailableSubscription() {
        return getSubscription() != null && getSubscription().getProduct() != null;
    }

    public long getUserId() {
        return this.userId;
    }

    public void setUserId(final long userId) {
        this.userId = userId;
    }

    public long getAffnSubId() {
        return this.affnSubId;
    }

    public void setAffnSubId(final long affnSubId) {
        this.affnSubId = affnSubId;
    }
    
    public long getEmailConfirmationStatus() {
		return emailConfirmationStatus;
	}

	public void setEmailConfirmationStatus(long emailConfirmationStatus) {
		this.emailConfirmationStatus = emailConfirmationStatus;
	}

	public String getConfirmedEmail() {
		return confirmedEmail;
	}

	public void setConfirmedEmail(String confirmedEmail) {
		this.confirmedEmail = confirmedEmail;
	}

	public long getStatus() {
        return this.status;
    }

    public void setStatus(final long status) {
        this.status = status;
    }

    public String getHomePhone() {
        return this.homePhone;
    }

    public void setHomePhone(final String homePhone) {
        this.homePhone = homePhone;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getCellPhone() {
        return this.cellPhone;
    }

    public void setCellPhone(final String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getVerifiedCellPhone() {
        return verifiedCellPhone;
    }

    public void setVerifiedCellPhone(String verifiedCellPhone) {
        this.verifiedCellPhone = verifiedCellPhone;
    }

    public List<String> getVerifiedPhones() {
        return verifiedPhones;
    }

    public void setVerifiedPhones(List<String> verifiedPhones) {
        this.verifiedPhones = verifiedPhones;
    }

    public boolean isReceivePromotions() {
        return this.receivePromotions;
    }

    public void setReceivePromotions(final boolean receivePromotions) {
        this.receivePromotions = receivePromotions;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public long getAffnId() {
        return this.affnId;
    }

    public void setAffnId(final long affnId) {
        this.affnId = affnId;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public boolean isReceivePinlessLowBalanceNotifications() {
        return receivePinlessLowBalanceNotifications;
    }

    public void setReceivePinlessLowBalanceNotifications(final boolean receivePinlessLowBalanceNotifications) {
        this.receivePinlessLowBalanceNotifications = receivePinlessLowBalanceNotifications;
    }

    public boolean isRewardedWithFreeTopup() {
        return rewardedWithFreeTopup;
    }

    public void setRewardedWithFreeTopup(final boolean rewardedWithFreeTopup) {
        this.rewardedWithFreeTopup = rewardedWithFreeTopup;
    }

    public boolean isShowExitDialog() {
        return showExitDialog;
    }

    public void setShowExitDialog(final boolean showExitDialog) {
        this.showExitDialog = showExitDialog;
    }

    public void setSubscribedWhileOffline(boolean subscribedWhileOffline) {
        this.subscribedWhileOffline = subscribedWhileOffline;
    }

    public boolean subscribedWhileOffline() {
        return subscribedWhileOffline;
    }

    public Long getOfflineSubscriptionId() {
        return offlineSubscriptionId;
    }

    public void setOfflineSubscriptionId(Long offlineSubscriptionId) {
        this.offlineSubscriptionId = offlineSubscriptionId;
    }

    /**
     * Subscription record nested in User; every field may be null, and User's checks read only
     * status and product.
     */
    public static class UserSubscription {
        private String id;
        /**
         * Boxed so that an absent status stays null; isSubscripted decodes it with
         * Subscription.Status.fromInt.
         */
        private Integer status;
        private Offline offline;
        private Subscription.Product product;

        public String getId() {
            return id;
        }

        public void setId(final String id) {
            this.id = id;
        }

        public Integer getStatus() {
            return status;
        }

        public void setStatus(final Integer status) {
            this.status = status;
        }

        public Offline getOffline() {
            return offline;
        }

        public void setOffline(Offline offline) {
            this.offline = offline;
        }

        public Subscription.Product getProduct() {
            return product;
        }

        public void setProduct(Subscription.Product product) {
            this.product = product;
        }

        /**
         * Groups the limit item, the discount item and the constraint of an offline subscription;
         * each is null until set.
         */
        public static class Offline {
            private ShoppingCart.Item limitItem;
            private ShoppingCart.Item discountItem;
            private Subscription.Constraint constraint;

            public ShoppingCart.Item getLimitItem() {
                return limitItem;
            }

            public void setLimitItem(final ShoppingCart.Item limitItem) {
                this.limitItem = limitItem;
            }

            public ShoppingCart.Item getDiscountItem() {
                return discountItem;
            }

            public void setDiscountItem(final ShoppingCart.Item discountItem) {
                this.discountItem = discountItem;
            }

            public Subscription.Constraint getConstraint() {
                return constraint;
            }

            public void setConstraint(final Subscription.Constraint constraint) {
                this.constraint = constraint;
            }
        }
    }
}
