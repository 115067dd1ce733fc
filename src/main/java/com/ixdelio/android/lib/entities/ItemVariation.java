/*
 * An item variation that falls back to its parent for id, title, URL, price, sale price, discount,
 * merchant, images and descriptions whenever its own value is null. The parent field is transient,
 * so standard Java serialization leaves it out. A deserialized variation therefore needs setParent
 * again before any fallback getter can reach the parent.
 */
package com.ixdelio.android.lib.entities;

import java.util.List;

public class ItemVariation extends Item {
    private transient Item parent;

    public Item getParent() {
        return parent;
    }

    public void setParent(Item parent) {
        this.parent = parent;
    }

    /**
     * The superclass getter is called twice, once for the null check and once for the value. The
     * parent is only consulted when the variation's own id is null.
     */
    public String getId() {
        return super.getId() != null ? super.getId() : parent.getId();
    }

    public String getTitle() {
        return super.getTitle() != null ? super.getTitle() : parent.getTitle();
    }

    public String getUrl() {
        return super.getUrl() != null ? super.getUrl() : parent.getUrl();
    }

    public Price getPrice() {
        return super.getPrice() != null ? super.getPrice() : parent.getPrice();
    }

    public Price getSalePrice() {
        return super.getSalePrice() != null ? super.getSalePrice() : parent.getSalePrice();
    }

    public Price getDiscount() {
        return super.getDiscount() != null ? super.getDiscount() : parent.getDiscount();
    }


    public Merchant getMerchant() {
        return super.getMerchant() != null ? super.getMerchant() : parent.getMerchant();
    }

    public List<Image> getImages() {
        return super.getImages() != null ? super.getImages() : parent.getImages();
    }

    public List<Description> getDescriptions() {
        return super.getDescriptions() != null ? super.getDescriptions() : parent.getDescriptions();
    }
}
