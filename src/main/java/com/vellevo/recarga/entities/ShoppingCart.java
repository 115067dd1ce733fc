package com.vellevo.recarga.entities;

import android.text.TextUtils;

import com.vellevo.payments.android.model.Installment;

import java.math.BigDecimal;
import java.util.List;

/**
 * A cart as priced by the server: its items, total and payment installments, plus the request it
 * was built from (newShoppingCart).
 */
public class ShoppingCart {

    private long id;
    private NewShoppingCart newShoppingCart;
    private List<Item> items;
    /**
     * The total as amount text, for example "R$ 10,50"; getTotalAmount parses it.
     */
    private Price total;
    private List<Installment> installments;
    private String installmentsLabel;
    private String hint;
    private String footer;
    private String upsellMode;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public NewShoppingCart getNewShoppingCart() {
        return newShoppingCart;
    }

    public void setNewShoppingCart(NewShoppingCart newShoppingCart) {
        this.newShoppingCart = newShoppingCart;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public Price getTotal() {
        return total;
    }

    public void setTotal(Price total) {
        this.total = total;
    }

    /**
     * The total as a number, read by Price.getValue: "R$ 10,50" gives 10.50. Null without a total
     * or its amount text (Price.getValue would throw on that), or when the text does not parse.
     */
    public BigDecimal getTotalAmount() {
        if (total == null || total.getAmount() == null) {
            return null;
        }
        return total.getValue();
    }

    /**
     * The total as shown to the user, or null without a total.
     */
    public String getTotalDescription() {
        return total != null ? total.getAmount() : null;
    }

    public List<Installment> getInstallments() {
        return installments;
    }

    public void setInstallments(List<Installment> installments) {
        this.installments = installments;
    }

    public boolean hasInstallments() {
        return installments != null && !installments.isEmpty();
    }

    /**
     * The server's label when it sent one. Otherwise the description of the installment flagged
     * as default, or of the first one, so a cart with installments always has a label; null when
     * there are none.
     */
    public String getInstallmentsLabel() {
        if (!TextUtils.isEmpty(installmentsLabel) || !hasInstallments()) {
            return installmentsLabel;
        }
        for (Installment installment : installments) {
            if (installment.getDefaultSelection() != null && installment.getDefaultSelection()) {
                return installment.getDescription();
            }
        }
        return installments.get(0).getDescription();
    }

    public void setInstallmentsLabel(String installmentsLabel) {
        this.installmentsLabel = installmentsLabel;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getUpsellMode() {
        return upsellMode;
    }

    public void setUpsellMode(String upsellMode) {
        this.upsellMode = upsellMode;
    }

    /**
     * A bill payment cart, as told by the request it was built from.
     */
    public boolean isUtility() {
        return newShoppingCart != null && newShoppingCart.isUtility();
    }

    /**
     * The first item of the given type, or null when there is none.
     */
    public Item getFirstItem(Item.Type type) {
        if (items != null) {
            for (Item item : items) {
                if (type.getName().equals(item.getType())) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean hasCouponItem() {
        return getFirstItem(Item.Type.COUPON) != null;
    }

    /**
     * One cart line. checked is null for a plain line; otherwise the line shows a checkbox with
     * that state. amount and the texts are HTML.
     */
    public static class Item {

        /**
         * Item types; getName is the value of the item's type field.
         */
        public enum Type {
            TOPUP("topup"),
            COUPON("coupon");

            private final String name;

            Type(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }
        }

        private Long priceId;
        private String type;
        private String title;
        private String description;
        private String summary;
        private String details;
        private String image;
        private String amount;
        private String amountLabel;
        private Long quantity;
        private Boolean checked;
        private boolean removable;

        public Long getPriceId() {
            return priceId;
        }

        public void setPriceId(Long priceId) {
            this.priceId = priceId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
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

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getAmountLabel() {
            return amountLabel;
        }

        public void setAmountLabel(String amountLabel) {
            this.amountLabel = amountLabel;
        }

        public Long getQuantity() {
            return quantity;
        }

        public void setQuantity(Long quantity) {
            this.quantity = quantity;
        }

        public Boolean isChecked() {
            return checked;
        }

        public void setChecked(Boolean checked) {
            this.checked = checked;
        }

        public boolean isRemovable() {
            return removable;
        }

        public void setRemovable(boolean removable) {
            this.removable = removable;
        }
    }
}
