/*
 * An item that falls back to its parent for price, sale price, images, descriptions and title
 * whenever its own value is null. A parent has to be set before any of these getters runs on a
 * child that lacks its own value.
 */
package com.ixdelio.android.lib.entities;

import java.util.List;

public class ChildItem extends Item {
    private Item parent;

    public Item getParent() {
        return parent;
    }

    public void setParent(Item parent) {
        this.parent = parent;
    }

    /**
     * If the child's own price is null and the parent's price is set, the parent's price is
     * returned. If both are null, null is returned.
     */
    public Price getPrice() {
        Price price = super.getPrice();
        return price != null ? price : parent.getPrice();
    }

    public Price getSalePrice() {
        Price salePrice = super.getSalePrice();
        return salePrice != null ? salePrice : parent.getSalePrice();
    }

    public List<Image> getImages() {
        List<Image> images = super.getImages();
        return images != null ? images : parent.getImages();
    }

    public List<Description> getDescriptions() {
        List<Description> descriptions = super.getDescriptions();
        return descriptions != null ? descriptions : parent.getDescriptions();
    }

    public String getTitle() {
        String title = super.getTitle();
        return title != null ? title : parent.getTitle();
    }
}
