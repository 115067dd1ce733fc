/*
 * Models one order as a bean with a numeric status code, a cached display State and many optional
 * detail fields, plus nested types for popups, cross-sell offers, notices and receipt details.
 * setStatus maps the code onto a State. getState derives it lazily when only the code is present,
 * so getImage and getTint, which switch on getState, still get a value for a status stored without
 * setStatus. A State given to setState stays until the next setStatus replaces it. Cross-sell
 * items expose their confirmation dialog's title, lines and fields through delegating accessors,
 * which need the dialog to be present.
 */
package com.vellevo.recarga.entities;

import android.content.Context;

import com.vellevo.recarga.R;

import java.util.List;

public class Order {

    /**
     * Status codes understood by setStatus, in a low group 0–5 and a group 101–103. SELECTED has
     * no case in setStatus, so an order with status 0 falls into the default branch and reads as
     * ORDER_REJECTED.
     */
    public static final int SELECTED = 0;
    public static final int CCERROR = 1;
    public static final int ALERT = 2;
    public static final int ADMIN_PENDING = 3;
    public static final int PENDING = 4;
    public static final int BLOCKED = 5;
    public static final int APPROVED = 101;
    public static final int REJECTED = 102;
    public static final int FRAUD = 103;

    private Long orderId;
    /**
     * Boxed, so it can be null. In that case getState returns null unless a State was set
     * directly.
     */
    private Long status;
    private String title;
    private String details;
    /**
     * delayed starts true, while free, utilities and shopping start false; only their setters
     * change them.
     */
    private boolean delayed = true;
    private boolean free = false;
    private boolean utilities = false;
    private boolean shopping = false;

    private Long itemsCount;
    private String products;
    private String paySumma;
    /**
     * amount and formattedAmount are set independently; nothing here derives one from the other.
     */
    private Float amount;
    private String formattedAmount;
    private String type;
    private String statusDescription;
    private String statusDetails;
    private String linkButtonLabel;
    private String linkButtonUrl;
    private String creationDate;
    /**
     * creationDate and creationDateMillis are separate fields set independently; neither is
     * computed from the other.
     */
    private Long creationDateMillis;
    private CreditCard creditCard;
    private ShoppingCart shoppingCart;
    private boolean showIdentificationOptions;
    private CrossSells crossSells;
    private String cvc;
    private boolean showLinkToProgrammedTopups;
    private boolean showLinkToCredit;
    private List<PopupOption> popupOptions;
    private List<CallToAction> callToActions;
    private boolean progTopUpShown;
    private String userType;
    private boolean hideAllPopups;
    private String receiptScreen;
    private ExtraDetails extraDetails;
    private Notice notice;
    private OfflinePayment offlinePayment;
    private String instructions;
    private boolean nonCancellable;
    private boolean detailsAvailable;
    private ShareInfo shareInfo;
    private String attributedKid;

    /**
     * Display state, derived from status by setStatus or assigned directly by setState. It stays
     * null until one of them runs or until getState derives it.
     */
    private State state;

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public Long getStatus() {
        return status;
    }

    // Derives the display state from the status code; unknown codes count as rejected.
    public void setStatus(Long status) {

        // The full Long is stored, but only its int value drives the mapping below.
        this.status = status;

        // status must be non-null, since intValue is called on it. intValue keeps only the low 32
        // bits, so a code outside int range can alias a listed one: 4294967297 becomes 1 (CCERROR)
        // and maps to ORDER_REJECTED.
        switch (status.intValue()) {

            // ADMIN_PENDING (3), ALERT (2) and PENDING (4) all yield ORDER_PENDING. PENDING has a
            // case of its own, but the result is the same.
            case Order.ADMIN_PENDING:
            case Order.ALERT:
                this.state = State.ORDER_PENDING;
                break;

            case Order.PENDING:
                this.state = State.ORDER_PENDING;
                break;

            // CCERROR, REJECTED, FRAUD and BLOCKED yield ORDER_REJECTED, the same state the
            // default branch gives.
            case Order.CCERROR:
            case Order.REJECTED:
            case Order.FRAUD:
            case Order.BLOCKED:
                this.state = State.ORDER_REJECTED;
                break;

            // Only APPROVED (101) yields ORDER_ACCEPTED. No code yields ORDER_OFFLINE; that state
            // comes only from setState.
            case Order.APPROVED:
                this.state = State.ORDER_ACCEPTED;
                break;

            default:
                this.state = State.ORDER_REJECTED;
                break;
        }
    }

