/*
 * Holds a cart read from the server: its lines, optional lines, delivery options with the chosen
 * one, the delivery address, the payment type and the installments with their label. It nests two
 * line types and the payment type enum. Only hasInstallments computes anything; every other member
 * returns its field as stored.
 */
package com.ixdelio.android.lib.entities;

import com.vellevo.payments.android.model.Installment;

import java.util.List;

/**
 * A cart on the server: its items, the delivery options and the chosen one, the delivery address,
 * the payment type and the installments offered for its total.
 */
public class ShoppingCart {
    private String id;
    private String currency;
    /**
     * Boxed, so a cart without a total reads as null rather than zero.
     */
    private Double totalAmount;
    /**
     * A primitive, so a cart missing this flag reads as false.
     */
    private boolean askForDelivery;
    private PaymentType paymentType;
    private List<Item> items;
    private List<Item> optionalItems;
    private List<DeliveryItem> deliveryOptions;
    private DeliveryItem selectedDeliveryItem;
    /**
     * Null when the cart has no address yet; the delivery form then leaves its fields as laid out.
     */
    private DeliveryAddress delivery;
    private List<Installment> installments;
    private String installmentsLabel;

    public String getId() {
        return id;
    }

    public String getCurrency() {
        return currency;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public boolean getAskForDelivery() {
        return askForDelivery;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public List<Item> getItems() {
        return items;
    }

    public List<Item> getOptionalItems() {
        return optionalItems;
    }

    public List<DeliveryItem> getDeliveryOptions() {
        return deliveryOptions;
    }

    public DeliveryItem getSelectedDeliveryItem() {
        return selectedDeliveryItem;
    }

    public DeliveryAddress getDelivery() {
        return delivery;
    }

    public boolean hasInstallments() {
        // True only for a non-null list with at least one entry, so an empty list answers false
        // just as null does.
        return installments != null && !installments.isEmpty();
    }

    public List<Installment> getInstallments() {
        return installments;
    }

    public String getInstallmentsLabel() {
        return installmentsLabel;
    }

    /**
     * The names are sent as they are spelled here.
     */
    public enum PaymentType {
        boleto, credit
    }

    /**
     * A line of the cart. type_id is the id of the deal option the line holds.
     */
    public static class Item {
        private String itemId;
        private String type_id;
        private String type;
        private String title;
        private String description;
        private Double unitPrice;
        private Double totalPrice;
        /**
         * A primitive, so a line missing this flag reads as not removable.
         */
        private boolean removable;

        public String getItemId() {
            return itemId;
        }

        public String getType_id() {
            return type_id;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Double getUnitPrice() {
            return unitPrice;
        }

        public Double getTotalPrice() {
            return totalPrice;
        }

        public boolean isRemovable() {
            return removable;
        }
    }

    /**
     * A delivery option. A null total price means the option can't be priced yet.
     */
    public static class DeliveryItem {
        private String id;
        private String title;
        private String description;
        private Double totalPrice;
        private String targetType;
        /**
         * A primitive, so an option missing this flag reads as not needing a zip code.
         */
        private boolean zipCodeRequired;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Double getTotalPrice() {
            return totalPrice;
        }

        public String getTargetType() {
            return targetType;
        }

        public boolean getZipCodeRequired() {
            return zipCodeRequired;
        }
    }
}
