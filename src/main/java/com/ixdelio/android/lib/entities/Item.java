/*
 * Holds one deal as the API returns it, with nested types for a price's display text, the merchant
 * and a titled description. The deal grid uses its title, price, sale price and first image.
 */
package com.ixdelio.android.lib.entities;

import java.util.List;

/**
 * A deal as the API returns it. Prices come already formatted.
 */
public class Item {
    private String id;
    private String title;
    private String variationTitle;
    private String url;
    /**
     * Each Price may be null when absent; callers check it before reading the text, as the deal
     * adapter does.
     */
    private Price price;
    private Price salePrice;
    private Price discount;
    private Price cashback;
    private Merchant merchant;
    /**
     * May be null or empty when the deal has no images; the grid shows only the first entry.
     */
    private List<Image> images;
    private List<Description> descriptions;
    private List<ItemVariation> variations;
    private String ccDescription;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getVariationTitle() {
        return variationTitle;
    }

    public String getUrl() {
        return url;
    }

    public Price getPrice() {
        return price;
    }

    public Price getSalePrice() {
        return salePrice;
    }

    public Price getDiscount() {
        return discount;
    }

    public Price getCashback() {
        return cashback;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public List<Image> getImages() {
        return images;
    }

    public List<Description> getDescriptions() {
        return descriptions;
    }

    public List<ItemVariation> getVariations() {
        return variations;
    }

    public String getCCDescription() {
        return ccDescription;
    }

    /**
     * Carries only the text to show, so nothing here allows arithmetic on a price.
     */
    public static class Price {
        private String formatted;

        public String getFormatted() {
            return formatted;
        }
    }

    public static class Merchant {
        private String name;

        public String getName() {
            return name;
        }
    }

    public static class Description {
        private String title;
        private String description;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