    /**
     * On first read, derives state from status when the code was stored without passing through
     * setStatus, and caches it in the field. With both fields null it returns null, and callers
     * that switch on the result, such as getImage and getTint, would then throw a
     * NullPointerException.
     */
    public State getState() {

        if (state == null && status != null) {
            setStatus(status);
        }

        return state;
    }

    /**
     * Overrides the derived state, for example with ORDER_OFFLINE, which setStatus never produces.
     * A later setStatus call replaces it again.
     */
    public void setState(State state) {
        this.state = state;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean isDelayed() {
        return delayed;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public Long getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(Long itemsCount) {
        this.itemsCount = itemsCount;
    }

    public String getProducts() {
        return products;
    }

    public void setProducts(String products) {
        this.products = products;
    }

    public String getPaySumma() {
        return paySumma;
    }

    public void setPaySumma(String paySumma) {
        this.paySumma = paySumma;
    }

    public Float getAmount() {
        return amount;
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public String getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(String statusDetails) {
        this.statusDetails = statusDetails;
    }

    /**
     * Picks an icon resource by state. Accepted gives the favourite icon, pending and offline
     * share the outline error icon, and rejected falls to the default branch. context is not used.
     * Example: status 101 gives ORDER_ACCEPTED and so ic_favorite_white_24dp. getState must be
     * non-null, or the switch throws.
     */
    public int getImage(Context context) {

        int image;
        switch (getState()) {

            case ORDER_ACCEPTED:
                image = R.drawable.ic_favorite_white_24dp;
                break;

            case ORDER_PENDING:
            case ORDER_OFFLINE:
                image = R.drawable.ic_error_outline_white_24dp;
                break;

            default:
                image = R.drawable.ic_not_interested_white_24dp;
                break;
        }

        return image;
    }

    /**
     * Resolves a colour through the context's resources for the current state. context must be
     * non-null, and, as in getImage, getState must return non-null for the switch.
     */
    public int getTint(Context context) {

        int tint;
        switch (getState()) {

            case ORDER_ACCEPTED:
                tint = context.getResources().getColor(R.color.error_color);
                break;

            case ORDER_PENDING:
            case ORDER_OFFLINE:
                tint = context.getResources().getColor(R.color.error_color);
                break;

            default:
                tint = context.getResources().getColor(R.color.error_color);
                break;
        }

        return tint;
    }

    /**
     * Stores only the URL; the label is set separately through setLinkButtonLabel.
     */
    public void setLinkButton(String url) {
        this.linkButtonUrl = url;
    }

    public String getLinkButtonUrl() {
        return this.linkButtonUrl;
    }

    public void setLinkButtonLabel(String label) {
        this.linkButtonLabel = label;
    }

    public String getLinkButtonLabel() {
        return this.linkButtonLabel;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    public CreditCard getCreditCard() {
        return this.creditCard;
    }

    public void setShoppingCart(ShoppingCart shoppingCart) {
        this.shoppingCart = shoppingCart;
    }

    public ShoppingCart getShoppingCart() {
        return shoppingCart;
    }

    public boolean isShowIdentificationOptions() {
        return showIdentificationOptions;
    }

    public void setShowIdentificationOptions(boolean showIdentificationOptions) {
        this.showIdentificationOptions = showIdentificationOptions;
    }

    public CrossSells getCrossSells() {
        return crossSells;
    }

    public void setCrossSells(CrossSells crossSells) {
        this.crossSells = crossSells;
    }

    /**
     * True only when cross sells exist and hold at least one item, so a caller can read the first
     * item without its own null and empty checks.
     */
    public boolean hasCrossSells() {
        return getCrossSells() != null && getCrossSells().getItems() != null && !getCrossSells().getItems().isEmpty();
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public String getCvc() {
        return cvc;
    }

    public boolean isShowLinkToProgrammedTopups() {
        return showLinkToProgrammedTopups;
    }

    public void setShowLinkToProgrammedTopups(boolean showLinkToProgrammedTopups) {
        this.showLinkToProgrammedTopups = showLinkToProgrammedTopups;
    }

    public boolean isShowLinkToCredit() {
        return showLinkToCredit;
    }

    public void setShowLinkToCredit(boolean showLinkToCredit) {
        this.showLinkToCredit = showLinkToCredit;
    }

    public List<PopupOption> getPopupOptions() {
        return popupOptions;
    }

    public void setPopupOptions(List<PopupOption> popupOptions) {
        this.popupOptions = popupOptions;
    }

    public boolean isProgTopUpShown() {
        return progTopUpShown;
    }

    public void setProgTopUpShown(boolean progTopUpShown) {
        this.progTopUpShown = progTopUpShown;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * Case-sensitive exact match on "new": "New" and a null userType both give false.
     */
    public boolean isNewUser() {
        return userType != null && userType.equals("new");
    }

    public Long getCreationDateMillis() {
        return creationDateMillis;
    }

    public void setCreationDateMillis(Long creationDateMillis) {
        this.creationDateMillis = creationDateMillis;
    }

    public List<CallToAction> getCallToActions() {
        return callToActions;
    }

    public void setCallToActions(List<CallToAction> callToActions) {
        this.callToActions = callToActions;
    }

    public boolean isHideAllPopups() {
        return hideAllPopups;
    }

    public void setHideAllPopups(boolean hideAllPopups) {
        this.hideAllPopups = hideAllPopups;
    }

    public String getReceiptScreen() {
        return receiptScreen;
    }

    public void setReceiptScreen(String receiptScreen) {
        this.receiptScreen = receiptScreen;
    }

    /**
     * isUtility and setIsUtility read and write the utilities field; isShopping and setIsShopping
     * follow the same pattern for shopping.
     */
    public boolean isUtility() {
        return utilities;
    }

    public void setIsUtility(boolean utility) {
        this.utilities = utility;
    }

    public ExtraDetails getExtraDetails() {
        return extraDetails;
    }

    public void setExtraDetails(ExtraDetails extraDetails) {
        this.extraDetails = extraDetails;
    }

    /**
     * Checks presence only. The Notice's own text and description default to empty strings, not
     * null.
     */
    public boolean hasNotice() {
        return notice != null;
    }

    public Notice getNotice() {
        return notice;
    }

    public OfflinePayment getOfflinePayment() {
        return offlinePayment;
    }

    public void setOfflinePayment(OfflinePayment offlinePayment) {
        this.offlinePayment = offlinePayment;
    }

    public String getFormattedAmount() {
        return formattedAmount;
    }

    public void setFormattedAmount(String formattedAmount) {
        this.formattedAmount = formattedAmount;
    }

    public boolean isShopping() {
        return shopping;
    }

    public void setIsShopping(boolean shopping) {
        this.shopping = shopping;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public boolean isNonCancellable() {
        return nonCancellable;
    }

    public void setNonCancellable(boolean nonCancellable) {
        this.nonCancellable = nonCancellable;
    }

    /**
     * Returns the detailsAvailable flag as stored, false until setDetailsAvailable changes it.
     */
    public boolean hasDetailsAvailable() {
        return detailsAvailable;
    }

    public void setDetailsAvailable(boolean detailsAvailable) {
        this.detailsAvailable = detailsAvailable;
    }

    public ShareInfo getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

    public String getAttributedKid() {
        return attributedKid;
    }

    public void setAttributedKid(String attributedKid) {
        this.attributedKid = attributedKid;
    }


    /**
     * One popup choice attached to an order: the popup kind, a force flag and a message. force is
     * a boxed Boolean, so it can be null as well as true or false, and a caller that unboxes it
     * must handle null.
     */
    public static class PopupOption {

        private Popup popup;
        private Boolean force;
        private String message;

        public Popup getPopup() {
            return popup;
        }

        public void setPopup(Popup popup) {
            this.popup = popup;
        }

        public Boolean getForce() {
            return force;
        }

        public void setForce(Boolean force) {
            this.force = force;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * Popup kinds a PopupOption can name. NONE is a value of its own, distinct from a null popup.
     */
    public enum Popup {
        RATE_US,
        OK,
        RAF,
        RAF_SMS_AUTO,
        FREE_TOPUP,
        CASHBACK,
        NONE;
    }

    /**
     * A group of cross-sell offers, with discount and special upsell text shared by the group plus
     * a list of items. hasCrossSells treats a null or empty items list as no cross sells.
     */
    public static class CrossSells {

        private String discount;
        private String specialUpsell;
        private List<Item> items;

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public List<Item> getItems() {
            return items;
        }

        public void setItems(List<Item> items) {
            this.items = items;
        }

        public String getSpecialUpsell() {
            return specialUpsell;
        }

        public void setSpecialUpsell(String specialUpsell) {
            this.specialUpsell = specialUpsell;
        }

        /**
         * One offered product: display strings, a numeric priceId and an optional confirmation
         * dialog.
         */
        public static class Item {

            private String title;
            private String description;
            private String price;
            private String priceBefore;
            private String image;
            /**
             * priceId is the only numeric field; price and priceBefore are kept as ready-made
             * strings.
             */
            private Long priceId;
            private String rules;
            private String offeredBy;
            private String offeredByLogo;
            private String percentageOff;
            private String subtitle;
            private String callToAction;
            private boolean hideCreditcardLogos;
            private ConfirmDialog confirmDialog;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getRules() {
                return rules;
            }

            public void setRules(String rules) {
                this.rules = rules;
            }

            public String getOfferedBy() {
                return offeredBy;
            }

            public void setOfferedBy(String offeredBy) {
                this.offeredBy = offeredBy;
            }

            public String getPrice() {
                return price;
            }

            public void setPrice(String price) {
                this.price = price;
            }

            public String getDescription() {
                return description;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public String getImage() {
                return image;
            }

            public void setImage(String image) {
                this.image = image;
            }

            public String getPriceBefore() {
                return priceBefore;
            }

            public void setPriceBefore(String priceBefore) {
                this.priceBefore = priceBefore;
            }

            public Long getPriceId() {
                return priceId;
            }

            public void setPriceId(Long priceId) {
                this.priceId = priceId;
            }

            public String getOfferedByLogo() {
                return offeredByLogo;
            }

            public void setOfferedByLogo(String offeredByLogo) {
                this.offeredByLogo = offeredByLogo;
            }

            public String getPercentageOff() {
                return percentageOff;
            }

            public void setPercentageOff(String percentageOff) {
                this.percentageOff = percentageOff;
            }

            public String getSubtitle() {
                return subtitle;
            }

            public void setSubtitle(String subtitle) {
                this.subtitle = subtitle;
            }

            public String getCallToAction() {
                return callToAction;
            }

            public void setCallToAction(String callToAction) {
                this.callToAction = callToAction;
            }

            public boolean isHideCreditcardLogos() {
                return hideCreditcardLogos;
            }

            public void setHideCreditcardLogos(boolean hideCreditcardLogos) {
                this.hideCreditcardLogos = hideCreditcardLogos;
            }

            public ConfirmDialog getConfirmDialog() {
                return confirmDialog;
            }

            public void setConfirmDialog(ConfirmDialog confirmDialog) {
                this.confirmDialog = confirmDialog;
            }

            /**
             * These confirm accessors delegate to confirmDialog and throw a NullPointerException
             * while it is null. setConfirmDialog must run before setConfirmTitle, setConfirmLines
             * or setConfirmFields, and those values end up in the dialog, not in the item.
             */
            public String getConfirmTitle() {
                return confirmDialog.getConfirmTitle();
            }

            public void setConfirmTitle(String confirmTitle) {
                confirmDialog.setConfirmTitle(confirmTitle);
            }

            public List<String> getConfirmLines() {
                return confirmDialog.getConfirmLines();
            }

            public void setConfirmLines(List<String> confrimLines) {
                confirmDialog.setConfirmLines(confrimLines);
            }

            public List<Field> getConfirmFields() {
                return confirmDialog.getConfirmFields();
            }

            public void setConfirmFields(List<Field> confirmFields) {
                confirmDialog.setConfirmFields(confirmFields);
            }

            public static class Field {

                private String name;
                private String value;
                private String type;
                private List<String> choicesLabels;
                private List<String> choices;

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public String getValue() {
                    return value;
                }

                public void setValue(String value) {
                    this.value = value;
                }

                public String getType() {
                    return type;
                }

                public void setType(String type) {
                    this.type = type;
                }

                public List<String> getChoicesLabels() {
                    return choicesLabels;
                }

                public void setChoicesLabels(List<String> choicesLabels) {
                    this.choicesLabels = choicesLabels;
                }

                public List<String> getChoices() {
                    return choices;
                }

                public void setChoices(List<String> choices) {
                    this.choices = choices;
                }
            }

            /**
             * Holds the confirmation title, text lines and fields. Items that hold the same dialog
             * reference see each other's changes made through the delegating setters.
             */
            public static class ConfirmDialog {

                private String confirmTitle;
                private List<String> confirmLines;
                private List<Field> confirmFields;

                public String getConfirmTitle() {
                    return confirmTitle;
                }

                public void setConfirmTitle(String confirmTitle) {
                    this.confirmTitle = confirmTitle;
                }

                public List<String> getConfirmLines() {
                    return confirmLines;
                }

                public void setConfirmLines(List<String> confrimLines) {
                    this.confirmLines = confrimLines;
                }

                public List<Field> getConfirmFields() {
                    return confirmFields;
                }

                public void setConfirmFields(List<Field> confirmFields) {
                    this.confirmFields = confirmFields;
                }
            }
        }
    }

    /**
     * A notice attached to an order. Its type has the single value CASHBACK and stays null when
     * unset.
     */
    public static class Notice {

        public enum Type {
            CASHBACK
        }

        /**
         * text and description start as empty strings, and image, tip and type start as null. The
         * setters can still store null in any of them.
         */
        private String text = "";
        private String description = "";
        private String image = null;
        private String tip = null;
        private Type type = null;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getTip() {
            return tip;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * Receipt-style details for an order: mostly display strings, a utility reminder, two lists of
     * title/value Items and an optional bonus flag.
     */
    public static class ExtraDetails {

        private String raw;
        private String receiptUrl;
        private String company;
        private String operationNumber;
        private String seller;
        private String product;
        private String transportCard;
        private String transportCardType;
        private String transportCardTopupType;
        private String payment;
        private String paymentType;
        private String paymentAmount;
        private String cellNumber;
        private String nsu;
        private String deliveryAddress;
        private String deliveryObs;
        private String deliveryType;
        private String trackingCode;
        private String trackingStatus;
        private String image;
        private String topupAmount;
        private String discount;
        private UtilityReminder reminder;
        private List<Item> items;
        private List<Item> paymentItems;
        private String title;
        /**
         * Boxed, so an absent value stays null; isBonus turns null into false.
         */
        private Boolean bonus;

        public ExtraDetails() {
        }

        public String getRaw() {
            return raw;
        }

        public void setRaw(String raw) {
            this.raw = raw;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getPayment() {
            return payment;
        }

        public void setPayment(String payment) {
            this.payment = payment;
        }

        public String getPaymentType() {
            return paymentType;
        }

        public void setPaymentType(String paymentType) {
            this.paymentType = paymentType;
        }

        public String getOperationNumber() {
            return operationNumber;
        }

        public void setOperationNumber(String operationNumber) {
            this.operationNumber = operationNumber;
        }

        public List<Item> getItems() {
            return items;
        }

        public void setItems(List<Item> items) {
            this.items = items;
        }

        public List<Item> getPaymentItems() {
            return paymentItems;
        }

        public void setPaymentItems(List<Item> paymentItems) {
            this.paymentItems = paymentItems;
        }

        public String getDeliveryAddress() {
            return deliveryAddress;
        }

        public void setDeliveryAddress(String deliveryAddress) {
            this.deliveryAddress = deliveryAddress;
        }

        public String getDeliveryObs() {
            return deliveryObs;
        }

        public void setDeliveryObs(String deliveryObs) {
            this.deliveryObs = deliveryObs;
        }

        public String getDeliveryType() {
            return deliveryType;
        }

        public void setDeliveryType(String deliveryType) {
            this.deliveryType = deliveryType;
        }

        public String getTrackingCode() {
            return trackingCode;
        }

        public void setTrackingCode(String trackingCode) {
            this.trackingCode = trackingCode;
        }

        public String getTrackingStatus() {
            return trackingStatus;
        }

        public void setTrackingStatus(String trackingStatus) {
            this.trackingStatus = trackingStatus;
        }

        public String getProduct() {
            return product;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public String getSeller() {
            return seller;
        }

        public void setSeller(String seller) {
            this.seller = seller;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getReceiptUrl() {
            return receiptUrl;
        }

        public void setReceiptUrl(String receiptUrl) {
            this.receiptUrl = receiptUrl;
        }

        public UtilityReminder getReminder() {
            return reminder;
        }

        public void setReminder(UtilityReminder reminder) {
            this.reminder = reminder;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTopupAmount() {
            return topupAmount;
        }

        public void setTopupAmount(String topupAmount) {
            this.topupAmount = topupAmount;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public String getPaymentAmount() {
            return paymentAmount;
        }

        public void setPaymentAmount(String paymentAmount) {
            this.paymentAmount = paymentAmount;
        }

        public String getCellNumber() {
            return cellNumber;
        }

        public void setCellNumber(String cellNumber) {
            this.cellNumber = cellNumber;
        }

        public String getNsu() {
            return nsu;
        }

        public void setNsu(String nsu) {
            this.nsu = nsu;
        }

        /**
         * Returns a Boolean that is never null. Boolean.TRUE.equals is true only for a stored
         * TRUE, so null and FALSE both give false.
         */
        public Boolean isBonus() {
            return Boolean.TRUE.equals(bonus);
        }

        public void setIsBonus(Boolean bonus) {
            this.bonus = bonus;
        }

        public String getTransportCard() {
            return transportCard;
        }

        public void setTransportCard(String transportCard) {
            this.transportCard = transportCard;
        }

        public String getTransportCardType() {
            return transportCardType;
        }

        public void setTransportCardType(String transportCardType) {
            this.transportCardType = transportCardType;
        }

        public String getTransportCardTopupType() {
            return transportCardTopupType;
        }

        public void setTransportCardTopupType(String transportCardTopupType) {
            this.transportCardTopupType = transportCardTopupType;
        }

        /**
         * A title and value pair, used for both items and paymentItems.
         */
        public static class Item {

            private String title;
            private String value;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }

    /**
     * ORDER_OFFLINE is reachable only through setState; setStatus produces only the other three
     * values.
     */
    public enum State {
        ORDER_REJECTED,
        ORDER_ACCEPTED,
        ORDER_PENDING,
        ORDER_OFFLINE
    }
}
